/*
 * Lists topics from the phrase repository and opens Category2Activity for the tapped one, named by
 * its cat1Name. A tap records the lesson in selectedTopic, which the interstitial's close listener
 * also reads, so it must be set before the ad is shown. If an interstitial is ready it is shown,
 * and openCategory runs when it closes; otherwise the category opens directly. A banner built at
 * the end of onCreate follows the activity's pause, resume and destroy, and back goes to
 * MainActivity in a cleared task.
 */
package com.norvotia.dailyphrases;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvotia.dailyphrases.model.Lesson;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class TopicsActivity extends AppCompatActivity implements android.view.View.OnClickListener {
    private AdView adView;
    private InterstitialAd interstitialAd;
    private Lesson selectedTopic;
    private ArrayList<Lesson> topics;
    private ListView topicList;

    /**
     * Reads rows from the list it was given and shows only each lesson's cat1Name.
     */
    private class TopicAdapter extends ArrayAdapter<Lesson> {
        private ArrayList<Lesson> items;

        public TopicAdapter(Context context, int resource, ArrayList<Lesson> items) {
            super(context, resource, items);
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when available; otherwise topicrow is inflated with no
            // parent, and the ListView attaches it.
            View row = convertView == null ? ((LayoutInflater) TopicsActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.topicrow, null) : convertView;
            Lesson lesson = this.items.get(position);
            if (lesson != null) {
                TextView textView = (TextView) row.findViewById(R.id.toptext);
                textView.setTextColor(Color.BLACK);
                textView.setTypeface(FontUtils.loadTypeface("fonts/Poppins-Regular.ttf", TopicsActivity.this));
                textView.setText(lesson.cat1Name);
            }
            return row;
        }
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Requested once per onCreate. Any error is swallowed and leaves interstitialAd null or never
     * loaded; in both cases a tap opens the category directly.
     */
    private void loadInterstitial() {
        try {
            this.interstitialAd = new InterstitialAd(this);
            this.interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            AdRequest.Builder builder = new AdRequest.Builder();
            this.interstitialAd.setAdListener(new AdListener() {
                // Closing the ad is what moves on to the category, using selectedTopic from the
                // last tap.
                public void onAdClosed() {
                    TopicsActivity.this.openCategory();
                }

                public void onAdLoaded() {
                }
            });
            this.interstitialAd.loadAd(builder.build());
        } catch (NoClassDefFoundError e) {
        } catch (Exception e2) {
        }
    }

    /**
     * Same banner setup as the search screen: visible at first, hidden on load failure, shown on
     * success, and hidden if setup throws after the view exists.
     */
    private void loadBanner() {
        try {
            LinearLayout container = (LinearLayout) findViewById(R.id.adViewContainer);
            this.adView = new AdView(this);
            this.adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            this.adView.setAdListener(new AdListener() {
                public void onAdFailedToLoad(int i) {
                    TopicsActivity.this.adView.setVisibility(View.GONE);
                }

                public void onAdLoaded() {
                    TopicsActivity.this.adView.setVisibility(View.VISIBLE);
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
     * An exception here is swallowed, and the list is left without an adapter and so shows
     * nothing.
     */
    private void showTopics() {
        try {
            this.topicList.setAdapter(new TopicAdapter(this, R.layout.topicrow, this.topics));
        } catch (Exception e) {
        }
    }

    private void openCategory() {
        Intent intent = new Intent(this, Category2Activity.class);
        intent.putExtra("Cat1Name", this.selectedTopic.cat1Name);
        intent.putExtra("favorite", false);
        // Clearing the task removes this screen, so back from the category does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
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
        setContentView(R.layout.activity_category);
        ((TextView) findViewById(R.id.titletext)).setTypeface(FontUtils.loadTypeface("fonts/Poppins-Medium.ttf", this));
        this.topicList = (ListView) findViewById(R.id.lstList);
        findViewById(R.id.back).setOnClickListener(this);
        // init must run before the repository supplies topics.
        AppUtils.init(this);
        this.topics = AppUtils.phraseRepository.getTopics();
        showTopics();
        this.topicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TopicsActivity.this.selectedTopic = (Lesson) TopicsActivity.this.topicList.getItemAtPosition(position);
                // Show the interstitial when ready; the category then opens once it closes. It is
                // null when creating it failed.
                if (TopicsActivity.this.interstitialAd != null && TopicsActivity.this.interstitialAd.isLoaded()) {
                    TopicsActivity.this.interstitialAd.show();
                } else {
                    TopicsActivity.this.openCategory();
                }
            }
        });
        // Both ads are requested only after the list is live, so taps made before the interstitial
        // finishes loading skip the ad.
        loadBanner();
        loadInterstitial();
    }

    public void onDestroy() {
        super.onDestroy();
        // adView is null when loadBanner failed before creating it, so each lifecycle hook checks
        // it.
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
