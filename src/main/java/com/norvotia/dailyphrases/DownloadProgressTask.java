/*
 * Runs the progress loop for one download started by Category2Activity. The constructor runs on
 * the UI thread and captures the row views at the given position. run first posts
 * ResetProgressRunnable, then queries the DownloadManager by id over and over with no pause. Each
 * time it stores the percent in activity.downloadProgress under the row position and posts an
 * UpdateProgressRunnable. The view fields are not final because UpdateProgressRunnable swaps them
 * for whichever row view shows that position at the time.
 */
package com.norvotia.dailyphrases;

import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norvotia.dailyphrases.model.Lesson;

/**
 * Polls one download on a background thread until it succeeds, fails or is gone, and passes each
 * percent to the UI thread.
 */
class DownloadProgressTask implements Runnable{
    final Category2Activity activity;
    final ListView listView;
    final int position;
    final long downloadId;
    final Lesson lesson;
    View itemView;
    TextView progressText;
    ImageButton downloadButton;

    DownloadProgressTask(Category2Activity activity, ListView listView, int position, long downloadId, Lesson lesson){
        this.activity=activity;
        this.listView=listView;
        this.position=position;
        this.downloadId=downloadId;
        this.lesson=lesson;
        // Child index is relative to the first visible row: with the first at 3, position 5 is
        // child 2.
        this.itemView=listView.getChildAt(position-listView.getFirstVisiblePosition());
        progressText=(TextView) itemView.findViewById(R.id.text_progress);
        downloadButton=(ImageButton)itemView.findViewById(R.id.btn_download);
    }

    @Override
    public void run() {
        try {
            this.activity.runOnUiThread(new ResetProgressRunnable(this));
            boolean downloading = true;
            // Success, failure, or a download the manager no longer holds ends the loop.
            while (downloading){
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(this.downloadId);
                Cursor cursor = activity.downloadManager.query(query);

                // An empty result means the manager no longer holds this id, so polling stops.
                if (cursor.getCount()>=1 && cursor.moveToFirst()) {
                    int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int dlStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (dlStatus == DownloadManager.STATUS_SUCCESSFUL || dlStatus == DownloadManager.STATUS_FAILED){
                        downloading = false;
                    }

                    // The total stays unknown until the server reports it, and those rounds are
                    // skipped; 512 of 2048 bytes gives 25.
                    if(bytesTotal>0) {
                        int progress = Math.round(bytesDownloaded * 100.0F / bytesTotal);
                        activity.downloadProgress.put(position, progress);
                        activity.runOnUiThread(new UpdateProgressRunnable(this));
                    }
                }else{
                    downloading = false;
                }
                cursor.close();
            }
        }catch(Exception er){}
    }
}
