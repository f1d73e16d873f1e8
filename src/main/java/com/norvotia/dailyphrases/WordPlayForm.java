/*
 * Shows the phrases of one category from AppUtils.phraseRepository in a list, lets the user mark
 * the category as a favorite, and downloads, unpacks and plays the category's audio. The intent
 * extras drive the screen: "ID" names the zip and the marker audio file, "Cat2ID" selects the
 * phrases and the favorite flag, and "fromSearch" with "Seq" highlight and scroll to one phrase. A
 * download is enqueued with the system DownloadManager into the app's external files dir. A
 * polling thread updates the progress label, while DownloadCompleteReceiver hands the finished zip
 * to AppUtils.moveFile and deletes it. Each row's listen button plays an MP3 from that same
 * directory with MediaPlayer.
 */
package com.norvotia.dailyphrases;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.norvotia.dailyphrases.model.PhraseItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class WordPlayForm extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Status label for the audio download. Its text also serves as state, because the polling
     * thread writes progress only while the text starts with "Downloading".
     */
    private TextView audioStatusText;
    /**
     * Registered in onCreate and unregistered in onDestroy; the same instance is kept so it can be
     * removed.
     */
    private DownloadCompleteReceiver downloadReceiver;
    /**
     * Copied from the "fromSearch" extra. When true, getView highlights rows by sequence and
     * onCreate scrolls to "Seq".
     */
    private boolean fromSearch;
    private MediaPlayer mediaPlayer;
    private AdView adView;
    /**
     * Id returned by the last enqueue. The receiver and the polling thread use it to query only
     * this screen's download.
     */
    private long downloadId;
    private DownloadManager downloadManager;
    private ImageButton favoriteButton;
    private ListView listView;
    private ArrayList<PhraseItem> phrases;
    private ImageView downloadedIcon;
    /**
     * The "ID" extra, trimmed, stripped of non-breaking spaces and suffixed ".zip". It is used for
     * the download URL, the destination path and matching in-flight downloads by file name.
     */
    private String zipFileName;
    /**
     * The same id with ".1mp3.mp3" appended. Its presence in the audio directory is what marks the
     * category as downloaded.
     */
    private String audioFileName;
    /**
     * Written by the polling thread and read by runnables posted to the UI thread.
     */
    private int downloadProgress;
    /**
     * Shared by every row's listen button and attached once when a row is inflated. The button's
     * tag carries the phrase's audio name, which getView sets again on each reuse.
     */
    private View.OnClickListener listenClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            String folderFileName;
            // Without storage permission this only asks for it and returns; playback happens on a
            // later tap once the permission is granted.
            if (!AppUtils.hasPermissions(WordPlayForm.this,new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                requestStoragePermission();
            }
            else {
                // The tag is the audio name set in getView. AppUtils.extractFileName reduces it to
                // the file name looked up in the audio directory.
                folderFileName = AppUtils.extractFileName(v.getTag().toString());
                playAudio(folderFileName, (ImageButton) v);
            }
        }
    };

    /**
     * Used for rows that have audio. It removes every case-sensitive "Listen" unless the text
     * mentions "entire passage" in any case, so "Listen Hello" becomes " Hello".
     */
    private String stripListenWord (String text) {

        if (!text.toLowerCase().contains("entire passage")){
            return text.replace("Listen", "");
        }
        else{
            return text;
        }
    }

    /**
     * Called by the receiver with a cursor already moved to this download's row. Only
     * STATUS_SUCCESSFUL leads to any work; the other statuses are mapped to text that nothing else
     * reads.
     */
    private void handleDownloadStatus(Cursor c) {

        int status;
        int reason;
        String statusText;

        status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

        statusText = "";

        switch(status) {
            case DownloadManager.STATUS_FAILED:
                statusText = "FAILED";
                break;
            case DownloadManager.STATUS_PAUSED:
                statusText = "STATUS_PAUSED";
                break;
            case DownloadManager.STATUS_PENDING:
                statusText = "PENDING";
                break;
            case DownloadManager.STATUS_RUNNING:
                statusText = "RUNNING";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                statusText = "Download Complete.";
                break;
        }

        if (statusText.equalsIgnoreCase("download complete.")){

            try {

                // Both paths are relative to the external files dir. On false, the label and icon
                // return to the not-downloaded state so the user can retry.
                if (!AppUtils.moveFile(this,
                        AppUtils.audioDirectory + "/" + zipFileName,
                        AppUtils.audioDirectory)){
                    AppUtils.showToast(this, "Error when generating audio files on your device. Please check device's storage and try to download again.");
                    audioStatusText.setText("Download Audio");
                    downloadedIcon.setBackgroundResource(0);
                }
                else{
                    // Same path the download request wrote to: external files dir, then
                    // audioDirectory, then the zip name.
                    File deletedFile = new File(getExternalFilesDir(null).getPath() + "/" + AppUtils.audioDirectory + "/" + zipFileName);
                    deletedFile.delete(); // delete zip file
                    audioStatusText.setText("Downloaded");
                    downloadedIcon.setBackgroundResource(R.drawable.passed);
                    AppUtils.showToast(this, "Download Complete.");
                }

            } catch (Exception e) {

            }
        }
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast arrives for any finished download. Filtering the query by downloadId
            // picks out this screen's own download, and an empty cursor leads to nothing.
            if (intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    handleDownloadStatus(c);
                }
                c.close();
            }
        }

    }

    /**
     * Binds each PhraseItem to a contentrow view, reusing convertView through ViewHolder.
     */
    private class PhraseAdapter extends ArrayAdapter<PhraseItem> {

        private ArrayList<PhraseItem> phrases;

        public PhraseAdapter(Context context, int textViewResourceId, ArrayList<PhraseItem> phrases) {
            super(context, textViewResourceId, phrases);
            this.phrases = phrases;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            View view = convertView;
            // Only a freshly inflated row attaches the shared listener; recycled rows keep it and
            // get only a new tag below.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.contentrow, null);
                viewHolder = new ViewHolder();

                viewHolder.listenButton = (ImageButton) view.findViewById(R.id.cmdListen);
                viewHolder.listenButton.setOnClickListener(listenClickListener);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            PhraseItem phraseItem = phrases.get(position);
            if (phraseItem != null) {

                // The tag is set on every bind, because a recycled row may still carry the
                // previous phrase's audio name.
                viewHolder.listenButton.setTag(phraseItem.audioName);

                TextView bottomText = (TextView) view.findViewById(R.id.bottomtext);
                bottomText.setTypeface(FontUtils.loadTypeface("fonts/Poppins-Regular.ttf", WordPlayForm.this));

                bottomText.setTextColor(Color.BLACK);

                // Rows without audio show bold body text with the leading token dropped; rows with
                // audio go through stripListenWord instead.
                if (phraseItem.audioName.equalsIgnoreCase("")) {
                    bottomText.setText(Html.fromHtml(boldPhraseBody(phraseItem.text)));
                }
                else{
                    bottomText.setText(Html.fromHtml(stripListenWord(phraseItem.text)));
                }

                // Both branches set a color because recycled views keep the previous row's
                // background; outside search no color is set at all.
                if (fromSearch)
                {
                    if (phraseItem.sequence == getIntent().getExtras().getInt("Seq")) {
                        view.setBackgroundColor(Color.YELLOW);
                    }
                    else
                    {
                        view.setBackgroundColor(Color.WHITE);
                    }
                }

                ImageButton listeningButton = (ImageButton) view.findViewById(R.id.cmdListen);

                // An empty audioName hides the button, so no tap can look for a file that does not
                // exist.
                if (phraseItem.audioName.equalsIgnoreCase("")) {

                    listeningButton.setVisibility(View.GONE);
                }
                else{
                    listeningButton.setVisibility(View.VISIBLE);
                }

            }

            return view;
        }
    }

    /**
     * Drops everything before the first space and prefixes an opening bold tag for Html.fromHtml.
     * For example, "3 Good morning" gives "<b>Good morning" once trim removes the kept space.
     */
    private String boldPhraseBody(String phraseItemText) {

        int pos = phraseItemText.indexOf(' ');
        String bodyText = phraseItemText.substring(pos );
        return "<b>" + bodyText.trim();
    }


    /**
     * Runs unpackLeftoverZip off the UI thread behind a progress dialog, so a zip that finished
     * while this screen was closed is processed when it reopens. Always returns "ok"; failures
     * only show as a toast.
     */
    private class InitDataTask extends AsyncTask<String, Void, String> {
        /**
         * Created in onPreExecute, which runs on the UI thread before doInBackground starts, so
         * the error path normally finds it set.
         */
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {

            try {

                unpackLeftoverZip();

            } catch (final Exception e) {
                // The dialog and toast are handled on the UI thread, not the worker thread. The
                // exception is caught, so onPostExecute still runs as usual.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            AppUtils.showToast(WordPlayForm.this, e.getMessage());
                        }
                    }
                });
            }

            return "ok";

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(WordPlayForm.this, R.style.MyAlertDialogStyle);
            progressDialog.setMessage("Initializing data...");
            progressDialog.show();
        }

    }

    /**
     * Holds only the listen button; the text view is looked up on each bind.
     */
    private static class ViewHolder {
        public ImageButton listenButton;
    }

    /**
     * With reload true nothing happens. Otherwise an adapter is attached over the phrases list,
     * which the adapter keeps by reference.
     */
    private void populateList(boolean reload) {

        if (!reload) {

            PhraseAdapter adapter = new PhraseAdapter(WordPlayForm.this, R.layout.contentrow, phrases);
            listView.setAdapter(adapter);
        }
    }

    private void requestStoragePermission() {
        String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!AppUtils.hasPermissions(WordPlayForm.this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(WordPlayForm.this, PERMISSIONS, AppUtils.storageRequestCode);
        }
    }

    /**
     * Checks whether any pending, running or paused download's URI ends in zipFileName and, if so,
     * shows the in-progress state. onCreate calls it after downloadManager is set, so reopening
     * the screen during a download restores the label; otherwise nothing changes.
     */
    private void refreshDownloadState() {

        DownloadManager.Query query = new DownloadManager.Query();
        // The status flags are ORed together, so one query returns downloads in any of the three
        // states.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        Cursor cursor = downloadManager.query(query);
        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
        boolean downloading = false;
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String uriString = cursor.getString(columnIndex);
            if (uriString != null){
                // Once a match is found, downloading stays true for the remaining rows.
                if (downloading || zipFileName.equalsIgnoreCase(AppUtils.extractFileName(uriString))){
                    downloading = true;
                }
            }
        }
        cursor.close();
        if (downloading)
        {
            downloadedIcon.setBackgroundResource(0);
            audioStatusText.setText("Downloading...");
        }
    }

    /**
     * Order matters. The network and permission checks return before any file is touched. A
     * matching download already in flight only gets a toast and keeps its zip; otherwise the old
     * zip is deleted before enqueueing, so the manager writes the same path afresh.
     */
    private void startDownload() {

        try {

            if (!AppUtils.isNetworkAvailable(WordPlayForm.this)){
                AppUtils.showToast(WordPlayForm.this, "Network unavailable!");
                return;
            }

            if (!AppUtils.hasPermissions(WordPlayForm.this,new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                requestStoragePermission();
                return;
            }

            String dirName = AppUtils.audioDirectory + "/";

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
            // Same in-flight check as refreshDownloadState, so a second tap does not enqueue
            // another download of the same zip.
            Cursor cursor = downloadManager.query(query);
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
            boolean downloading = false;
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String uriString = cursor.getString(columnIndex);
                if (uriString != null){
                    if (downloading || zipFileName.equalsIgnoreCase(AppUtils.extractFileName(uriString))){
                        downloading = true;
                    }
                }
            }
            cursor.close();

            if (!downloading) {

                deleteZipFile();
                // The label is set before enqueueing so that the polling thread's startsWith check
                // passes.
                audioStatusText.setText("Downloading...");
                downloadedIcon.setBackgroundResource(0);

                // The URL is AppUtils.audioUrl with the zip name appended directly; no separator
                // is added.
                Uri resource = Uri.parse(this.buildDownloadUrl());
                DownloadManager.Request request = new DownloadManager.Request(resource);

                // Downloads are allowed over Wi-Fi and mobile data but not while roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setTitle("Daily Phrases");
                request.setDescription("Downloading...");
                // Relative to the app's external files dir, matching the paths read in
                // handleDownloadStatus, unpackLeftoverZip and deleteZipFile.
                request.setDestinationInExternalFilesDir(WordPlayForm.this, null, dirName + zipFileName);

                // Stored before the thread starts; the receiver reads it too to recognise
                // completion.
                downloadId = downloadManager.enqueue(request);

                // Polls the manager for progress until the download succeeds, fails or is no longer
                // known to it, or a query throws.
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // A local flag separate from the outer one; it controls the loop.
                        boolean downloading = true;

                        while (downloading) {

                            DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(downloadId);

                            try {

                                Cursor cursor = downloadManager.query(q);
                                // An empty result means the manager no longer knows the download,
                                // so polling stops.
                                if (cursor.getCount() >= 1) {
                                    if (cursor.moveToFirst()) {
                                        int bytes_downloaded = cursor.getInt(cursor
                                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        // Terminal states end the loop only after this pass, so
                                        // the final progress is still posted.
                                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                            downloading = false;
                                        }
                                        if (bytes_total > 0) {
                                            // Float division avoids integer truncation: 300000 of
                                            // 1200000 bytes gives 25. The guard skips totals that
                                            // are zero or negative, which the manager reports
                                            // before the size is known.
                                            downloadProgress = Math.round(bytes_downloaded * 100.0f / bytes_total);
                                            // Views may only be touched on the UI thread. The
                                            // runnable reads downloadProgress when it runs, so it
                                            // shows the latest value, and only while the label
                                            // still shows the download: a completion handled
                                            // first keeps its text.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (audioStatusText.getText().toString().startsWith("Downloading")) {
                                                        audioStatusText.setText("Downloading.... " + String.valueOf(downloadProgress) + "%");
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    downloading = false;
                                }

                                cursor.close();
                            }
                            catch (Exception e){
                                // Any query error ends polling, and the label keeps its last
                                // value.
                                break;
                            }
                        }
                    }
                }).start();
            }
            else {
                // A download with this zip name is already pending, running or paused.
                AppUtils.showToast(WordPlayForm.this, "The audio is being downloaded.");
            }
        }
        catch(Exception e){
            AppUtils.showToast(WordPlayForm.this, "Error. Please download again.");
        }

    }

    private String buildDownloadUrl() {

        return AppUtils.audioUrl + zipFileName;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wordplayform);

        favoriteButton = (ImageButton) WordPlayForm.this.findViewById(R.id.imgFavorite);
        downloadedIcon = (ImageView) WordPlayForm.this.findViewById(R.id.icon_downloaded);
        audioStatusText = (TextView) WordPlayForm.this.findViewById(R.id.download_audios);
        // getExtras() is dereferenced without a check here and throughout, so the launching intent
        // must carry extras.
        fromSearch = getIntent().getExtras().getBoolean("fromSearch");

        ((TextView) findViewById(R.id.txtSearch)).setTypeface(FontUtils.loadTypeface("fonts/Poppins-Medium.ttf", WordPlayForm.this));
        ((TextView) findViewById(R.id.txtSearch)).setText(getIntent().getExtras().getString("Cat1Name"));

        AppUtils.initAds(WordPlayForm.this);

        // Favorite state is kept as the tag "1" or "0" on the button, which like_click reads and
        // flips.
        if (AppUtils.phraseRepository.getFavoriteFlag(getIntent().getExtras().getInt("Cat2ID")).equalsIgnoreCase("1")) {
            favoriteButton.setTag("1");
            favoriteButton.setImageResource(R.drawable.like);
        } else {
            favoriteButton.setTag("0");
            favoriteButton.setImageResource(R.drawable.dislike);
        }

        // This activity's onClick handles both the back view and the download label.
        WordPlayForm.this.findViewById(R.id.back).setOnClickListener(this);
        WordPlayForm.this.findViewById(R.id.download_audios).setOnClickListener(this);


        listView = ((ListView) findViewById(R.id.lstList));
        // The phrases must be loaded before populateList binds the list.
        phrases = AppUtils.phraseRepository.getPhrases(getIntent().getExtras().getInt("Cat2ID"));
        populateList(false);

        // Set before InitDataTask and refreshDownloadState, which build paths or matches from it.
        // For example, an extra of " abc " gives "abc.zip".
        zipFileName = getIntent().getExtras().getString("ID").trim() + ".zip";
        zipFileName = zipFileName.replaceAll("\u00A0","");

        // Starts before downloadManager is assigned, which unpackLeftoverZip does not use.
        new InitDataTask().execute("");

        // Must come before refreshDownloadState and any tap on the download label, because both
        // query it.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadCompleteReceiver();
        // Stays registered for the activity's whole lifetime and is removed in onDestroy.
        registerReceiver(downloadReceiver, intentFilter);

        audioFileName = getIntent().getExtras().getString("ID").trim() + ".1mp3.mp3";
        audioFileName = audioFileName.replaceAll("\u00A0","");

        // The icon starts cleared and gets the check mark only if the marker MP3 exists.
        downloadedIcon.setBackgroundResource(0);
        File downloadedFile = new File(getExternalFilesDir(null).getPath() + "/" + AppUtils.audioDirectory + "/" + audioFileName);
        if (downloadedFile.exists()){
            downloadedIcon.setBackgroundResource(R.drawable.passed);
        }

        // May replace the label with "Downloading..." if this zip is still in the manager's queue.
        refreshDownloadState();

        if (fromSearch)
        {
            int seq = getIntent().getExtras().getInt("Seq");
            // Scrolls to the position given by "Seq", the same value getView compares with each
            // phrase's sequence for the highlight.
            listView.setSelection(seq);
        }

        loadAd();

    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Both the system back press and the back view land here. Favorites return to the favorite
     * category list, search results return to the search list with the saved ROWID and query, and
     * everything else returns to the category list named by Cat1Name.
     */
    private void goBack() {

        Intent intent1;

        if (!getIntent().getExtras().getBoolean("favorite")) {

            if (fromSearch) {
                intent1 = new Intent(WordPlayForm.this, Category2SearchActivity.class);
                intent1.putExtra("ROWID", getIntent().getExtras().getInt("ROWID"));
                intent1.putExtra("search", getIntent().getExtras().getString("search"));
            } else {
                intent1 = new Intent(WordPlayForm.this, Category2Activity.class);
                intent1.putExtra("Cat1Name", getIntent().getExtras().getString("Cat1Name"));
                intent1.putExtra("favorite", false);
            }
        } else {
            intent1 = new Intent(WordPlayForm.this, Category2Activity.class);
            intent1.putExtra("favorite", true);
        }

        // NEW_TASK with CLEAR_TASK clears the existing task, so this screen leaves the back stack
        // without an explicit finish.
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent1);
    }

    private void loadAd() {

        try {

            // The ad view is created in code, added to the container and sized from
            // AppUtils.getAdSize before the request is sent.
            LinearLayout adLinear = (LinearLayout) findViewById(R.id.adViewContainer);

            adView = new AdView(this);
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int i) {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }

            });
            adView.setVisibility(View.VISIBLE);
            adLinear.addView(adView);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            AdSize adSize = AppUtils.getAdSize(WordPlayForm.this);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);

        } catch (NoClassDefFoundError e) {

            // Any failure, including a class missing at runtime, only hides the ad; adView is null
            // if creation itself failed.
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }

        } catch (Exception e) {

            if (adView != null) {
                adView.setVisibility(View.GONE);
            }

        }

    }

    private void deleteZipFile()
    {
        // Same path the download request writes to, built from the external files dir, the audio
        // directory and the zip name.
        String filePath = getExternalFilesDir(null).getPath() + "/" + AppUtils.audioDirectory + "/" + zipFileName;
        File file = new File(filePath);
        if (file.exists()) {
            file.delete(); // delete zip file
        }
    }

    // Processes a zip left over from an earlier download and removes it on success
    private void unpackLeftoverZip(){

        // Runs on the InitDataTask worker thread. The zip is deleted only when AppUtils.moveFile
        // reports success, so a failed attempt is tried again the next time the screen opens.
        File file = new File(getExternalFilesDir(null).getPath() + "/" + AppUtils.audioDirectory + "/" + zipFileName);
        if (file.exists()){
            if (AppUtils.moveFile(this,
                    AppUtils.audioDirectory + "/" + zipFileName,
                    AppUtils.audioDirectory)){
                file.delete(); // delete zip file
            }
        }
    }

    public void playAudio(String audioFileName, final ImageButton listenButton) {

        try {
            // audioFileName here is the parameter taken from the row's tag, not the field of the
            // same name.
            String filePath = getExternalFilesDir(null).getPath() + "/" + AppUtils.audioDirectory + "/" + audioFileName;
            File file = new File(filePath);
            // A missing file only produces a toast, and the button stays enabled.
            if (file.exists()) {

                if (listenButton != null) {
                    // The button is disabled during playback so the same row cannot start
                    // overlapping playback.
                    listenButton.setEnabled(false);
                    listenButton.setImageResource(R.drawable.listeninginprogress);
                }

                // MediaPlayer.create returns null when it cannot prepare the file. The resulting
                // exception lands in the catch block, which re-enables the button.
                mediaPlayer = MediaPlayer.create(this, Uri.parse(filePath));
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // On completion the player is released and the button returns to its idle
                        // image.
                        mediaPlayer.release();
                        if (listenButton != null) {
                            listenButton.setEnabled(true);
                            listenButton.setImageResource(R.drawable.listening);
                        }
                    }
                });
            }
            else{
                AppUtils.showToast(WordPlayForm.this, "Download audio to hear the sentence.");
            }
        } catch (Exception e) {
            mediaPlayer = null;
            if (listenButton != null) {
                listenButton.setEnabled(true);
                listenButton.setImageResource(R.drawable.listening);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                goBack();
                break;

            case R.id.download_audios:

                boolean downloaded = false;
                // Downloaded state is judged by the marker MP3, not by the zip.
                String filePath = getExternalFilesDir(null).getPath() + "/" + AppUtils.audioDirectory + "/" + audioFileName;
                File file = new File(filePath);
                if (file.exists()) {
                    downloaded = true;
                }

                // Without the marker file the download starts at once; with it, the user must
                // confirm a re-download first.
                if (!downloaded) {
                    startDownload();
                }
                else{

                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:

                                    startDownload();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:

                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                    builder.setMessage("The audio was downloaded. Do you want to download again?");
                    builder.setPositiveButton("Yes", dialogClickListener);
                    builder.setNegativeButton("No", dialogClickListener);
                    builder.show();

                }

                break;
        }

    }

    public void like_click(View view) {
        // Reads the tag set in onCreate. "1" switches to unfavorite, while "0" or anything else
        // switches to favorite, and the repository is updated for the Cat2ID extra.
        if (view.getTag().toString().equalsIgnoreCase("1")) {
            ((ImageButton) view).setImageResource(R.drawable.dislike);
            view.setTag("0");
            AppUtils.phraseRepository.setFavorite(getIntent().getExtras().getInt("Cat2ID"), false);
        } else {
            ((ImageButton) view).setImageResource(R.drawable.like);
            view.setTag("1");
            AppUtils.phraseRepository.setFavorite(getIntent().getExtras().getInt("Cat2ID"), true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Errors from destroying the ad or unregistering the receiver are ignored.
        try {
            if (adView != null) {
                adView.destroy();
            }
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The ad is paused and resumed together with the activity; adView is null if loadAd failed
        // before creating it.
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
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result for the storage request code is checked. A grant sets
        // AppUtils.permissionGranted but starts nothing, so the user taps again to continue.
        if (requestCode == AppUtils.storageRequestCode && grantResults.length > 0)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                AppUtils.permissionGranted = true;
            }
        }
    }

}
