/*
 * Shows a searchable list of every phrase and opens the tapped one in WordPlayForm. onCreate loads
 * all phrases once into allPhrases, fills the box from the "search" extra and builds the first
 * filtered list. Each later edit of the box runs refreshList, which filters allPhrases in memory
 * through searchPhrases and sets a fresh SearchAdapter. A tap takes its item from whichever
 * adapter is current, looks up the item's lesson and passes the position and query on, while back
 * and the back button both restart MainActivity in a cleared task.
 */
package com.norvotia.dailyphrases;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvotia.dailyphrases.model.Lesson;
import com.norvotia.dailyphrases.model.PhraseItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Iterator;

public class Category2SearchActivity extends AppCompatActivity implements android.view.View.OnClickListener {
    /**
     * Loaded once in onCreate; searchPhrases returns this same list for a blank query, so an
     * adapter may hold it directly.
     */
    private ArrayList<PhraseItem> allPhrases;
    private AdView adView;
    private ListView resultList;
    private EditText searchInput;

    private class SearchAdapter extends ArrayAdapter<PhraseItem> {
        private ArrayList<PhraseItem> items;

        public SearchAdapter(Context context, int resource, ArrayList<PhraseItem> items) {
            super(context, resource, items);
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given; otherwise searchrow is inflated with no parent,
            // and the ListView attaches it.
            View row = convertView == null ? ((LayoutInflater) Category2SearchActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.searchrow, null) : convertView;
            PhraseItem phraseItem = this.items.get(position);
            if (phraseItem != null) {
                TextView textView = (TextView) row.findViewById(R.id.toptext);
                textView.setTypeface(FontUtils.loadTypeface("fonts/Poppins-Regular.ttf", Category2SearchActivity.this));
                textView.setTextColor(Color.BLACK);
                // The text goes through cleanText and is then parsed as HTML, so markup stored in
                // a phrase is rendered rather than shown literally.
                textView.setText(Html.fromHtml(Category2SearchActivity.this.cleanText(phraseItem.text)));
            }
            return row;
        }
    }

    /**
     * Linear scan that returns the first position whose rowId matches, or 0 when none does, so the
     * list then selects its top row. Example: ids 7, 12, 9 with rowId 9 give 2; rowId 40 gives 0.
     */
    private int indexOfId(int rowId, ArrayList<PhraseItem> phrases) {
        for (int index = 0; index < phrases.size(); index++) {
            if (phrases.get(index).rowId == rowId) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Case-insensitive substring filter that keeps the order of allPhrases. A blank or
     * whitespace-only query returns allPhrases itself, not a copy. Any other query is matched
     * untrimmed, so " tea" matches "a tea cup" but not "tea time".
     */
    private ArrayList<PhraseItem> searchPhrases(String query) {
        if (query.trim().isEmpty()) {
            return this.allPhrases;
        }
        ArrayList<PhraseItem> results = new ArrayList<>();
        Iterator<PhraseItem> it = this.allPhrases.iterator();
        while (it.hasNext()) {
            PhraseItem phraseItem = it.next();
            if (phraseItem.text.toLowerCase().contains(query.toLowerCase())) {
                results.add(phraseItem);
            }
        }
        return results;
    }

    private void openPhrase(PhraseItem phraseItem) {
        Lesson lesson = AppUtils.phraseRepository.getLesson(phraseItem.categoryId);
        Intent intent = new Intent(this, WordPlayForm.class);
        intent.putExtra("ID", lesson.getId());
        intent.putExtra("Cat1Name", lesson.cat1Name);
        intent.putExtra("Cat2ID", phraseItem.categoryId);
        intent.putExtra("Seq", phraseItem.sequence);
        intent.putExtra("fromSearch", true);
        intent.putExtra("search", this.searchInput.getText().toString());
        intent.putExtra("ROWID", phraseItem.rowId);
        intent.putExtra("favorite", false);
        startActivity(intent);
    }

    /**
     * When filtered, the list shows the current query's matches; otherwise every phrase.
     * Either way it scrolls to the phrase whose id came in the ROWID extra. A missing key reads as
     * 0. Any exception, including missing extras, is swallowed after the adapter is set, so only
     * the scroll is skipped.
     */
    private void refreshList(boolean filtered) {
        try {
            if (filtered) {
                ArrayList<PhraseItem> results = searchPhrases(this.searchInput.getText().toString());
                this.resultList.setAdapter(new SearchAdapter(this, R.layout.searchrow, results));
                this.resultList.setSelection(indexOfId(getIntent().getExtras().getInt("ROWID"), results));
                return;
            }
            this.resultList.setAdapter(new SearchAdapter(this, R.layout.searchrow, this.allPhrases));
            this.resultList.setSelection(indexOfId(getIntent().getExtras().getInt("ROWID"), this.allPhrases));
        } catch (Exception e) {
        }
    }

    // Drops the "Listen" label except on entire-passage entries.
    private String cleanText(String text) {
        // The passage check ignores case, but replace is case-sensitive and removes every
        // occurrence: "Listen: Good morning" becomes ": Good morning", while a lowercase "listen"
        // stays.
        return !text.toLowerCase().contains("entire passage") ? text.replace("Listen", "") : text;
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task first, so this screen is gone and back
        // from MainActivity does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Builds the banner in code inside adViewContainer. It starts visible, is hidden if loading
     * fails and shown on success. If setup throws after the view exists, for instance when a null
     * container makes addView fail, either catch hides it.
     */
    private void loadBanner() {
        try {
            LinearLayout container = (LinearLayout) findViewById(R.id.adViewContainer);
            this.adView = new AdView(this);
            this.adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            this.adView.setAdListener(new AdListener() {
                public void onAdFailedToLoad(int i) {
                    Category2SearchActivity.this.adView.setVisibility(View.GONE);
                }

                public void onAdLoaded() {
                    Category2SearchActivity.this.adView.setVisibility(View.VISIBLE);
                }
            });
            this.adView.setVisibility(View.VISIBLE);
            container.addView(this.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = AppUtils.getAdSize(this);
            this.adView.setAdSize(adSize);
            this.adView.loadAd(adRequest);
        } catch (NoClassDefFoundError e) {
            if (this.adView != null) {
                this.adView.setVisibility(View.GONE);
            }
        } catch (Exception e2) {
            if (this.adView != null) {
                this.adView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * setText("") already fires the text watcher, whose filtered refresh of the now empty query
     * shows allPhrases; this call then rebuilds the same full list unfiltered.
     */
    public void clear_click(View view) {
        this.searchInput.setText("");
        refreshList(false);
    }

    public void onBackPressed() {
        goToMain();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            goToMain();
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.category2searchform);
        this.resultList = (ListView) findViewById(R.id.lstList);
        this.searchInput = (EditText) findViewById(R.id.txtSearch);
        // Any touch on the list hides the soft keyboard; returning false lets scrolling and item
        // clicks go on normally.
        this.resultList.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    ((InputMethodManager) Category2SearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                } catch (Exception e) {
                }
                return false;
            }
        });
        AppUtils.init(this);
        this.allPhrases = AppUtils.phraseRepository.getPhrases("");
        // The box is filled before the watcher is added, so this prefill triggers no refresh; the
        // explicit refreshList(true) below builds the first list instead.
        this.searchInput.setText(getIntent().getExtras().getString("search"));
        refreshList(true);
        this.searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                Category2SearchActivity.this.refreshList(true);
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        this.resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition reads from the current adapter, so while a query is active the
                // position refers to the filtered list.
                Category2SearchActivity.this.openPhrase((PhraseItem) Category2SearchActivity.this.resultList.getItemAtPosition(position));
            }
        });
        findViewById(R.id.back).setOnClickListener(this);
        loadBanner();
    }

    public void onDestroy() {
        super.onDestroy();
        // adView stays null if loadBanner failed before creating it, which is why each lifecycle
        // hook checks it.
        if (this.adView != null) {
            this.adView.destroy();
        }
    }

    public void onPause() {
        super.onPause();
        if (this.adView != null) {
            this.adView.pause();
        }
    }

    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }
}
