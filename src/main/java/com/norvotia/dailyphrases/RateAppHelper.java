/*
 * Counts app launches in the private "apprater" preferences and, from the fifth launch on, shows a
 * three-button rating dialog each time recordLaunch runs. recordLaunch passes its own preferences
 * editor to showRateDialog, so the launch count and the later "dontshowagain" flag are written
 * through the same editor. Once that flag is stored, recordLaunch returns at once and neither
 * counts nor shows the dialog. Choosing to rate or declining sets the flag.
 */
package com.norvotia.dailyphrases;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RateAppHelper {

    public static void recordLaunch(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Returning before edit() means later launches create no editor and commit nothing.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }
        SharedPreferences.Editor prefEditor = prefs.edit();

        // A missing count reads as 0, so the first launch stores 1 and the fifth stores 5. The
        // count keeps growing, so every later launch also reaches the dialog.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        prefEditor.putLong("launch_count", launch_count);

        if (launch_count >= 5) {
            showRateDialog(context, prefEditor);
        }

        // show() does not wait for a tap, so this commit saves the new count right away. The
        // button handlers commit again later through the same editor.
        prefEditor.commit();
    }

    /**
     * prefEditor may be null, and then the rate and decline buttons simply skip storing the flag.
     * The dialog content height is forced to 260 dp, converted to pixels by AppUtils.dpToPx.
     */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor prefEditor) {

        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_rate);

        RelativeLayout relativeLayout = (RelativeLayout) dialog.findViewById(R.id.relDialog);
        ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
        layoutParams.height = AppUtils.dpToPx(context, 260);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setTypeface(FontUtils.loadTypeface("fonts/Poppins-Regular.ttf", context));
        Button rate = (Button) dialog.findViewById(R.id.btnRate);
        rate.setTypeface(FontUtils.loadTypeface("fonts/Poppins-Medium.ttf", context));
        rate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (prefEditor != null) {
                    prefEditor.putBoolean("dontshowagain", true);
                    prefEditor.commit();
                }
                String url = "market://details?id=com.norvotia.dailyphrases";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        Button remindLater = (Button) dialog.findViewById(R.id.btnLater);
        remindLater.setTypeface(FontUtils.loadTypeface("fonts/Poppins-Medium.ttf", context));
        // Nothing is stored here, so the next recordLaunch shows the dialog again.
        remindLater.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button noRate = (Button) dialog.findViewById(R.id.btnNo);
        noRate.setTypeface(FontUtils.loadTypeface("fonts/Poppins-Medium.ttf", context));
        noRate.setText("No, thanks");
        noRate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (prefEditor != null) {
                    prefEditor.putBoolean("dontshowagain", true);
                    prefEditor.commit();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
