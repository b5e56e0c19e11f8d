/*
 * Keeps one shared instance holding the station settings read from resources, the single
 * MediaPlayer for the stream and the sleep CountDownTimer. startMedia releases any earlier player
 * and prepares a new one asynchronously: preparation starts playback, sets isPlaying and calls the
 * play listener, while an error goes through connectionError, which releases the player and calls
 * the error listener. stopMedia and forceStop both release the player, but only stopMedia tells
 * the stop listener, and the sleep timer ends through stopMedia. setParentContext must run before
 * startMedia, because the stream URL is only set there.
 */
package com.melnetor.mfdf29a397;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

/**
 * The station settings, the stream player and the sleep timer, shared by the service and the
 * screens. The settings are read from resources once a context is set.
 */
public class ConfigSingleton {

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    /**
     * Built lazily by getInstance; after resetInstance the next getInstance makes a new one whose
     * settings, player, timer and listeners all start empty.
     */
    private static ConfigSingleton instance;

    /** True from the stream's start until playback is stopped. Read by the service's poll. */
    public volatile boolean isPlaying;

    /**
     * Package-private, so classes in this package, tests included, read and overwrite them
     * directly; each setParentContext call overwrites all five.
     */
    String streamUrl;
    String apiUrl;
    String logoImage;
    String artwork;
    boolean live;

    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * The SystemClock.elapsedRealtime value at which the sleep timer ends, kept so a screen opened
     * later can work out what remains.
     */
    private long countDownEnd;
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        Resources res = context.getResources();
        streamUrl = res.getString(R.string.stream_url);
        apiUrl = res.getString(R.string.api_url);
        logoImage = res.getString(R.string.logo_url);
        artwork = res.getString(R.string.artwork);
        live = res.getBoolean(R.bool.live);
    }

    /** Opens the stream; it plays once prepared, and a stream that can't be opened is an error. */
    public synchronized void startMedia() {
        // Only one player may exist: the old one is released here without any listener call, so a
        // restart does not look like a stop.
        forceStop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                isPlaying = true;
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                connectionError();
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onAudioCutListener != null) {
                    onAudioCutListener.onCompletion();
                }
            }
        });
        try {
            // A data source that throws takes the same error path as a failure reported later
            // during preparation.
            mediaPlayer.setDataSource(streamUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            connectionError();
        }
    }

    private void connectionError() {
        forceStop();
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    public void reconnectMedia() {
        startMedia();
    }

    public void stopMedia() {
        forceStop();
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /** Releases the player, whether it plays or still prepares, without telling the listeners. */
    public synchronized void forceStop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
    }

    /**
     * Asks the player itself, so it is false while the player still prepares and after the stream
     * completes, whereas isPlaying stays true after completion until a stop.
     */
    public synchronized boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    public boolean getLive() {
        return live;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getLogoImage() {
        return logoImage;
    }

    /** Stops playback when the time runs out; the timer outlasts the screen that set it. */
    public void setCountDownTimer(long millis, Context context) {
        cancelCountDownTimer();
        // For a 90-minute timer, millis is 5,400,000 and the end lies that far past the current
        // elapsed-realtime clock.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before stopMedia, so a listener or a screen calling getCountDownTimer
                // already sees no timer.
                countDownTimer = null;
                stopMedia();
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    /**
     * Can be negative once the end has passed; 61 s into a 90-minute timer it gives 5,339,000.
     */
    public long getCountDownRemains() {
        return countDownEnd - SystemClock.elapsedRealtime();
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }
}
