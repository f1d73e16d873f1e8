/*
 * Starts the Mobile Ads SDK with the app's id, then passes the application to AppUtils.init.
 */
package com.norvotia.dailyphrases;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

public class App extends Application{
    public App(){}
    @Override
    public void onCreate(){
        super.onCreate();
        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
        AppUtils.init(this);

    }
}
