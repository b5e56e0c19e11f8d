/*
 * Runs stream playback as a foreground service driven by action intents. The start action puts up
 * a media-style notification, begins a five-second now-playing poll on its own looper thread, and
 * registers callbacks on the shared ConfigSingleton. The play, pause and quit actions are passed
 * on to that singleton. Its play, stop, error and audio-cut callbacks then redraw the one
 * notification, update the media session state and send local broadcasts, and a cut hands retries
 * to a ReconnectThread. The start action sets up the callbacks and the poll thread, so it must
 * come first; one notification builder is shared by both threads, and its actions are changed only
 * in synchronized methods.
 */
package com.melnetor.mfdf29a397;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    /**
     * startForeground and every notify call use this id, so each state replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;

    /**
     * The start, play, pause and quit actions are handled in onStartCommand; alarm, history and
     * main are set on intents that open MainActivity instead.
     */
    public static final String INTENT_START = "com.melnetor.mfdf29a397.player.intent.start";
    public static final String INTENT_PLAY = "com.melnetor.mfdf29a397.player.intent.play";
    public static final String INTENT_ALARM = "com.melnetor.mfdf29a397.player.intent.alarm";
    public static final String INTENT_PAUSE = "com.melnetor.mfdf29a397.player.intent.pause";
    public static final String INTENT_QUIT = "com.melnetor.mfdf29a397.player.intent.quit";
    public static final String INTENT_HISTORY = "com.melnetor.mfdf29a397.player.intent.history";
    public static final String ACTION_MAIN = "com.melnetor.mfdf29a397.player.action.main";

    /**
     * Local broadcasts for the app's own receivers: update follows each parsed now-playing poll,
     * and the others follow playback state changes.
     */
    public static final String BROADCAST_UPDATE = "com.melnetor.mfdf29a397.player.broadcast.update";
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.mfdf29a397.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.mfdf29a397.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.mfdf29a397.player.broadcast.audio.buffering";
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    /**
     * The now-playing poll thread; setting its interrupt flag is what ends the poll loop.
     */
    private Thread thread;
    /**
     * The newest reconnect attempt after an audio cut, kept so that a stop can interrupt it.
     */
    private ReconnectThread reconnectThread;
    private ConfigSingleton configSingleton;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    /**
     * Bitmaps are looked up here by URL before any download.
     */
    private MemoryCache cache = new MemoryCache();
    private MediaSessionCompat mSession;
    /**
     * Built once in onCreate and reused as the Alarm and Song History actions of every
     * notification state.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;



    /**
     * Runs when the app's task is swiped away: playback stops, the notification is cancelled, the
     * poll thread is told to stop and the receivers are dropped, and any unregister failure is
     * only printed so the remaining steps still run. The singleton is reset and the process is
     * killed last, so the next start begins in a new process with a new singleton.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        thread.interrupt();
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }


        stopForeground(true);
        stopSelf();

        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    /**
     * Prepares everything the action handlers rely on: the receivers for connectivity and
     * phone-state changes, the pending intents, the notification channel, the media session, and a
     * builder that shows Stopped with an empty title.
     */
    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));


        configSingleton = ConfigSingleton.getInstance();


        // Tapping the notification opens MainActivity in a fresh task.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The alarm and history intents share request code 0 and the same activity, but their
        // different actions keep them as separate PendingIntents.
        Intent alarmIntent = new Intent(this, MainActivity.class);
        alarmIntent.setAction(INTENT_ALARM);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.alarmIntent = PendingIntent.getActivity(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent historyIntent = new Intent(this, MainActivity.class);
        historyIntent.setAction(INTENT_HISTORY);
        historyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        this.historyIntent = PendingIntent.getActivity(this, 0, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        configSingleton.getIsMusicPlaying();

        // Creates an Android Notification Channel for devices running Android 8.0+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance posts this channel's notifications without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            // This id must match the channel id passed to the builder below.
            NotificationChannel mChannel = new NotificationChannel(
                    "media_playback_channel", "Playback Notification", importance);

            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The session token links the media-style notification to this session, whose playback
        // state the callbacks update.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        // Compact view shows actions 0 to 2, which the state methods always add in the order
        // Alarm, Play or Pause, Song History; the cancel button sends the quit intent.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setCancelButtonIntent(quitPendingIntent)
                .setShowCancelButton(true)
                .setShowActionsInCompactView(0,1,2)
                .setMediaSession(mSession.getSessionToken())
                )
                .setContentInfo("Stopped")
                .setShowWhen(false);


        super.onCreate();
    }




    /**
     * Stopped state. Every call clears the shared builder's actions and re-adds all three in a
     * fixed order, so repeated calls never pile up buttons and the middle one is Play.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {

        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);

        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }


    /**
     * Shows the same buttons as the stopped state while a play is pending, until the play callback
     * swaps in Pause; the info text is bolded through HTML.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {

        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);

        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Playing state: the middle button sends the pause intent and the info reads Now Playing.
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        // Get Pause Notification
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);

        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pausePendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Sets only the title, text and large icon, keeping the actions of whichever state was built
     * last; its one caller, updateNowPlaying, holds the service lock.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String subtitle, Bitmap bitmap) {
        return builder.setContentTitle(title)
                .setContentText(subtitle)
                .setLargeIcon(bitmap);

    }

    /**
     * Called from the poll thread; being synchronized with the state methods keeps it from
     * building while another thread is clearing the actions.
     */
    private synchronized void updateNowPlaying(String title, String subtitle, Bitmap bitmap) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, subtitle, bitmap).build());
    }

    /**
     * Intents without an action, including the null intent of a sticky restart, do nothing. Every
     * action first hands the singleton this context and is then matched against the four known
     * actions.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if(intent != null && intent.getAction() != null) {
            configSingleton.setParentContext(getBaseContext());
            if (intent.getAction().equals(INTENT_START)) {
                // Going foreground with the stopped notification keeps the service running before
                // anything plays.
                Notification notification = getPlayNotification().build();
                startForeground(NOTIFICATION_ID, notification);

                startUpdaterThread();

                bindAudioEvents();
            }

            if (intent.getAction().equals(INTENT_PLAY)) {
                // Play reports buffering first. The playing state and the Pause button come later
                // from the play callback; if the error callback fires instead, the Play button
                // stays.
                PlaybackState.Builder sessionState = new PlaybackState.Builder();

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(sessionState
                        .setState(PlaybackState.STATE_BUFFERING, 0, 0)
                        .build()));
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
                configSingleton.startMedia();
            }

            // Pause only stops the media; the stop callback then redraws the notification and
            // broadcasts the stop.
            if (intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }

            // Quit removes the notification along with the foreground state and ends the service,
            // which leads to onDestroy.
            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                stopForeground(true);
                stopSelf();
            }
        }

        // Sticky: if the system kills the service it may restart it with a null intent, which the
        // check above ignores.
        return START_STICKY;
    }



    /**
     * Registers the callbacks through which the singleton's playback changes reach the
     * notification, the media session and the app's receivers. The stop and play callbacks share
     * one PlaybackState builder and set only the state, with position and speed at zero.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder sessionState = new PlaybackState.Builder();
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {

                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // Dropping foreground while keeping the notification leaves the Play button
                // visible, and the system may now kill the service like an ordinary one.
                stopForeground(false);
                // A stop also ends the retries after a cut, which would start the stream again.
                if (reconnectThread != null) {
                    reconnectThread.interrupt();
                }
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(sessionState.
                        setState(PlaybackState.STATE_STOPPED, 0,0)
                        .build()));

            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(sessionState
                        .setState(PlaybackState.STATE_PLAYING,0,0)
                        .build()));
            }
        });

        // A failed connect returns to the stopped notification, but unlike a stop it sends no
        // broadcast and leaves the session state as it was.
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build()); // we didnt connect...
                stopForeground(false);
            }
        });

        // An audio cut is shown as buffering and recovery is handed to a new ReconnectThread; the
        // field keeps only the newest one, which is the one a stop interrupts.
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                // START RECONNECTER THING
                reconnectThread = new ReconnectThread(configSingleton);
                reconnectThread.start();
            }
        });

    }


    /**
     * The poll runs on its own thread with a Looper, so its requests and image downloads stay off
     * the main thread. The first tick comes five seconds after start, and each tick schedules the
     * next.
     */
    private void startUpdaterThread() {
        // STARTING THREAD ON BACKGROUND
        thread = new Thread() {
            @Override
            public void run() {

                // Looper.prepare must come before the Handler, which binds to this thread's
                // looper; Looper.loop then blocks and runs the ticks until quit is called.
                Looper.prepare();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy interrupts the thread: the poll ends without posting, and so
                        // does the looper.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }

                        // While stopped nothing is fetched, and the notification is set to blank
                        // text with the station logo.
                        if(configSingleton.isPlaying) {
                            JSONObject nowPlayingObject = APIManager.getDataFromServer("NowPlaying");
                            if (nowPlayingObject != null) {
                                try {
                                    JSONObject currentTrack = nowPlayingObject.getJSONObject("current_track");
                                    String title;
                                    String musicArtist;
                                    // The title splits at the first " - ": "Artist - Song" gives
                                    // artist Artist and title Song, and "A - B - C" gives artist A
                                    // and title "B - C". A title without the separator keeps an
                                    // empty artist.
                                    if(!currentTrack.getString("title").contains(" - ")) {
                                        title = currentTrack.getString("title");
                                        musicArtist = "";
                                    } else {
                                        String[] streamTitleSplit = currentTrack.getString("title").split(" - ", 2);
                                        title = streamTitleSplit[1];
                                        musicArtist = streamTitleSplit[0];
                                    }


                                    // Track artwork is used only when the stream is live and the
                                    // artwork setting is present and not "none"; every other case
                                    // shows the station logo.
                                    if(configSingleton.getLive() && configSingleton.getArtwork() != null) {
                                        if (!configSingleton.getArtwork().equals("none")) {
                                            updateNowPlaying(title, musicArtist, getBitmapFromURL(currentTrack.getString("artwork_url_large")));
                                        } else {
                                            updateNowPlaying(title, musicArtist, getBitmapFromURL(configSingleton.getLogoImage()));
                                        }
                                    } else {
                                        updateNowPlaying(title, musicArtist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    // Sent only after a parsed update; a null response or a JSON
                                    // error skips it.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // Once the thread is interrupted, the poll stops rescheduling itself and the
                        // looper quits.
                        if (!thread.isInterrupted()) {
                            handler.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }

                    }
                }, 5000);
                Looper.loop();

            }
        };
        thread.start();
    }




    /**
     * Returns the cached bitmap for the URL, or else downloads it, decodes it and caches the
     * result. Any IOException, including a malformed URL, is printed and gives null, which is then
     * passed on as the notification's large icon.
     */
    private Bitmap getBitmapFromURL(String url) {
        try {

            Bitmap bitmap = cache.get(url);
            if (bitmap != null) {
                return bitmap;
            }
            // The connection blocks the calling thread, which in this class is always the poll
            // thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            cache.put(url, bitmap);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // Quit's stopSelf ends here. The poll thread stops at its next tick, and the receivers
        // and the media session are released. A service that Quit started anew has no thread.
        if (thread != null) {
            thread.interrupt();
        }
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
        mSession.release();
        super.onDestroy();
    }

    /**
     * The service is only started through intents; returning null means it cannot be bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }




}
