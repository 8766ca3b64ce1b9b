package com.belvifen.whatsappstatuts;

import android.app.Application;

/**
 * The application of every test and of the start command: the app's backend is the stand-in on
 * this machine (stubs/backend), never the address ServerConfig defaults to.
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ServerConfig.saveIp(this, "127.0.0.1");
    }
}
