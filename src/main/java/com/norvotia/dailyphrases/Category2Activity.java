/*
 * Lists the lessons of one category, or the favorite lessons when the "favorite" extra is set, and
 * lets the user open a lesson, fetch its audio or remove it. WordAdapter tags each row's title and
 * download button with its Lesson, so the two click listeners find the lesson from the view. The
 * Lesson object holds the row state (downloaded, downloadChecked, progress, position), so that
 * state outlives recycled row views. Downloads go through the system DownloadManager and each is
 * watched by its own DownloadProgressTask thread. That thread writes percentages into
 * downloadProgress and reaches back through getItemView to redraw the row. Back navigation
 * restarts TopicsActivity or MainActivity in a fresh task.
 */
package com.norvotia.dailyphrases;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.norvotia.dailyphrases.model.Lesson;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Category2Activity extends AppCompatActivity implements View.OnClickListener  {
    /**
     * Filled in onCreate from AppUtils.phraseRepository and shared with the adapter, which keeps
     * the same list.
     */
    private ArrayList<Lesson> lessons=null;
    private ListView wordList;
    /**
     * Assigned in onCreate and read by startDownload and by every DownloadProgressTask thread
     * while it polls.
     */
    DownloadManager downloadManager;
    /**
     * Keyed by list position, not by lesson: a background task writes the latest percent here and
     * UpdateProgressRunnable reads it on the UI thread.
     */
    HashMap<Integer, Integer> downloadProgress=new HashMap<>();

    private AdView adView;
    /**
     * The title's tag is the Lesson that getView bound to that row last.
     */
    private View.OnClickListener itemClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Lesson lesson= (Lesson) v.getTag();
            openLesson(lesson);
        }
    };

    /**
     * A lesson without audio starts a download; one with audio asks before removing the zip, the
     * numbered clips and the single audio file.
     */
    private View.OnClickListener downloadClickListener=new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Kept final so the dialog callback can turn this same button back to the download
            // icon after removal.
            final View view=v;
            final Lesson lesson=(Lesson) v.getTag();
                if(!lesson.downloaded) {
                    // lesson.position is the row index that getView stored, and
                    // DownloadProgressTask uses it to find the row view.
                    startDownload(lesson, lesson.position, wordList);
                }else{
                    DialogInterface.OnClickListener dialogClickListener =new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Without write permission nothing is removed and the row
                                    // keeps its audio until the permission asked for here is given.
                                    if(!AppUtils.hasPermissions(Category2Activity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})){
                                        requestPermissions();
                                        break;
                                    }
                                    String zipPath=getExternalFilesDir(null).getPath() + "/"+ AppUtils.audioDirectory + "/" +lesson.getZipFileName();
                                    removeFile(zipPath);
                                    // Clips are taken as numbered from 1 with no gaps, so this
                                    // stops at the first missing one and never goes past 50.
                                    for(int i=1;i<=50;i++){
                                        // For id 12 and i = 3 this is "12.3mp3.mp3" inside the
                                        // audio directory.
                                        String path=getExternalFilesDir(null).getPath() + "/"+ AppUtils.audioDirectory + "/" + lesson.getId() + "."+i+"mp3.mp3";
                                        if(!removeFile(path)){
                                            break;
                                        }
                                    }
                                    // After the zip and the clips, the lesson's single audio file
                                    // is removed too.
                                    String path=getExternalFilesDir(null).getPath() + "/"+ AppUtils.audioDirectory + "/" +lesson.getAudioFileName();
                                    removeFile(path);
                                    // downloadChecked stays true, so later binds trust
                                    // downloaded=false and do not look at the disk again.
                                    view.setBackgroundResource(R.drawable.cloud_download);
                                    lesson.downloaded=false;
                                    lesson.progress="";
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(Category2Activity.this,R.style.MyAlertDialogStyle);
                    builder.setMessage("Do you want to remove this lesson's audio?");
                    builder.setPositiveButton("Yes", dialogClickListener);
                    builder.setNegativeButton("No", dialogClickListener);
                    builder.show();
                }
        }
    };

    /**
     * Caches a row's child views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder{
        public TextView titleText;
        public ImageButton downloadButton;
        public TextView progressText;

    }

    /**
     * Binds Lesson rows. A row's text, tags and icon are all rebuilt on each bind, because the row
     * may have last shown another lesson.
     */
    private class WordAdapter extends ArrayAdapter<Lesson> {

        private ArrayList<Lesson> lessons;

        public WordAdapter(Context context, int textViewResourceId,ArrayList<Lesson> items) {
            super(context, textViewResourceId, items);
            this.lessons = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // Listeners are attached only when a row is first inflated. Recycled rows keep them,
            // and only their tags change below.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.wordrow, null);
                holder = new ViewHolder();
                holder.titleText = (TextView) v.findViewById(R.id.toptext);
                holder.titleText.setOnClickListener(itemClickListener);
                holder.downloadButton= (ImageButton)v.findViewById(R.id.btn_download);
                holder.downloadButton.setOnClickListener(downloadClickListener);
                holder.progressText=(TextView) v.findViewById(R.id.text_progress);
                v.setTag(holder);
            }else{
                holder= (ViewHolder) v.getTag();
            }

            Lesson lesson=lessons.get(position);
            if (lesson != null){
                // Records the row index on the lesson so a download started from this row can find
                // its view.
                lesson.position=position;
                holder.titleText.setTag(lesson);
                holder.downloadButton.setTag(lesson);

                holder.progressText.setText(lesson.progress);
                holder.titleText.setTextColor(Color.BLACK);
                holder.titleText.setTypeface(FontUtils.loadTypeface("fonts/Poppins-Regular.ttf",Category2Activity.this));
                holder.titleText.setText(Html.fromHtml(stripLeadingNumber(lesson.title)));
                // The disk is checked once per Lesson. Either the single audio file or the zip is
                // enough to mark it downloaded.
                if(!lesson.downloadChecked){
                    if(isAudioDownloaded(lesson.getAudioFileName()) || isAudioDownloaded(lesson.getZipFileName())){
                        lesson.downloaded=true;
                    }
                    lesson.downloadChecked=true;
                }
                // The download icon is set first, because a recycled row may still show the delete
                // icon of another lesson.
                holder.downloadButton.setBackgroundResource(R.drawable.cloud_download);
                if(lesson.downloaded){
                    holder.downloadButton.setBackgroundResource(R.drawable.delete_file);
                }
            }
            return v;
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.back){
            goBack();
        }
    }

    // Returns the row on screen for the position, or builds a new one when it is not visible
    View getItemView(int position, ListView listView){
        int firstVisiblePosition=listView.getFirstVisiblePosition();
        // With the first visible row at 5 and four children, rows 5 to 8 are on screen, and
        // position 7 maps to child 2.
        int lastVisiblePosition=listView.getChildCount()+firstVisiblePosition-1;
        if(position>=firstVisiblePosition && position<=lastVisiblePosition){
            return listView.getChildAt(position-firstVisiblePosition);
        }
        // A row off screen gets a fresh view that is not attached, so text set on it is never
        // seen.
        return listView.getAdapter().getView(position,null,listView);
    }

    /**
     * Opens WordPlayForm for the lesson and passes on this activity's "favorite" flag.
     */
    private void openLesson(Lesson lesson){
        Intent oWordForm=new Intent(Category2Activity.this,WordPlayForm.class);
        oWordForm.putExtra("Cat1Name",lesson.cat1Name);
        oWordForm.putExtra("ID",lesson.getId());
        oWordForm.putExtra("Cat2ID",lesson.cat2Id);
        oWordForm.putExtra("fromSearch",false);
        oWordForm.putExtra("favorite", getIntent().getExtras().getBoolean("favorite"));
        startActivity(oWordForm);
    }

    /**
     * Stops on no network and skips a file the manager is already fetching. Otherwise it enqueues
     * the zip and starts a progress thread; any exception is shown as a retry toast.
     */
    private void startDownload(Lesson lesson,int position,ListView listView){
        try {
            if(!AppUtils.isNetworkAvailable(this)){
                AppUtils.showToast(this,"Network unavailable!");
                return;
            }
            // An id of " 12 " gives 12.zip. It is fetched from audioUrl plus 12.zip and saved as
            // audioDirectory/12.zip under the app's external files directory.
            String fileName = lesson.getId().trim() + ".zip";
            String downloadUrl = AppUtils.audioUrl+fileName;
            String filedir= AppUtils.audioDirectory + "/";

            DownloadManager.Query query = new DownloadManager.Query();
            // Only running, paused and pending downloads count as in progress, so finished or
            // failed ones can be enqueued again.
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING |
                    DownloadManager.STATUS_PAUSED |
                    DownloadManager.STATUS_PENDING);

            Cursor cursor = downloadManager.query(query);
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
            boolean isInDownload=false;
            // On an empty cursor moveToFirst leaves it after the last row, so the loop below is
            // skipped.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                // Matches the file name in each active download's URI, ignoring case. Once a match
                // is found, the loop still walks to the end.
                if(isInDownload || fileName.equalsIgnoreCase(AppUtils.extractFileName(cursor.getString(columnIndex)))){
                    isInDownload=true;
                }
                cursor.moveToNext();
            }
            cursor.close();

            if(!isInDownload){
                Uri downloadUri = Uri.parse(downloadUrl);
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                        .setAllowedOverRoaming(false)
                        .setTitle("Daily Phrases")
                        .setDescription("Downloading");
                // The file lands under the app's external files directory, the same place
                // isAudioDownloaded and the removal code look.
                request.setDestinationInExternalFilesDir(this, null, filedir + fileName);
                final long downloadId = downloadManager.enqueue(request);

                // The task reads the row's views in its constructor, on this UI thread, while the
                // row that was tapped is still on screen.
                Thread  thread = new Thread(new DownloadProgressTask(this,listView,position,downloadId,lesson));
                thread.start();
            }else{
                AppUtils.showToast(this,"This file is being downloaded.");
            }
        }catch(Exception er){
            AppUtils.showToast(this,"Error. Please download again.");
        }
    }

    /**
     * Returns true only when write permission is held and the file existed; the result of delete
     * is not checked. The false return is what ends the clip loop in the removal dialog.
     */
    private boolean removeFile(String path){
        File file=new File(path);
        if (AppUtils.hasPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            if(file.exists()){
                file.delete();
                return true;
            }
        }else{
            requestPermissions();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category2);
        TextView  tv=(TextView)findViewById(R.id.titletext);
        tv.setTypeface(FontUtils.loadTypeface("fonts/Poppins-Medium.ttf",Category2Activity.this));
        tv.setText(getIntent().getExtras().getString("Cat1Name"));

        wordList=(ListView)findViewById(R.id.lstList);
        findViewById(R.id.back).setOnClickListener(this);
        AppUtils.initAds(this);
        // The extras are read without a null check, so this activity expects to be started with
        // them, as openLesson does for WordPlayForm.
        if(!getIntent().getExtras().getBoolean("favorite")){
            lessons=AppUtils.phraseRepository.getLessons(getIntent().getExtras().getString("Cat1Name"),false);
        }else{
            TextView titletext=(TextView)findViewById(R.id.titletext);
            titletext.setText("Favorite Lessons");
            lessons=AppUtils.phraseRepository.getLessons("",true);
        }
        populateList();
        downloadManager=(DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        loadAd();
    }

    /**
     * Only checks that the file exists under audioDirectory, not whether it is complete.
     */
    private boolean isAudioDownloaded(String fileName){
        String path=getExternalFilesDir(null).getPath() + "/"+ AppUtils.audioDirectory + "/" + fileName;
        File file=new File(path);
        return file.exists();
    }

    /**
     * "12 Greetings" becomes " Greetings" and then "Greetings". The title needs at least one
     * space, because indexOf returns -1 otherwise.
     */
    private String stripLeadingNumber(String title){
        int index=title.indexOf(' ');
        title=title.substring(index);
        return title.trim();
    }



    /**
     * Any exception here is swallowed and leaves the list without an adapter.
     */
    private void populateList(){
        try {
            WordAdapter adapter= new WordAdapter(Category2Activity.this,R.layout.wordrow,lessons);
            wordList.setAdapter(adapter);
        }catch(Exception er){
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK replaces the whole back stack, so back never returns here.
     */
    private void goBack(){
        Intent oIntent;
        if(!getIntent().getExtras().getBoolean("favorite")) {
            oIntent = new Intent(this, TopicsActivity.class);
        }else{
            oIntent = new Intent(this, MainActivity.class);
        }
        oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(oIntent);
    }

    /**
     * Asks for storage and audio recording together whenever either is missing, under
     * AppUtils.storageRequestCode.
     */
    private void requestPermissions(){
        String[] permissions={Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO};
        if(!AppUtils.hasPermissions(this,permissions)){
            ActivityCompat.requestPermissions(this, permissions,AppUtils.storageRequestCode);
        }
    }



    /**
     * Builds the banner in code inside adViewContainer, sized by AppUtils.getAdSize. A failure at
     * any step hides the banner instead of leaving empty space.
     */
    private void loadAd(){
        try {
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.adViewContainer);

            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdFailedToLoad(int errorCode){
                    // Gone on error, cancel missing space.
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.setVisibility(View.VISIBLE);
            adLayout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = AppUtils.getAdSize(this);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        }catch(NoClassDefFoundError er){
            if(adView!=null)
                adView.setVisibility(View.GONE);
        }catch(Exception er){
            if(adView!=null)
                adView.setVisibility(View.GONE);
        }
    }


    /**
     * Pause, resume and destroy are passed on to the banner; adView is null only if loadAd failed
     * before creating it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null){
            adView.destroy();
        }
    }
}
