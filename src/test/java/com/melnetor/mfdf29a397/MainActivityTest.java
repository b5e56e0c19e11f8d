/*
 * Drives MainActivity under Robolectric over a prepared song log; started services are only
 * recorded, so each test hands the intent to PlayerService itself, and the shared config is reset
 * first. The tests cover the first notification, the play button following the player's
 * broadcasts, the notification actions opening each screen, the sleep timer outliving its screen,
 * the history list and its refresh, the receivers that stop playback, and removal of the task.
 */
package com.melnetor.mfdf29a397;

import static com.melnetor.mfdf29a397.PlayerService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        ConfigSingleton.resetInstance();
        // With these three lines logged, the assertions expect two history rows, newest first and
        // without the log's last line.
        Station.log("The Harbour Lights - Night Ferry|cover1.png", "Station Jingle", "Marta Vale - Slow Tide|cover2.png");
    }

    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity launch() {
        // Launched as the home-screen launcher does, which opens the history screen.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The service, started as the launched activity starts it. */
    private static PlayerService startedService() {
        // Takes the intent off the recorded queue, so a later getNextStartedService sees only
        // newer ones.
        return Station.service(shadowOf(Station.app()).getNextStartedService());
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void launcherStartsTheServiceWithStoppedNotification() {
        launch();
        // peek leaves the intent queued for startedService to take.
        Intent started = shadowOf(Station.app()).peekNextStartedService();
        assertEquals(INTENT_START, started.getAction());
        startedService();
        Notification notification = Station.notification();
        assertEquals("Stopped", shadowOf(notification).getContentInfo().toString());
        assertEquals(asList("Alarm", "Play", "Song History"), Station.actions(notification));
    }

    /** Taps the main button and hands the service the command it sent. */
    private static void tap(MainActivity activity, PlayerService service, String expected) {
        // The click only records a started-service intent; onStartCommand then runs it, and its
        // broadcasts reach the activity's receiver before the label is checked.
        activity.playButton.performClick();
        Intent sent = shadowOf(Station.app()).getNextStartedService();
        assertEquals(expected, sent.getAction());
        service.onStartCommand(sent, 0, 2);
        Station.settle();
    }

    @Test
    public void mainButtonPlaysAndPausesAndFollowsThePlayer() {
        MainActivity activity = launch();
        PlayerService service = startedService();
        Station.stream(Station.HOUR);
        tap(activity, service, INTENT_PLAY);
        // The player is still preparing; the label changes to Pause only once a second of the
        // app's clock has passed.
        assertEquals("Buffering...", activity.playButton.getText().toString());
        Station.tick(1000);
        assertEquals("Pause", activity.playButton.getText().toString());
        tap(activity, service, INTENT_PAUSE);
        assertEquals("Play", activity.playButton.getText().toString());
    }

    @Test
    public void notificationActionsOpenSleepTimerAndSongHistory() {
        launch();
        startedService();
        Notification notification = Station.notification();
        // Action 0 is Alarm and action 2 is Song History, with Play or Pause between them.
        Intent alarm = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertTrue(screen(launch(alarm)) instanceof SleepFragment);
        Intent history = shadowOf(notification.actions[2].actionIntent).getSavedIntent();
        assertTrue(screen(launch(history)) instanceof SongHistoryContentFragment);
    }

    @Test
    public void sleepScreenCountsDownResumesAndStops() {
        Intent alarm = new Intent(Station.app(), MainActivity.class).setAction(INTENT_ALARM);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, alarm).setup();
        SleepFragment sleep = (SleepFragment) screen(first.get());
        sleep.hours.setValue(1);
        sleep.minutes.setValue(30);
        // One hour thirty minutes, so a second later the label reads 01:29:59 and the pickers are
        // hidden.
        sleep.timerBtn.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        Station.tick(1000);
        assertEquals("01:29:59", sleep.sleepTimer.getText().toString());
        assertEquals(View.INVISIBLE, sleep.hours.getVisibility());

        // 61 s in, the first screen goes away; the reopened one reads the timer from the config
        // and so shows about 01:28:59, with the last digit left open for clock rounding.
        Station.tick(60000);
        first.pause().stop().destroy();
        String left = sleep.sleepTimer.getText().toString();
        SleepFragment reopened = (SleepFragment) screen(launch(alarm));
        assertTrue(reopened.sleepTimer.getText().toString().startsWith("01:28:5"));
        assertEquals("Stop", reopened.timerBtn.getText().toString());
        // The same button now stops: it cancels the shared timer and shows the pickers again.
        reopened.timerBtn.performClick();
        assertEquals(View.VISIBLE, reopened.hours.getVisibility());
        assertEquals("Start", reopened.timerBtn.getText().toString());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        Station.tick(2000);
        // The destroyed screen's label no longer changes once the timer is cancelled.
        assertEquals(left, sleep.sleepTimer.getText().toString());
    }

    @Test
    public void historyScreenListsTitlesAndArtists() throws Exception {
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.lvMain);
        Station.await(() -> list.getAdapter().getCount() == 2);
        assertRow(list, 0, "Station Jingle", "");
        assertRow(list, 1, "Night Ferry", "The Harbour Lights");

        // A second refresh while the list shows changes its rows on the UI thread only.
        Station.log("The Harbour Lights - Night Ferry|cover1.png", "Station Jingle", "Marta Vale - Slow Tide|cover2.png", "Station Jingle");
        screen(activity).onResume();
        // Waits until no thread of a class nested in SongHistoryContentFragment is alive, so the
        // fetch has finished, yet the list keeps two rows until the main looper runs the update.
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getClass().getEnclosingClass() == SongHistoryContentFragment.class)) {
            Thread.sleep(10);
        }
        assertEquals(2, list.getAdapter().getCount());
        // Four lines logged give three rows, with Slow Tide now at the top.
        Station.await(() -> list.getAdapter().getCount() == 3);
        assertRow(list, 0, "Slow Tide", "Marta Vale");
    }

    private static void assertRow(ListView list, int position, String title, String artist) {
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(title, ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
        assertEquals(artist, ((TextView) row.findViewById(R.id.songArtist)).getText().toString());
    }

    @Test
    public void ringingCallOrLostConnectivityStopsPlayback() {
        launch();
        PlayerService service = startedService();
        ConfigSingleton config = ConfigSingleton.getInstance();
        Station.stream(Station.HOUR);
        Station.command(service, INTENT_PLAY);
        Station.tick(1000);
        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The same Intent is reused and putExtra replaces the state, so idle leaves playback on
        // while ringing stops it and the notification shows Stopped.
        Station.app().sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        Station.settle();
        assertTrue(config.getMediaPlayerPlaying());
        Station.app().sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        Station.settle();
        assertFalse(config.getMediaPlayerPlaying());
        assertEquals("Stopped", shadowOf(Station.notification()).getContentInfo().toString());

        Station.command(service, INTENT_PLAY);
        Station.tick(1000);
        Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A connectivity change that still leaves a network keeps playing; only
        // EXTRA_NO_CONNECTIVITY set to true stops it.
        Station.app().sendBroadcast(network.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        Station.settle();
        assertTrue(config.getMediaPlayerPlaying());
        Station.app().sendBroadcast(network.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Station.settle();
        assertFalse(config.getMediaPlayerPlaying());
    }

    @Test
    public void removedTaskCancelsTheNotificationAndResetsTheConfig() {
        launch();
        PlayerService service = startedService();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Removing the task cancels the notification and replaces the shared instance.
        service.onTaskRemoved(new Intent());
        assertNull(Station.notification());
        assertNotSame(config, ConfigSingleton.getInstance());
    }
}
