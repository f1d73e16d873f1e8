/*
 * Applies the latest percent for a task's position on the UI thread. It first writes the Lesson's
 * progress and downloaded state, so later getView binds stay right for rows scrolled away. Then,
 * if the position is on screen, it fetches the current row view and redraws its text and icon.
 */
package com.norvotia.dailyphrases;

import android.widget.ImageButton;
import android.widget.TextView;

class UpdateProgressRunnable implements Runnable  {
    final DownloadProgressTask task;

    UpdateProgressRunnable(DownloadProgressTask task){
        this.task=task;
    }
    @Override
    public void run(){
        // The map already holds a value for this position, because the task stores it before
        // posting this runnable.
        task.lesson.progress=task.activity.downloadProgress.get(task.position)+" %";
        if(task.activity.downloadProgress.get(task.position)>=100){
            task.lesson.downloaded=true;
            // The text is cleared once the delete icon shows, on this bind and on later ones.
            task.lesson.progress = "";
        }
        // The bounds use getLastVisiblePosition, so getItemView is asked only for rows on screen
        // and never builds a detached view here.
        if(task.position>=task.listView.getFirstVisiblePosition() && task.position<=task.listView.getLastVisiblePosition()) {
            task.itemView = task.activity.getItemView(task.position, task.listView);
            task.progressText = (TextView) task.itemView.findViewById(R.id.text_progress);
            task.downloadButton = (ImageButton) task.itemView.findViewById(R.id.btn_download);
            task.progressText.setText(task.lesson.progress);
            // At 100 the row switches to the delete icon, as getView does for a downloaded lesson.
            if (task.activity.downloadProgress.get(task.position) >= 100 && task.downloadButton!=null) {
                task.downloadButton.setBackgroundResource(R.drawable.delete_file);
            }
        }
    }
}
