package com.melnetor.mfdf29a397;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StationStub;

/**
 * The app's start, with Robolectric as its host: `mvn -q test -Dtest=LaunchApp`. It serves
 * stubs/playlog.txt from the station stand-in, launches MainActivity as the launcher does, hands
 * PlayerService the intent the activity started, lets 6 s of the app's clock pass and prints the
 * screen and the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StationStub.start(URI.create(Station.app().getString(R.string.api_url)).getPort(), Paths.get("stubs", "playlog.txt"));
        Station.stream(Station.HOUR);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Station.service(shadowOf(Station.app()).getNextStartedService());
        Station.tick(6000);
        ListView list = activity.findViewById(R.id.lvMain);
        Station.await(() -> list.getAdapter().getCount() > 0);

        System.out.println("== Main screen ==\n[" + activity.playButton.getText() + "]\nSong history:");
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            TextView title = row.findViewById(R.id.songTitle);
            TextView artist = row.findViewById(R.id.songArtist);
            System.out.println("  " + title.getText() + (artist.length() > 0 ? " / " + artist.getText() : ""));
        }
        Notification notification = Station.notification();
        System.out.println("== Notification ==\n" + shadowOf(notification).getContentInfo()
                + "\ntitle: " + shadowOf(notification).getContentTitle()
                + "\ntext: " + shadowOf(notification).getContentText()
                + "\nactions: " + String.join(" | ", Station.actions(notification)));
    }
}
