package com.norvotia.dailyphrases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Walks the app's screens as a user does, from the launcher activity on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatrixCursorDownloadManagerShadow.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();

    /** Each test is a new process, so the repository that App readies is not carried over. */
    @After
    public void endProcess() {
        AppUtils.phraseRepository = null;
    }

    protected static MainActivity startHome() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the screen that the given one asked for, with the intent it asked with. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    protected static Category2Activity openLessons(int topic) {
        MainActivity home = startHome();
        home.findViewById(R.id.topicsButton).performClick();
        TopicsActivity topics = follow(home, TopicsActivity.class);
        ListView list = topics.findViewById(R.id.lstList);
        list.performItemClick(row(topics, topic), topic, topic);
        return follow(topics, Category2Activity.class);
    }

    protected static WordPlayForm openPhrases(int topic, int lesson) {
        Category2Activity lessons = openLessons(topic);
        row(lessons, lesson).findViewById(R.id.toptext).performClick();
        return follow(lessons, WordPlayForm.class);
    }

    protected static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.lstList);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected File audio(String name) {
        return new File(app.getExternalFilesDir(null), AppUtils.audioDirectory + "/" + name);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a thread still runs the run method of the class, or of one nested in it. */
    protected static boolean polling(Class<?> owner) {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(owner.getName()) && frame.getMethodName().equals("run"));
    }

    /** Idles the main looper until the condition holds, giving background threads their time. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
