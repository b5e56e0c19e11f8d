/*
 * Exercises PlayerService directly under Robolectric: each command goes through onStartCommand,
 * the app's clock is advanced by hand, and the notification's info, actions and large icon, the
 * local broadcasts sent and the count of MediaPlayers created show what the service did. The tests
 * cover playing, pausing, quitting, the 5-second now-playing poll, reconnecting after a cut
 * stream, the five-try limit, connection errors, the sleep timer and APIManager's null answers.
 */
package com.melnetor.mfdf29a397;

import static com.melnetor.mfdf29a397.PlayerService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private PlayerService service;
    private List<String> sent;
    private final List<Object> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ConfigSingleton.resetInstance();
        Station.log("The Harbour Lights - Night Ferry|cover1.png", "Marta Vale - Slow Tide|cover2.png");
        // Counts every MediaPlayer created; each reconnect attempt adds one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        service = Station.service();
        sent = Station.broadcasts();
    }

    /**
     * The stream length given decides when playback is cut, and null makes the stream fail to
     * open; one second of clock lets preparation finish.
     */
    private void play(Long streamMillis) {
        Station.stream(streamMillis);
        Station.command(service, INTENT_PLAY);
        Station.tick(1000);
    }

    private static void assertShows(String info, String playOrPause) {
        Notification notification = Station.notification();
        assertEquals(info, shadowOf(notification).getContentInfo().toString());
        assertEquals(asList("Alarm", playOrPause, "Song History"), Station.actions(notification));
    }

    @Test
    public void playBuffersThenShowsNowPlayingWithPause() {
        Station.stream(Station.HOUR);
        Station.command(service, INTENT_PLAY);
        // Until the player is prepared, the notification offers Play and only the buffering
        // broadcast has gone out.
        assertShows("Buffering...", "Play");
        assertEquals(asList(BROADCAST_AUDIO_BUFFERING), sent);
        Station.tick(1000);
        assertShows("Now Playing", "Pause");
        assertEquals(asList(BROADCAST_AUDIO_BUFFERING, BROADCAST_AUDIO_PLAY), sent);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void pauseShowsStoppedWithPlayAndBlanksTheNextPoll() {
        play(Station.HOUR);
        Station.command(service, INTENT_PAUSE);
        assertShows("Stopped", "Play");
        assertEquals(BROADCAST_AUDIO_STOP, sent.get(sent.size() - 1));
        // Pause also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        Station.tick(5000);
        // The next poll after pausing leaves the title empty and shows the same 40-wide icon as
        // when artwork is set to "none".
        assertEquals("", shadowOf(Station.notification()).getContentTitle().toString());
        assertEquals(40, largeIcon().getWidth());
    }

    @Test
    public void quitStopsPlaybackAndRemovesTheNotification() {
        play(Station.HOUR);
        Station.command(service, INTENT_QUIT);
        assertNull(Station.notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // The system then destroys the service: the poll posts nothing more, the receivers go.
        service.onDestroy();
        Station.tick(10000);
        assertNull(Station.notification());
        assertTrue(shadowOf(Station.app()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void pollShowsTheTrackOnAirWithArtworkOrLogo() throws Exception {
        play(Station.HOUR);
        Station.tick(5000);
        Notification notification = Station.notification();
        // The last log line is shown, split at its first " - " into artist and title, so "Slow
        // Tide - Live" keeps its second separator and a line with none has no artist.
        assertEquals("Slow Tide", shadowOf(notification).getContentTitle().toString());
        assertEquals("Marta Vale", shadowOf(notification).getContentText().toString());
        assertEquals(20, largeIcon().getWidth());
        assertTrue(sent.contains(BROADCAST_UPDATE));

        Station.log("Marta Vale - Slow Tide|cover2.png", "Station Jingle|cover1.png");
        // Written directly over the resource value; the icon then becomes the 40-wide one instead
        // of the artwork.
        ConfigSingleton.getInstance().artwork = "none";
        Station.tick(5000);
        notification = Station.notification();
        assertEquals("Station Jingle", shadowOf(notification).getContentTitle().toString());
        assertEquals("", shadowOf(notification).getContentText().toString());
        assertEquals(40, largeIcon().getWidth());

        Station.log("Station Jingle|cover1.png", "Marta Vale - Slow Tide - Live|cover2.png");
        Station.tick(5000);
        assertEquals("Slow Tide - Live", shadowOf(Station.notification()).getContentTitle().toString());
    }

    private static Bitmap largeIcon() {
        return Station.notification().getLargeIcon().getBitmap();
    }

    @Test
    public void cutStreamReconnectsAndPlaysAgain() {
        // The stream lasts two seconds; when it completes, the service broadcasts buffering and
        // opens a new player on the hour-long stream.
        play(2000L);
        Station.stream(Station.HOUR);
        Station.tick(2000);
        assertEquals(BROADCAST_AUDIO_BUFFERING, sent.get(sent.size() - 1));
        Station.tick(7000);
        assertShows("Now Playing", "Pause");
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        Station.tick(20000);
        // One reconnect is enough: twenty more seconds of playback create no third player.
        assertEquals(2, players.size());
    }

    @Test
    public void cutStreamStopsAfterFiveFailedTries() {
        play(2000L);
        // Every reconnect now fails: five attempts after the first player, then Stopped, and ten
        // more seconds add no player.
        Station.stream(null);
        Station.tick(2000);
        Station.tick(35000);
        assertEquals(1 + 5, players.size());
        assertShows("Stopped", "Play");
        assertEquals(BROADCAST_AUDIO_STOP, sent.get(sent.size() - 1));
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        Station.tick(10000);
        assertEquals(1 + 5, players.size());
    }

    @Test
    public void pauseDuringReconnectEndsTheRetries() {
        play(2000L);
        Station.stream(Station.HOUR);
        Station.tick(2000);
        // Pausing while the service waits to reconnect leaves it stopped for the next ten seconds.
        Station.command(service, INTENT_PAUSE);
        Station.tick(10000);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertShows("Stopped", "Play");
    }

    @Test
    public void connectionErrorShowsStoppedWithPlay() {
        // A stream that can't be opened ends in the Stopped notification outside the foreground,
        // without isPlaying ever becoming true.
        play(null);
        assertShows("Stopped", "Play");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ConfigSingleton.getInstance().isPlaying);
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() {
        play(Station.HOUR);
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Ten-second timer: still playing after nine seconds, stopped after eleven, and the timer
        // cleared.
        config.setCountDownTimer(10000, service);
        Station.tick(9000);
        assertTrue(config.getMediaPlayerPlaying());
        Station.tick(2000);
        assertFalse(config.getMediaPlayerPlaying());
        assertShows("Stopped", "Play");
        assertNull(config.getCountDownTimer());
    }

    @Test
    public void apiAnswersNullOnServerErrorOrBadJson() {
        // Only NowPlaying answers with JSON; the request for Missing fails and playlog.txt is not
        // JSON, so both give null.
        assertNotNull(APIManager.getDataFromServer("NowPlaying"));
        assertNull(APIManager.getDataFromServer("Missing"));
        assertNull(APIManager.getDataFromServer("playlog.txt"));
    }
}
