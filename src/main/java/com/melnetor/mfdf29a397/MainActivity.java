/*
 * Builds the main screen: loads the shared settings, starts PlayerService with INTENT_START unless
 * the stream already plays, and wires the button to send INTENT_PLAY or INTENT_PAUSE. The service
 * answers through local broadcasts, which the receiver turns into the button's label, and that
 * label in turn decides the next command. The intent's action picks the fragment shown below the
 * button.
 */
package com.melnetor.mfdf29a397;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The main screen: a play/pause button above the sleep timer (notification's Alarm) or the song
 * history (launcher and notification's Song History). It starts the player service.
 */
public class MainActivity extends AppCompatActivity {

    Button playButton;

    /**
     * Any action other than play or stop, which the filter limits to buffering, shows
     * "Buffering...".
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playButton.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                playButton.setText("Play");
            } else {
                playButton.setText("Buffering...");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Loaded before the isMusicPlaying check and before any fragment reads the settings.
        config.setParentContext(getApplicationContext());
        // A second INTENT_START would put the "Stopped" notification over a playing stream.
        if (!config.getIsMusicPlaying()) {
            startPlayerService(PlayerService.INTENT_START);
        }
        // The phone-state permission is needed to receive the ringing and off-hook broadcasts that
        // stop playback.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);

        playButton = findViewById(R.id.playButton);
        playButton.setText(config.getIsMusicPlaying() ? "Pause" : "Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label decides the command, so it must read exactly "Play" when stopped;
                // "Buffering..." and "Pause" both send INTENT_PAUSE.
                startPlayerService("Play".contentEquals(playButton.getText()) ? PlayerService.INTENT_PLAY : PlayerService.INTENT_PAUSE);
            }
        });
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Registered for the activity's whole life and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        // Only INTENT_ALARM opens the sleep timer; the launcher's MAIN intent and any other action
        // open the history.
        Fragment fragment = PlayerService.INTENT_ALARM.equals(getIntent().getAction())
                ? new SleepFragment() : new SongHistoryContentFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void startPlayerService(String action) {
        startService(new Intent(this, PlayerService.class).setAction(action));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }
}
