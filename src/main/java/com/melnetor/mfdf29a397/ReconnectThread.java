/*
 * Retries a cut stream on its own looper thread, asking the singleton to reconnect every five
 * seconds. It stops once the player plays or the thread is interrupted, and if the stream is still
 * silent after five retries, the next tick stops playback for good.
 */
package com.melnetor.mfdf29a397;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {

    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {
        Looper.prepare();
        // A one-element array so the posted runnable can change the count; ticks at 5, 10 and on
        // to 25 seconds make the five retries.
        final int[] timesTried = {0};
        final Handler h = new Handler();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }

                if(!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }

                if(!isInterrupted()  && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    h.postDelayed(this, 5000);
                } else {
                    // With the retries over, the looper quits and the thread ends.
                    Looper.myLooper().quit();
                }

            }
        }, 5000);
        Looper.loop();
    }

}
