/*
 * Robolectric tests that drive PlayerService the way the app does: by start intents, by broadcasts
 * equal to notification button presses, and through a bound client or PreviewActivity. They check
 * results through ShadowMediaPlayer state, the service's reported duration and position, the
 * broadcasts it sends, the inflated foreground notification and the preview's icon. Each
 * registered song has a distinct duration, so maxDurations() tells which song is loaded. State is
 * shared through the statics PlayerService.mediaPlayer, PlayerService.currentSelected and
 * PreviewActivity.playPauseButton. Most steps idle the main looper so posted work and broadcast
 * delivery finish before asserting.
 */
package com.valdatec.listsong.streamingmp3.littlemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    final Context app = RuntimeEnvironment.getApplication();

    /** Song i is "Song i" with id "id i", lyrics "lyrics i" and 10000 * (i + 1) ms, registered under its %20 URL. */
    static ArrayList<ItemListTrack> songs(String... urls) {
        ArrayList<ItemListTrack> list = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            list.add(new ItemListTrack("id" + i, "Song " + i, urls[i], "lyrics " + i));
            // The second MediaInfo argument is the preparation delay, so prepare completes at
            // once. Durations run 10000, 20000, 30000 ms for songs 0, 1, 2.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[i].replace(" ", "%20")),
                    new ShadowMediaPlayer.MediaInfo(10000 * (i + 1), 0));
        }
        return list;
    }

    static ArrayList<ItemListTrack> threeSongs() {
        return songs("http://s/a.mp3", "http://s/b.mp3", "http://s/c.mp3");
    }

    static Intent intent(ArrayList<ItemListTrack> songs, int selected, String activity) {
        return new Intent().putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    static ServiceController<PlayerService> start(Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1. A later start in a
        // test reuses the controller with a new id.
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        // In paused looper mode posted tasks such as prepare callbacks run only when the looper is
        // idled.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A notification button: the broadcast its PendingIntent sends. */
    void press(String action) {
        // Setting the package makes the broadcast reach the app's own receivers; idling delivers
        // it before the caller asserts.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
    }

    List<Intent> sent(String action) {
        // Robolectric keeps every broadcast the app sent during the test, so the lists accumulate
        // and callers filter by action.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    static View shown(PlayerService service) {
        // Inflates the notification's RemoteViews into a real view so texts and visibilities can
        // be read.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(service, null);
    }

    static String shownName(PlayerService service) {
        return ((TextView) shown(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    static int icon() {
        // The resource id the button's current drawable came from. It needs an open
        // PreviewActivity, since the field is null otherwise.
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    /** Android hands a binding client the binder that onBind returns. */
    void bindable(PlayerService service) {
        // Without this registration Robolectric does not connect bindService calls to the running
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
    }

    @Test
    public void startPlaysSelectedSongAndPostsNotification() {
        PlayerService service = start(intent(songs("http://s/a.mp3", "http://s/b c.mp3"), 1, "search")).get();
        assertTrue(PlayerService.mediaPlayer.isPlaying()); // only the %20 URL is registered
        // 20000 ms is song 1's duration, which proves the %20 URL was loaded.
        assertEquals(20000, service.maxDurations());
        assertEquals(1, sent(PlayerService.ACTION_PLAY_START).get(0).getIntExtra("SELECT", -1));
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Song 1", shownName(service));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sd/d e.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A local path is registered with its space kept and still plays, here for 3000 ms.
        assertEquals(3000, start(intent(songs("/sd/d e.mp3"), 0, "offline")).get().maxDurations());
    }

    @Test
    public void pauseAndPlayButtonsToggleAndResumeWherePaused() {
        PlayerService service = start(intent(threeSongs(), 2, "search")).get();
        // Advances playback 5 s so the paused position is 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        press(PlayerService.NOTIFY_PAUSE); // no PreviewActivity open
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        View buttons = shown(service);
        assertEquals(View.GONE, buttons.findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.VISIBLE, buttons.findViewById(R.id.player_play).getVisibility());

        // Registered before setup so the preview's bindService in onCreate connects to this
        // service.
        bindable(service);
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class).setup();
        assertEquals(R.mipmap.playys, icon());
        press(PlayerService.NOTIFY_PLAY);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // Resume keeps the paused position instead of restarting at 0.
        assertEquals(5000, service.currentPositions());
        buttons = shown(service);
        assertEquals(View.VISIBLE, buttons.findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.GONE, buttons.findViewById(R.id.player_play).getVisibility());
        assertEquals(R.mipmap.pausse, icon());
        press(PlayerService.NOTIFY_PAUSE);
        assertEquals(R.mipmap.playys, icon());
        preview.destroy();
    }

    @Test
    public void nextPlaysNextSongOnceAfterASecondStartAndWraps() {
        ArrayList<ItemListTrack> list = threeSongs();
        ServiceController<PlayerService> controller = start(intent(list, 0, "search"));
        MediaPlayer first = PlayerService.mediaPlayer;
        // A second start while playing must release the first player, leaving it in State.END.
        controller.withIntent(intent(list, 1, "search")).startCommand(0, 2);
        idle();
        assertEquals(State.END, shadowOf(first).getState());

        MediaPlayer second = PlayerService.mediaPlayer;
        press(PlayerService.NOTIFY_NEXT);
        assertEquals(2, PlayerService.currentSelected);
        assertEquals(State.END, shadowOf(second).getState());
        assertEquals(30000, controller.get().maxDurations());
        List<Intent> changes = sent(PlayerService.ACTION_PLAY_CHANGE);
        // Exactly one change broadcast after two starts, so a single press is handled once.
        assertEquals(1, changes.size());
        assertEquals(2, changes.get(0).getIntExtra("SELECT", -1));
        assertEquals("id2", changes.get(0).getStringExtra("TRACKID"));
        assertEquals("lyrics 2", changes.get(0).getStringExtra("LYRICS"));
        assertEquals("Song 2", shownName(controller.get()));

        // Next from the last index 2 wraps to 0.
        press(PlayerService.NOTIFY_NEXT);
        assertEquals(0, PlayerService.currentSelected);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void nextInMainPlaysAShuffledSongOfTheList() {
        PlayerService service = start(intent(threeSongs(), 0, "main")).get();
        press(PlayerService.NOTIFY_NEXT);
        int played = PlayerService.currentSelected;
        // The shuffled pick is not fixed, so only consistency is checked: if index 1 was picked,
        // the duration must be 20000.
        assertEquals(10000 * (played + 1), service.maxDurations());
        assertEquals("id" + played, sent(PlayerService.ACTION_PLAY_CHANGE).get(0).getStringExtra("TRACKID"));
    }

    @Test
    public void previousGoesBackAndWrapsFromFirstToLast() {
        PlayerService service = start(intent(threeSongs(), 0, "search")).get();
        // Previous from 0 wraps to the last index, 2.
        press(PlayerService.NOTIFY_PREVIOUS);
        assertEquals(2, PlayerService.currentSelected);
        assertEquals(30000, service.maxDurations());
        assertEquals("Song 2", shownName(service));
        press(PlayerService.NOTIFY_PREVIOUS);
        assertEquals(1, PlayerService.currentSelected);
    }

    @Test
    public void songEndStartsTheNextWrappingAfterTheLast() {
        PlayerService service = start(intent(threeSongs(), 2, "search")).get();
        MediaPlayer ended = PlayerService.mediaPlayer;
        // 30001 ms passes song 2's 30000 ms length, so completion fires and playback wraps to song
        // 0 (10000 ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30001));
        assertEquals(State.END, shadowOf(ended).getState());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(10000, service.maxDurations());
        Intent completed = sent(PlayerService.ACTION_PLAY_COMPLETED).get(0);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
    }

    @Test
    public void boundClientSeeksPausesAndPlays() {
        bindable(start(intent(threeSongs(), 1, "search")).get());
        // A one-element array lets the anonymous connection store the service, since captured
        // locals must be effectively final.
        PlayerService[] bound = new PlayerService[1];
        app.bindService(new Intent(app, PlayerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((PlayerService.PlayerBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        bound[0].seekPosition(4000);
        // Seeking completes through posted work, so the looper is idled before reading the
        // position.
        idle();
        assertEquals(4000, bound[0].currentPositions());
        assertEquals(20000, bound[0].maxDurations());
        // mPausePlay returns the new playing state: with 0 it pauses and returns false, with 1000
        // it plays and returns true.
        assertFalse(bound[0].mPausePlay(0));
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertTrue(bound[0].mPausePlay(1000));
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void notificationTapOpensPreviewWhoseButtonTogglesPlayback() throws Exception {
        PlayerService service = start(intent(threeSongs(), 1, "search")).get();
        bindable(service);
        // Sending the tap intent makes Robolectric record the activity start, which is then built
        // with that exact intent.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, opened).setup();
        assertEquals("lyrics 1", ((TextView) preview.get().findViewById(R.id.preview_lyrics)).getText().toString());
        // The service is playing, so the icon offers pause.
        assertEquals(R.mipmap.pausse, icon());
        PreviewActivity.playPauseButton.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, icon());
        preview.destroy();
        assertNull(PreviewActivity.playPauseButton);
    }

    @Test
    public void stopReleasesPlayerAndIgnoresLaterButtons() {
        ServiceController<PlayerService> controller = start(intent(threeSongs(), 0, "search"));
        MediaPlayer player = PlayerService.mediaPlayer;
        controller.destroy();
        assertNull(PlayerService.mediaPlayer);
        assertEquals(State.END, shadowOf(player).getState());
        press(PlayerService.NOTIFY_NEXT);
        // After destroy the next press changes nothing, so the index stays at 0.
        assertEquals(0, PlayerService.currentSelected);
    }

    @Test
    public void closeEndsTheProcessWithStatusZero() {
        start(intent(threeSongs(), 0, "search"));
        // The manager turns System.exit into an exception carrying the status. The empty
        // checkPermission lets every other check pass, including installing and removing this
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            press(PlayerService.NOTIFY_CLOSE);
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager restores normal exits for the rest of the run.
            System.setSecurityManager(null);
        }
    }
}
