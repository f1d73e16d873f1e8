/*
 * Shows "0 %" in the row view that a DownloadProgressTask captured, before its polling starts.
 */
package com.norvotia.dailyphrases;

class ResetProgressRunnable implements Runnable  {
    final DownloadProgressTask task;
    ResetProgressRunnable(DownloadProgressTask task){
        this.task=task;
    }
    @Override
    public void run(){
        task.progressText.setText("0 %");
    }
}
