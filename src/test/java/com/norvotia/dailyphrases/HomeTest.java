/*
 * Tests the home screen, MainActivity, under Robolectric. The first launch is checked for its
 * audio folder, its copied database file and its storage permission request. Other tests check
 * that a copy that fails leaves no file and that a later launch keeps the database and asks for no
 * granted permission. Further tests check where each home control leads and when the rate prompt
 * appears. The rate-prompt tests rely on each startHome call counting as one more launch: four
 * launches show nothing and the fifth shows the dialog.
 */
package com.norvotia.dailyphrases;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetInputStream;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

public class HomeTest extends AppTestBase {
    /**
     * This is the single permission the first launch is expected to request, and the one granted
     * before the second launch in the later-launch test.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void launcherStartsHomeWithAudioFolderDatabaseAndStorageRequest() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(home.getApplication() instanceof App);
        assertTrue(new File(app.getExternalFilesDir(null), "audio").isDirectory());
        assertTrue(new File(app.getFilesDir(), "endailyphrases1.db").isFile());
        assertEquals("Topics", text(home.getWindow().getDecorView(), R.id.topicsButton));
        // The permission request must use request code 1.
        assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{STORAGE}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
    }

    /** Reading an asset fails, as the database copy does when the disk fills up partway. */
    @Implements(AssetManager.AssetInputStream.class)
    public static class FailingAssetStream extends ShadowArscAssetInputStream {
        /**
         * Only the read(byte[]) overload is replaced, so every such read throws at its first
         * chunk; other read overloads keep the parent shadow's behaviour.
         */
        @Implementation
        protected int read(byte[] buffer) throws IOException {
            throw new IOException("No space left on device");
        }
    }

    /**
     * The failing stream shadow applies to this test alone, through its Config annotation.
     */
    @Test
    @Config(shadows = FailingAssetStream.class)
    public void aFailedDatabaseCopyLeavesNoPartialFileToKeep() {
        startHome();
        // A copy that fails must remove what it wrote, or a later launch would find the file and
        // keep a truncated database.
        assertFalse(new File(app.getFilesDir(), "endailyphrases1.db").exists());
    }

    @Test
    public void laterLaunchKeepsTheCopiedDatabaseAndAsksNoGrantedPermission() {
        startHome();
        // Marking phrase 1 as a favourite changes the copied database, so a fresh copy on the next
        // launch would reset it.
        AppUtils.phraseRepository.setFavorite(1, true);
        // Permission is granted between the two launches, so the second launch should not ask
        // again.
        shadowOf(app).grantPermissions(STORAGE);

        MainActivity home = startHome();
        // A flag still reading "1" shows that the second launch reused the existing database file
        // instead of copying it again.
        assertEquals("1", AppUtils.phraseRepository.getFavoriteFlag(1));
        assertNull(shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void homeButtonsOpenTheirScreensAndTouchHidesKeyboard() {
        MainActivity home = startHome();
        home.findViewById(R.id.topicsButton).performClick();
        // getNextStartedActivity hands out started intents in order and consumes them, so each
        // click is checked against its own intent.
        assertEquals(TopicsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.relFavorite).performClick();
        Intent favorites = shadowOf(home).getNextStartedActivity();
        assertEquals(Category2Activity.class.getName(), favorites.getComponent().getClassName());
        assertTrue(favorites.getBooleanExtra("favorite", false));

        EditText searchText = home.findViewById(R.id.searchText);
        searchText.setText("hello");
        home.findViewById(R.id.searcharea).performClick();
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(Category2SearchActivity.class.getName(), search.getComponent().getClassName());
        // The text typed on the home screen travels to the search screen as the "search" extra.
        assertEquals("hello", search.getStringExtra("search"));

        home.findViewById(R.id.relMoreApps).performClick();
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pub:Sample Developer", market.getDataString());

        home.findViewById(R.id.relPrivacy).performClick();
        Intent privacy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://www.privacy-host.example/privacy.html", privacy.getDataString());

        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(searchText, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // A touch down at (1, 1) on the form area must hide a keyboard that is showing; the
        // arguments are down time, event time, action, x, y and meta state.
        home.findViewById(R.id.relForm).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void ratePromptShowsFromTheFifthLaunchUntilNoThanks() {
        // Launches one to four must not show any dialog.
        for (int launch = 1; launch <= 4; launch++) {
            startHome();
            assertNull(ShadowDialog.getLatestDialog());
        }
        startHome();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No, thanks", text(dialog.getWindow().getDecorView(), R.id.btnNo));
        dialog.findViewById(R.id.btnNo).performClick();
        assertFalse(dialog.isShowing());

        startHome();
        // The latest dialog is still the one dismissed with "No, thanks", so the sixth launch
        // created no new prompt.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void remindLaterAsksAgainAndRateOpensTheMarketPageOnce() {
        // Presetting the "apprater" launch count to 4 makes the next launch the fifth, which
        // brings up the prompt; mode 0 is MODE_PRIVATE.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 4).commit();
        startHome();
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.btnLater).performClick();
        assertFalse(first.isShowing());

        MainActivity home = startHome();
        Dialog second = ShadowDialog.getLatestDialog();
        // "Later" does not end the prompts: the next launch builds a new dialog and shows it.
        assertTrue(second != first && second.isShowing());
        second.findViewById(R.id.btnRate).performClick();
        // "Rate" opens the market details page for the app's own package id.
        assertEquals("market://details?id=com.norvotia.dailyphrases", shadowOf(home).getNextStartedActivity().getDataString());

        startHome();
        // After rating, the next launch creates no further dialog.
        assertSame(second, ShadowDialog.getLatestDialog());
    }
}
