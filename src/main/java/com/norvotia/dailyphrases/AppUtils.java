package com.norvotia.dailyphrases;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppUtils {
    /** Folder of the audio zips and clips, under the app's external files dir. */
    public static final String audioDirectory = "audio";
    /**
     * A lesson's zip is fetched from this base plus its name, such as "12.zip". The audio server is
     * not known, so the host is a placeholder.
     */
    public static final String audioUrl = "http://www.audio-host.example/audio/";
    public static final int storageRequestCode = 1;
    public static boolean permissionGranted = false;
    public static PhraseRepository phraseRepository;

    public static void init(Context context) {
        phraseRepository = new PhraseRepository(context.getApplicationContext());
    }

    public static void initAds(Context context) {
        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** True only when every permission is granted. */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** The last segment of a path or URI: "http://host/audio/12.zip" gives "12.zip". */
    public static String extractFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static AdSize getAdSize(Context context) {
        return AdSize.BANNER;
    }

    /**
     * Unpacks the zip's entries into the folder, both relative to the external files dir. False
     * when the zip can't be read or an entry can't be written.
     */
    public static boolean moveFile(Context context, String zipPath, String folder) {
        File root = context.getExternalFilesDir(null);
        try (ZipFile zipFile = new ZipFile(new File(root, zipPath))) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                File file = new File(new File(root, folder), entry.getName());
                file.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[5120];
                    for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
