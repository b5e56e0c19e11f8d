package com.melnetor.mfdf29a397;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StationStub;

/** The tests' host: the station stand-in, the stream, the service's commands and the app's clock. */
final class Station {

    static final long HOUR = 3_600_000;
    static final Path DIR = Paths.get("target", "station");
    private static boolean serving;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts these lines in the play log that the stand-in serves, with the images beside it. */
    static void log(String... lines) throws IOException {
        Files.createDirectories(DIR);
        for (String image : new String[]{"logo.png", "cover1.png", "cover2.png"}) {
            Files.copy(Paths.get("stubs", image), DIR.resolve(image), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(DIR.resolve("playlog.txt"), Arrays.asList(lines));
        if (!serving) {
            StationStub.start(URI.create(app().getString(R.string.api_url)).getPort(), DIR.resolve("playlog.txt"));
            serving = true;
        }
    }

    /** The stream opens after 1 s and plays for millis; with null it can't be opened. */
    static void stream(Long millis) {
        DataSource source = DataSource.toDataSource(app().getString(R.string.stream_url));
        if (millis == null) {
            ShadowMediaPlayer.addException(source, new IOException("no stream"));
        } else {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis.intValue(), 1000));
        }
    }

    /** The service, created and started by the intent that MainActivity or the test sends. */
    static PlayerService service(Intent start) {
        PlayerService service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1).get();
        settle();
        return service;
    }

    static PlayerService service() {
        return service(new Intent(app(), PlayerService.class).setAction(PlayerService.INTENT_START));
    }

    static void command(PlayerService service, String action) {
        service.onStartCommand(new Intent(app(), PlayerService.class).setAction(action), 0, 1);
        settle();
    }

    static Notification notification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /** Collects the service's local broadcasts, in order. */
    static List<String> broadcasts() {
        final List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
        return sent;
    }

    /** Lets millis of the app's clock pass, a second at a time, on the main and the app's own loopers. */
    static void tick(long millis) {
        for (long passed = 0; passed < millis; passed += 1000) {
            shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            settle();
        }
    }

    /** Waits for the app's looper threads to be up, then runs what is due on every looper. */
    static void settle() {
        await(() -> {
            Set<Thread> looping = new HashSet<>();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                looping.add(looper.getThread());
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                boolean ours = thread instanceof ReconnectThread || thread.getClass().getEnclosingClass() == PlayerService.class;
                if (ours && thread.isAlive() && !looping.contains(thread)) {
                    return false;
                }
            }
            return true;
        });
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (RuntimeException e) {
                    // A looper that quit meanwhile refuses; its thread then ends.
                    await(() -> !looper.getThread().isAlive());
                    if (looper.getThread().isAlive()) {
                        throw e;
                    }
                }
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work of other threads arrives there), 5 s at most. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
