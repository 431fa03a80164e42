package com.valdatec.listsong.streamingmp3.littlemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    static ArrayList<ItemListTrack> songs(String... urls) {
        ArrayList<ItemListTrack> list = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            String url = urls[i];
            list.add(new ItemListTrack("id" + i, "Song " + i, url, "lyrics " + i));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url.replace(" ", "%20")),
                    new ShadowMediaPlayer.MediaInfo(10000 * (i + 1), 0));
        }
        return list;
    }

    static PlayerService start(ArrayList<ItemListTrack> songs, int selected, String activity) {
        Intent intent = new Intent().putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
        PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void startPlaysSelectedSongAndPostsNotification() {
        PlayerService service = start(songs("http://s/a.mp3", "http://s/b.mp3"), 1, "search");
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(20000, service.maxDurations());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        View view = notification.contentView.apply(service, null);
        assertEquals("Song 1", ((TextView) view.findViewById(R.id.player_song_name)).getText().toString());
    }
}
