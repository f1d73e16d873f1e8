/*
 * Tests the phrase search screen, Category2SearchActivity, reached from the home search box. The
 * query is filtered ignoring case, and a phrase opens in WordPlayForm with its row highlighted.
 * Going back restores the typed query and its results. A blank query, or the clear control, lists
 * all 21 phrases. The search helper enters through the home screen so that every test follows the
 * same path the app's intents take.
 */
package com.norvotia.dailyphrases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

public class SearchTest extends AppTestBase {

    /**
     * Types into the home search field, clicks the search area and follows the intent started by
     * that click to the search activity it opens.
     */
    private static Category2SearchActivity search(String typed) {
        MainActivity home = startHome();
        ((EditText) home.findViewById(R.id.searchText)).setText(typed);
        home.findViewById(R.id.searcharea).performClick();
        return follow(home, Category2SearchActivity.class);
    }

    private static int count(Category2SearchActivity search) {
        // The count is the number of items in the list's adapter, not the number of rows visible
        // on screen.
        return ((ListView) search.findViewById(R.id.lstList)).getCount();
    }

    private static int background(View row) {
        // The cast assumes the row background is a plain ColorDrawable; any other background makes
        // it throw ClassCastException.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void searchFiltersIgnoringCaseOpensThePhraseAndComesBack() {
        Category2SearchActivity search = search("how");
        assertEquals(2, count(search));
        ((EditText) search.findViewById(R.id.txtSearch)).setText("ARE you");
        idle();
        // Upper-case "ARE you" still matches "Hello, how are you?", which shows that the filter
        // ignores case.
        assertEquals(1, count(search));
        assertEquals("Hello, how are you?", text(row(search, 0), R.id.toptext).trim());

        ((ListView) search.findViewById(R.id.lstList)).performItemClick(row(search, 0), 0, 0);
        WordPlayForm form = follow(search, WordPlayForm.class);
        assertEquals("Everyday life", text(form.getWindow().getDecorView(), R.id.txtSearch));
        // The form opens on the phrase's topic and highlights the chosen phrase, row 1, in yellow,
        // while row 0 stays white.
        assertEquals(Color.YELLOW, background(row(form, 1)));
        assertEquals(Color.WHITE, background(row(form, 0)));

        form.onBackPressed();
        Category2SearchActivity back = follow(form, Category2SearchActivity.class);
        // Coming back from the form restores both the typed query and its single filtered result.
        assertEquals("ARE you", ((EditText) back.findViewById(R.id.txtSearch)).getText().toString());
        assertEquals(1, count(back));

        back.onBackPressed();
        // Back from the search screen explicitly starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blankQueryAndClearListEveryPhrase() {
        // A query of only spaces counts as empty and lists all 21 phrases.
        Category2SearchActivity search = search("  ");
        assertEquals(21, count(search));
        assertEquals("Listen to the entire passage", text(row(search, 5), R.id.toptext));

        EditText input = search.findViewById(R.id.txtSearch);
        input.setText("rain");
        assertEquals(1, count(search));
        ((ViewGroup) input.getParent()).getChildAt(2).performClick();
        assertEquals("", input.getText().toString());
        assertEquals(21, count(search));
    }
}
