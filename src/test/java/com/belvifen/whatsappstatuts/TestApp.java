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
        // Robolectric's native graphics set up their JNI constants on first use; done from a
        // worker thread (an image decoded in the background) that aborts the test JVM.
        android.graphics.Bitmap warm = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
        warm.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }
}
