/*
 * Home screen. onCreate first prepares storage: it makes sure an audio folder exists under the
 * app's external files directory and copies the bundled database from assets into internal storage
 * when it is absent. It then sets fonts, binds five tappable areas to onClick, asks for storage
 * write permission if it is not granted and reports the launch to RateAppHelper. onClick sends the
 * user to topics, search, favourites, the store or the privacy page. The in-app screens open in a
 * cleared task, and the typed text is passed on to search.
 */
package com.norvotia.dailyphrases;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity implements android.view.View.OnClickListener {
    private AdView adView;
    private TextView searchText;

    /**
     * try-with-resources closes both streams whether or not the copy fails; an IOException still
     * reaches the caller.
     */
    private void copyDatabase(Context context, String assetPath, String destinationPath) throws IOException {
        try (InputStream input = context.getAssets().open(assetPath); OutputStream output = new FileOutputStream(destinationPath)) {
            copyStream(input, output);
            output.flush();
        }
    }

    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies in 5120-byte chunks until read reports no more data. A 12000-byte asset takes
        // writes of 5120, 5120 and 1760 bytes, then read returns -1 and the loop ends.
        byte[] buffer = new byte[5120];
        while (true) {
            int read = inputStream.read(buffer);
            if (read > 0) {
                outputStream.write(buffer, 0, read);
            } else {
                return;
            }
        }
    }

    private void requestStoragePermission() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!AppUtils.hasPermissions(this, permissions)) {
            // The answer arrives later through the activity's permission result callback, tagged
            // with AppUtils.storageRequestCode.
            ActivityCompat.requestPermissions(this, permissions, AppUtils.storageRequestCode);
        }
    }

    private void openMarketApps() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:Sample Developer"));
        startActivity(intent);
    }

    private void openSearch() {
        Intent intent = new Intent(this, Category2SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The text typed here becomes the "search" extra, which Category2SearchActivity uses to
        // fill its box and filter its first list.
        intent.putExtra("search", this.searchText.getText().toString());
        startActivity(intent);
    }

    public void onClick(View view) {
        Intent intent;
        // Cases that delegate to a helper return at once; the others build an intent and fall
        // through to the single startActivity below.
        switch (view.getId()) {
            case R.id.relFavorite:
                intent = new Intent(this, Category2Activity.class);
                intent.putExtra("favorite", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case R.id.relMoreApps:
                openMarketApps();
                return;
            case R.id.relPrivacy:
                // The privacy page opens in an external viewer without task flags, so this screen
                // stays behind it.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.privacy-host.example/privacy.html"));
                break;
            case R.id.searcharea:
                openSearch();
                return;
            case R.id.topicsButton:
                intent = new Intent(this, TopicsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // getExternalFilesDir(null) is app-specific external storage; mkdirs also creates any
        // missing parent folders.
        File file = new File(getExternalFilesDir(null).getPath() + "/" + AppUtils.audioDirectory);
        if (!file.exists()) {
            file.mkdirs();
        }
        Context applicationContext = getApplicationContext();
        // The database is copied only when the file is absent, so an existing copy is kept across
        // launches and never replaced by the asset. An IOException is logged and removes a partial
        // copy, so that the next launch copies again, and startup goes on.
        if (!new File(applicationContext.getFilesDir().getPath() + File.separator + "endailyphrases1.db").exists()) {
            try {
                copyDatabase(applicationContext, "database/endailyphrases1.db", applicationContext.getFilesDir().getPath() + File.separator + "endailyphrases1.db");
            } catch (IOException e) {
                e.printStackTrace();
                new File(applicationContext.getFilesDir(), "endailyphrases1.db").delete();
            }
        }
        // Touching anywhere on the form hides the keyboard; returning false leaves the touch to
        // normal handling.
        findViewById(R.id.relForm).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    ((InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                } catch (Exception e) {
                }
                return false;
            }
        });
        ((TextView) findViewById(R.id.title)).setTypeface(FontUtils.loadTypeface("fonts/Poppins-Regular.ttf", this));
        ((TextView) findViewById(R.id.title2)).setTypeface(FontUtils.loadTypeface("fonts/Poppins-Regular.ttf", this));
        this.searchText = (EditText) findViewById(R.id.searchText);
        this.searchText.setTypeface(FontUtils.loadTypeface("fonts/Poppins-Regular.ttf", this));
        findViewById(R.id.topicsButton).setOnClickListener(this);
        findViewById(R.id.searcharea).setOnClickListener(this);
        findViewById(R.id.relFavorite).setOnClickListener(this);
        findViewById(R.id.relMoreApps).setOnClickListener(this);
        findViewById(R.id.relPrivacy).setOnClickListener(this);
        if (!AppUtils.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            requestStoragePermission();
        }
        RateAppHelper.recordLaunch(this);
    }

    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
        super.onDestroy();
    }

    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }
}
