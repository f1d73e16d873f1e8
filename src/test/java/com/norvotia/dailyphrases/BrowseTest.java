/*
 * Walks from the home screen through topics, lessons, favorites and the phrase screen, checking
 * what each shows against the database PhraseRepository reads: three topics, "Travel" with two
 * lessons, and so on. Each step follows the intent the previous screen started, and back presses
 * are checked by the activity they start next. Favorites are set through
 * AppUtils.phraseRepository, which exists once the home screen has started.
 */
package com.norvotia.dailyphrases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class BrowseTest extends AppTestBase {

    @Test
    public void topicsComeFromTheDatabaseAndOpenTheirLessonsAtOnce() {
        MainActivity home = startHome();
        home.findViewById(R.id.topicsButton).performClick();
        TopicsActivity topics = follow(home, TopicsActivity.class);
        ListView list = topics.findViewById(R.id.lstList);
        // Topics are listed in ID order, so row 0 is "Everyday life" and row 2 is "At work".
        assertEquals(3, list.getCount());
        assertEquals("Everyday life", text(row(topics, 0), R.id.toptext));
        assertEquals("At work", text(row(topics, 2), R.id.toptext));
        assertTrue(((LinearLayout) topics.findViewById(R.id.adViewContainer)).getChildAt(0) instanceof AdView);

        list.performItemClick(row(topics, 1), 1, 1);
        Intent lessons = shadowOf(topics).getNextStartedActivity();
        assertEquals(Category2Activity.class.getName(), lessons.getComponent().getClassName());
        // The topic's name travels as Cat1Name, and favorite false makes
        // PhraseRepository.getLessons filter by that name instead of the Favorite flag.
        assertEquals("Travel", lessons.getStringExtra("Cat1Name"));
        assertFalse(lessons.getBooleanExtra("favorite", true));

        topics.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(topics).getNextStartedActivity().getComponent().getClassName());
    }

    /** Making the interstitial fails, as it does where the ads classes are missing. */
    @Implements(InterstitialAd.class)
    public static class MissingInterstitialAd {
        /**
         * Replaces the interstitial's constructor so it throws NoClassDefFoundError, as it would
         * without the ads classes.
         */
        @Implementation
        protected void __constructor__(Context context) {
            throw new NoClassDefFoundError(InterstitialAd.class.getName());
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply the shadow to the ads package; the topic must
     * still open its two lessons.
     */
    @Test
    @Config(instrumentedPackages = "com.google.android.gms.ads", shadows = MissingInterstitialAd.class)
    public void aTopicOpensItsLessonsWhenNoInterstitialWasMade() {
        assertEquals(2, ((ListView) openLessons(1).findViewById(R.id.lstList)).getCount());
    }

    @Test
    public void lessonTitlesLoseTheirNumberAndOpenThePhraseScreen() {
        // "Travel" shows as the title; its lesson titles appear without their number.
        Category2Activity lessons = openLessons(1);
        assertEquals("Travel", text(lessons.getWindow().getDecorView(), R.id.titletext));
        assertEquals(2, ((ListView) lessons.findViewById(R.id.lstList)).getCount());
        assertEquals("At the airport", text(row(lessons, 0), R.id.toptext));
        assertEquals("At the hotel", text(row(lessons, 1), R.id.toptext));

        row(lessons, 1).findViewById(R.id.toptext).performClick();
        Intent phrases = shadowOf(lessons).getNextStartedActivity();
        assertEquals(WordPlayForm.class.getName(), phrases.getComponent().getClassName());
        // The lesson's audio id goes out as a string ("22") and its Cat2ID (4) as an int, with the
        // topic name alongside.
        assertEquals("22", phrases.getStringExtra("ID"));
        assertEquals(4, phrases.getIntExtra("Cat2ID", 0));
        assertEquals("Travel", phrases.getStringExtra("Cat1Name"));

        lessons.onBackPressed();
        assertEquals(TopicsActivity.class.getName(), shadowOf(lessons).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favoritesListTheFavoriteLessonsStraightFromHome() {
        MainActivity home = startHome();
        // Cat2ID 3 is "At the airport" and 6 is "Phone calls"; favorites come back ordered by
        // Cat2ID regardless of topic.
        AppUtils.phraseRepository.setFavorite(3, true);
        AppUtils.phraseRepository.setFavorite(6, true);
        home.findViewById(R.id.relFavorite).performClick();
        Category2Activity favorites = follow(home, Category2Activity.class);

        assertEquals("Favorite Lessons", text(favorites.getWindow().getDecorView(), R.id.titletext));
        assertEquals(2, ((ListView) favorites.findViewById(R.id.lstList)).getCount());
        assertEquals("At the airport", text(row(favorites, 0), R.id.toptext));
        assertEquals("Phone calls", text(row(favorites, 1), R.id.toptext));

        favorites.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phraseScreenShowsTheLessonRowsByTheirRules() {
        // The title shows the topic's name, and the list holds six rows for lesson 0.
        WordPlayForm form = openPhrases(0, 0);
        assertEquals("Everyday life", text(form.getWindow().getDecorView(), R.id.txtSearch));
        assertEquals(6, ((ListView) form.findViewById(R.id.lstList)).getCount());

        // A heading row has bold text and no listen button; phrase rows show one, and their text
        // is padded, hence the trim; the last row offers the whole passage.
        View heading = row(form, 0);
        CharSequence headingText = ((TextView) heading.findViewById(R.id.bottomtext)).getText();
        assertEquals("Saying hello", headingText.toString());
        StyleSpan[] spans = ((Spanned) headingText).getSpans(0, headingText.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals(View.GONE, heading.findViewById(R.id.cmdListen).getVisibility());

        assertEquals("Hello, how are you?", text(row(form, 1), R.id.bottomtext).trim());
        assertEquals(View.VISIBLE, row(form, 1).findViewById(R.id.cmdListen).getVisibility());
        assertEquals("Listen to the entire passage", text(row(form, 5), R.id.bottomtext));
    }

    @Test
    public void favoriteToggleIsStoredAndShownUnderFavorites() {
        // Lesson 0 of topic 0 has Cat2ID 1, "Greetings".
        WordPlayForm form = openPhrases(0, 0);
        ImageButton like = form.findViewById(R.id.imgFavorite);
        assertEquals(R.drawable.dislike, shadowOf(like.getDrawable()).getCreatedFromResId());

        like.performClick();
        assertEquals(R.drawable.like, shadowOf(like.getDrawable()).getCreatedFromResId());
        assertEquals("1", AppUtils.phraseRepository.getFavoriteFlag(1));
        MainActivity home = startHome();
        home.findViewById(R.id.relFavorite).performClick();
        assertEquals("Greetings", text(row(follow(home, Category2Activity.class), 0), R.id.toptext));

        like.performClick();
        assertEquals(R.drawable.dislike, shadowOf(like.getDrawable()).getCreatedFromResId());
        // With favorite true the topic is ignored, so an empty result means no lesson remains a
        // favorite.
        assertEquals(0, AppUtils.phraseRepository.getLessons("", true).size());
    }
}
