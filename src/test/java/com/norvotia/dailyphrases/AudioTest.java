/*
 * Drives the audio download, unpack, delete and playback flows through the lesson list and the
 * phrase screen, playing the download host's part by setting status and byte counts on the shadow
 * DownloadManager's requests. Tests write zips and clips straight into the audio folder under the
 * external files dir, where the app looks for them, named by Lesson's rules: lesson "11" uses
 * "11.zip", and its first clip "11.1mp3.mp3" marks the lesson as unpacked. Progress is polled off
 * the main thread, so tests wait with await on row or status text, or on polling() reporting that
 * no polling thread remains. The last two tests call AppUtils.moveFile and extractFileName
 * directly.
 */
package com.norvotia.dailyphrases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AudioTest extends AppTestBase {
    /**
     * The permission the app requests before deleting a lesson's files or playing a clip; tests
     * grant it through the application shadow when a flow must get past that check.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private DownloadManager manager() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(manager());
    }

    /** The host's side of a download: its status and byte counts. */
    private void progress(long id, int status, long bytesSoFar) {
        // The total is always 2048 bytes, so a bytesSoFar of 512 shows as 25 percent and 2048 as
        // 100; these are the values the app's polling reads back.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        request.setTotalSize(2048);
        request.setBytesSoFar(bytesSoFar);
        request.setStatus(status);
    }

    /** The only download asked for so far, checked against the URL and destination of the zip. */
    private long onlyRequest(String zipName) {
        // Fails when a tap queued no download or a second one, so callers also prove that a
        // repeated tap did not queue again.
        assertEquals(1, downloads().getRequestCount());
        long id = 0; // the host numbers downloads from 0
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        // The URL is AppUtils.audioUrl plus the zip name, and the destination is the audio folder,
        // the same place moveFile later unpacks from.
        assertEquals(AppUtils.audioUrl + zipName, request.getUri().toString());
        assertEquals(audio(zipName).getPath(), request.getDestination().getPath());
        return id;
    }

    private File write(String name, byte[] bytes) throws IOException {
        File file = audio(name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private File zip(String name, String... entries) throws IOException {
        // write makes the parent folder and an empty file first; the zip stream then overwrites
        // it. Each entry's content is its own name, so unpacked clips can be checked by reading
        // that text back.
        File file = write(name, new byte[0]);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
            }
        }
        return file;
    }

    private static int backgroundId(View view) {
        // Tells which drawable a background was made from, which is how the tests tell the
        // download icon from the delete icon and the passed mark.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void lessonRowDownloadShowsItsPercentThenTheDeleteIcon() throws Exception {
        // Row 1 of topic 0 is lesson "12". The row shows "0 %" before any bytes arrive; 512 of
        // 2048 then gives "25 %".
        Category2Activity lessons = openLessons(0);
        row(lessons, 1).findViewById(R.id.btn_download).performClick();
        long id = onlyRequest("12.zip");
        await(() -> "0 %".equals(text(row(lessons, 1), R.id.text_progress)));

        progress(id, DownloadManager.STATUS_RUNNING, 512);
        await(() -> "25 %".equals(text(row(lessons, 1), R.id.text_progress)));
        // A tap while the download runs only shows a toast, and the request count staying at 1
        // shows nothing new was queued.
        row(lessons, 1).findViewById(R.id.btn_download).performClick();
        assertEquals("This file is being downloaded.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads().getRequestCount());

        progress(id, DownloadManager.STATUS_SUCCESSFUL, 2048);
        await(() -> backgroundId(row(lessons, 1).findViewById(R.id.btn_download)) == R.drawable.delete_file);
    }

    @Test
    public void lessonRowPollingEndsWhenTheDownloadFailsOrIsRemoved() throws Exception {
        Category2Activity lessons = openLessons(0);
        row(lessons, 0).findViewById(R.id.btn_download).performClick();
        await(() -> "0 %".equals(text(row(lessons, 0), R.id.text_progress)));
        // Request 0, from row 0, fails; polling must stop. Row 1's download then gets id 1, and
        // removing it from the manager must stop polling too.
        progress(0, DownloadManager.STATUS_FAILED, 0);
        // polling matches any thread inside a run method of DownloadProgressTask or a class nested
        // in it.
        await(() -> !polling(DownloadProgressTask.class));

        row(lessons, 1).findViewById(R.id.btn_download).performClick();
        await(() -> "0 %".equals(text(row(lessons, 1), R.id.text_progress)));
        manager().remove(1);
        await(() -> !polling(DownloadProgressTask.class));
    }

    @Test
    public void lessonRowRemovalAsksThenDeletesZipClipsAndMarker() throws Exception {
        // The zip, the marker clip and a second clip of lesson 12 exist before the list opens, so
        // row 1 shows the delete icon.
        File zip = write("12.zip", new byte[1]);
        File marker = write("12.1mp3.mp3", new byte[1]);
        File clip = write("12.2mp3.mp3", new byte[1]);
        Category2Activity lessons = openLessons(0);
        ImageButton button = row(lessons, 1).findViewById(R.id.btn_download);
        assertEquals(R.drawable.delete_file, backgroundId(button));

        button.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(zip.exists() && marker.exists() && clip.exists());

        button.performClick();
        // Without the storage permission a confirmed delete removes nothing, keeps the delete icon
        // and requests the permission.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(zip.exists() && marker.exists() && clip.exists());
        assertEquals(R.drawable.delete_file, backgroundId(button));
        assertEquals(STORAGE, shadowOf(lessons).getLastRequestedPermission().requestedPermissions[0]);

        // Once granted, the same confirmation removes the zip, the marker and the other clip, and
        // the row returns to the download icon.
        shadowOf(app).grantPermissions(STORAGE);
        button.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(zip.exists() || marker.exists() || clip.exists());
        assertEquals(R.drawable.cloud_download, backgroundId(button));
    }

    @Test
    public void phraseScreenDownloadIsUnpackedOnCompletion() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Lesson 0 of topic 0 is lesson "11", so its zip is "11.zip".
        WordPlayForm form = openPhrases(0, 0);
        TextView status = form.findViewById(R.id.download_audios);
        status.performClick();
        assertEquals("Downloading...", status.getText().toString());
        long id = onlyRequest("11.zip");

        progress(id, DownloadManager.STATUS_RUNNING, 512);
        await(() -> "Downloading.... 25%".equals(status.getText().toString()));
        // A real zip with two clips is put in place before success, so the completion broadcast
        // finds an archive to unpack; after it the clips exist, the zip is gone and the passed
        // mark shows.
        File zip = zip("11.zip", "11.1mp3.mp3", "11.2mp3.mp3");
        progress(id, DownloadManager.STATUS_SUCCESSFUL, 2048);
        await(() -> "Downloading.... 100%".equals(status.getText().toString()));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();

        assertTrue(audio("11.1mp3.mp3").exists() && audio("11.2mp3.mp3").exists());
        assertFalse(zip.exists());
        assertEquals("Downloaded", status.getText().toString());
        assertEquals(R.drawable.passed, backgroundId(form.findViewById(R.id.icon_downloaded)));
    }

    @Test
    public void phraseScreenPollingEndsWhenTheDownloadIsRemoved() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        TextView status = openPhrases(0, 0).findViewById(R.id.download_audios);
        status.performClick();
        progress(0, DownloadManager.STATUS_RUNNING, 512);
        await(() -> "Downloading.... 25%".equals(status.getText().toString()));
        // Removing the download must end the phrase screen's own polling thread, a run method of
        // WordPlayForm or a class nested in it.
        manager().remove(0);
        await(() -> !polling(WordPlayForm.class));
    }

    @Test
    public void downloadedLessonAsksFirstAndABrokenZipIsKeptWithAnError() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // The marker clip makes the lesson count as downloaded, so the tap asks first: no request
        // exists until the positive answer.
        write("11.1mp3.mp3", new byte[1]);
        WordPlayForm form = openPhrases(0, 0);
        assertEquals(R.drawable.passed, backgroundId(form.findViewById(R.id.icon_downloaded)));
        TextView status = form.findViewById(R.id.download_audios);
        status.performClick();
        assertEquals(0, downloads().getRequestCount());
        answer(DialogInterface.BUTTON_POSITIVE);
        long id = onlyRequest("11.zip");

        // Text that is not a zip makes moveFile return false, so the screen shows an error toast,
        // resets its status and keeps the zip.
        File zip = write("11.zip", "not a zip".getBytes());
        progress(id, DownloadManager.STATUS_SUCCESSFUL, 2048);
        await(() -> "Downloading.... 100%".equals(status.getText().toString()));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error when generating audio files"));
        assertEquals("Download Audio", status.getText().toString());
        assertTrue(zip.exists());
    }

    @Test
    public void downloadInFlightShowsDownloadingAndIsNotAskedAgain() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        TextView first = openPhrases(0, 0).findViewById(R.id.download_audios);
        first.performClick();
        long id = onlyRequest("11.zip");
        // A running request with 0 bytes; reopening the same lesson must show "Downloading..."
        // from that state.
        progress(id, DownloadManager.STATUS_RUNNING, 0);

        WordPlayForm again = openPhrases(0, 0);
        TextView status = again.findViewById(R.id.download_audios);
        assertEquals("Downloading...", status.getText().toString());
        // A zip present during an active download must not be unpacked or deleted by a tap, and no
        // second request is made; the first screen's polling still reaches 100%.
        File zip = write("11.zip", new byte[1]);
        status.performClick();
        assertEquals("The audio is being downloaded.", ShadowToast.getTextOfLatestToast());
        assertTrue(zip.exists());
        assertEquals(1, downloads().getRequestCount());
        progress(id, DownloadManager.STATUS_SUCCESSFUL, 2048);
        await(() -> "Downloading.... 100%".equals(first.getText().toString()));
    }

    @Test
    public void zipLeftByALessonRowIsUnpackedWhenThePhraseScreenOpens() throws Exception {
        // A zip with no download behind it is unpacked when the phrase screen opens, behind an
        // "Initializing data..." progress dialog that closes once the zip is removed.
        File zip = zip("11.zip", "11.1mp3.mp3");
        WordPlayForm form = openPhrases(0, 0);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Initializing data...", shadowOf(dialog).getMessage().toString());
        await(() -> audio("11.1mp3.mp3").exists() && !zip.exists() && !dialog.isShowing());
    }

    @Test
    public void listenPlaysTheClipAfterStorageIsGranted() throws Exception {
        WordPlayForm form = openPhrases(0, 0);
        // Row 1 is the first phrase, whose clip is "11.1mp3.mp3". The tap needs the permission
        // first, then a clip file, and only then plays.
        ImageButton listen = row(form, 1).findViewById(R.id.cmdListen);
        listen.performClick();
        assertEquals(STORAGE, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(listen.isEnabled());

        shadowOf(app).grantPermissions(STORAGE);
        listen.performClick();
        assertEquals("Download audio to hear the sentence.", ShadowToast.getTextOfLatestToast());

        File clip = write("11.1mp3.mp3", new byte[1]);
        // Robolectric's MediaInfo takes a duration and a preparation delay: 500 ms of playback,
        // ready at once. The button stays disabled with the in-progress icon until idling past
        // those 500 ms ends playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        listen.performClick();
        assertFalse(listen.isEnabled());
        assertEquals(R.drawable.listeninginprogress, shadowOf(listen.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(listen.isEnabled());
        assertEquals(R.drawable.listening, shadowOf(listen.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void moveFileUnpacksEntriesAndFailsOnABrokenOrMissingZip() throws Exception {
        zip("11.zip", "11.1mp3.mp3", "11.2mp3.mp3");
        // Both paths are relative to the external files dir, as moveFile resolves them.
        assertTrue(AppUtils.moveFile(app, "audio/11.zip", "audio"));
        assertEquals("11.2mp3.mp3", new String(Files.readAllBytes(audio("11.2mp3.mp3").toPath())));

        write("12.zip", "not a zip".getBytes());
        // ZipFile throws IOException for a file that is not a zip and for a missing file, and
        // moveFile turns both into false.
        assertFalse(AppUtils.moveFile(app, "audio/12.zip", "audio"));
        assertFalse(AppUtils.moveFile(app, "audio/13.zip", "audio"));
    }

    @Test
    public void extractFileNameTakesTheLastSegment() {
        assertEquals("12.zip", AppUtils.extractFileName("http://www.audio-host.example/audio/12.zip"));
        assertEquals("12.1mp3.mp3", AppUtils.extractFileName("audio/12.1mp3.mp3"));
        // With no slash, lastIndexOf gives -1, so the substring starts at 0 and the whole string
        // comes back.
        assertEquals("12.zip", AppUtils.extractFileName("12.zip"));
    }
}
