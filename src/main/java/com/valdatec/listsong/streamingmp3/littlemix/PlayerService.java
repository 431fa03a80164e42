/*
 * Plays a list of tracks in a foreground Android service that bound activities and a notification
 * both control. onStartCommand reads the list, start index and caller mode from its intent, posts
 * the notification and starts async preparation of a fresh MediaPlayer. Completion and the next
 * and previous buttons then move currentSelected and rebuild the player the same way. Player,
 * list, index, mode and duration sit in static fields that other classes read directly, and each
 * track change is announced by a broadcast. Notification buttons send package-scoped broadcasts
 * that the receiver registered in onCreate turns into pause, skip or exit.
 */
package com.valdatec.listsong.streamingmp3.littlemix;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

/**
 * Acts as its own completion listener: each new MediaPlayer gets setOnCompletionListener(this), so
 * the end of any track leads into onCompletion and the next track.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Mode sent by the starting activity. "offline" keeps track paths unencoded and "main" picks
     * the next track at random; any other value moves through the list in order.
     */
    public static String currentActivity;
    /**
     * Shared static player. It is null before the first start and after release or onDestroy, and
     * is replaced by a new instance on every track change.
     */
    public static MediaPlayer mediaPlayer=null;
    /**
     * Index into songArray. Next and previous wrap it at both ends, so it stays between 0 and
     * size-1 for a non-empty list.
     */
    public static int currentSelected;
    public static String track_url_start;
    public static String trackID;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * Duration in milliseconds from getDuration, stored once a track is prepared. It is 0 before
     * the first track and keeps the previous track's value while the next one is still preparing.
     */
    public static int durt=0;
    /**
     * Notification button actions. Each one must also be added to the IntentFilter in onCreate, or
     * its button does nothing.
     */
    public static final String NOTIFY_PREVIOUS = "com.valdatec.listsong.streamingmp3.littlemix.PlayerServicemusicplayer.previous";
    public static final String NOTIFY_CLOSE = "com.valdatec.listsong.streamingmp3.littlemix.PlayerServicemusicplayer.close";
    public static final String NOTIFY_PAUSE = "com.valdatec.listsong.streamingmp3.littlemix.PlayerServicemusicplayer.pause";
    public static final String NOTIFY_NEXT = "com.valdatec.listsong.streamingmp3.littlemix.PlayerServicemusicplayer.next";
    public static final String NOTIFY_PLAY = "com.valdatec.listsong.streamingmp3.littlemix.PlayerServicemusicplayer.play";
    /**
     * Built by noti on the first onStartCommand; the receiver only gets these actions from buttons
     * on a notification that already exists.
     */
    NotificationCompat.Builder notification;
    public static final String ACTION_PLAY_COMPLETED = "com.valdatec.listsong.streamingmp3.littlemix.PlayerService.ACTION_PLAY_COMPLETED";
    public static final String INTENT_BASE_NAME = "com.valdatec.listsong.streamingmp3.littlemix.PlayerService";


    /**
     * Unlike ACTION_PLAY_COMPLETED, these two actions carry no package prefix, so receivers must
     * filter on the bare strings.
     */
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_START = "PLAY_START";


    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(NOTIFY_PLAY)){
                // Both the play and pause branches call pauseTrack, which toggles by the player's
                // real state, so the swapped buttons match only if the player was paused here and
                // playing in the pause branch.
                notification.getContentView().setViewVisibility(R.id.player_pause,View.VISIBLE);
                notification.getContentView().setViewVisibility(R.id.player_play,View.GONE);
                pauseTrack();
                notification.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                // Reposting with the same id 5 replaces the existing notification in place rather
                // than adding a second one.
                startForeground(5, notification.build());

            }else if(intent.getAction().equals(NOTIFY_PAUSE)){
                notification.getContentView().setViewVisibility(R.id.player_pause,View.GONE);
                notification.getContentView().setViewVisibility(R.id.player_play,View.VISIBLE);
                pauseTrack();
                notification.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notification.build());
            }else if(intent.getAction().equals(NOTIFY_NEXT)){
                // Forward wrap: with 5 tracks, index 4 becomes 0. changeTrack may still replace
                // the index with a random one in "main" mode.
                if (currentSelected == (songArray.size()-1)) {
                    currentSelected = 0;
                } else {
                    currentSelected++;
                }
                changeTrack(currentSelected);
                notification.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notification.build());
            }else if(intent.getAction().equals(NOTIFY_CLOSE)){
                // Ends the whole process at once, so onDestroy does not run and the player is
                // never released or the receiver unregistered.
                System.exit(0);
            }else if(intent.getAction().equals(NOTIFY_PREVIOUS)){

                // Backward wrap: with 5 tracks, index 0 becomes 4.
                if (currentSelected == 0) {
                    currentSelected = songArray.size()-1;
                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);
                notification.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notification.build());

            }


        }
    };

    /**
     * Class-level prepared callback that starts the shared player. The per-track callbacks below
     * are anonymous listeners set on each new instance.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The starting intent must carry "SONGS", "SELECTED" and "ACTIVITY". A missing list or
        // mode fails on first use below.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes the old foreground notification before noti builds a new one for the new list.
        stopForeground(true);
        // Only spaces are encoded for streamed URLs, e.g. "my song.mp3" becomes "my%20song.mp3".
        // Offline paths are then reset to the raw value.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if(currentActivity.equals("offline")){
            track_url_start=songArray.get(currentSelected).getTrackUrl();
        }

        // Tells listening activities which index is starting, before the player is even prepared.
        Intent startIntent = new Intent();
        startIntent.setAction(ACTION_PLAY_START);
        startIntent.putExtra("SELECT",currentSelected);
        sendBroadcast(startIntent);

        noti(songArray,currentSelected);
        // Frees any player from an earlier start so only one instance is playing.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        // Duration is known only after preparation, so it is captured here rather
                        // than after prepareAsync.
                        durt=mp.getDuration();
                    }
                });
            } catch (Exception e) {
            }
        }

        // If the system kills the service it is not recreated, so it never restarts without the
        // extras this method needs.
        return START_NOT_STICKY;
    }


    /**
     * Toggles playback through mPausePlay and shows the icon for the new state on
     * PreviewActivity's static button, skipped when that button does not exist. It does nothing if
     * no player exists.
     */
    public void pauseTrack() {

        if (mediaPlayer != null) {
            Resources res = getResources();
            Drawable drawable;

            if (mPausePlay(mediaPlayer.getCurrentPosition())) {

                // The themed getDrawable overload exists only from Lollipop, so older versions use
                // the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton!=null){
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys,
                            getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }

                if (PreviewActivity.playPauseButton!=null){
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }

            }

        }
    }

    /**
     * Plays the track at position, or a random one in "main" mode, by tearing down the current
     * player and preparing a new one from the encoded or raw URL.
     */
    public void changeTrack(int position) {
        currentSelected = position;
        // the main list plays in shuffle order
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if(currentActivity.equals("offline")){
            track_url_start=songArray.get(currentSelected).getTrackUrl();
        }else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        // "SELECT" carries the requested position, while TRACKID and LYRICS come from
        // currentSelected; in "main" mode these can refer to different tracks.
        intent.putExtra("SELECT", position);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);


        // The old instance is stopped and released before replacement so two players never stream
        // at once.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt=mp.getDuration();
                    }
                });
            } catch (Exception e) {
            }
        }

        // notification is null if this runs before noti has built it, so the update is skipped in
        // that case.
        if(notification!=null) {
            notification.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, notification.build());
        }

    }

    /**
     * Returns true when it resumed and false when it paused. Resuming seeks to the position passed
     * in, which pauseTrack takes from the player's current position.
     */
    public boolean mPausePlay(int position) {
        boolean results = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            results = false;
        } else {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            results = true;
        }
        return results;
    }

    /**
     * Always resumes after seeking, even if the player was paused. Requires a non-null player.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    /**
     * Returns the cached duration rather than querying the player, so it is safe to call while a
     * track is preparing.
     */
    public int maxDurations() {
        return durt;
    }

    /**
     * Reads the live player, so it needs a non-null mediaPlayer.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }


    /**
     * Local binder: bound clients get this same service instance and call its public methods
     * directly.
     */
    public class PlayerBinder extends Binder{
        PlayerService getService(){
            return PlayerService.this;
        }
    }

    final IBinder mBinder=new PlayerBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Auto-advance when a track ends: wraps like NOTIFY_NEXT (last index goes to 0), then "main"
     * mode overrides the index with a random one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == (songArray.size()-1)) {
            currentSelected = 0;
        } else {
            currentSelected = currentSelected+1;
        }
        // the main list plays in shuffle order
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }

        if(currentActivity.equals("offline")){
            track_url_start=songArray.get(currentSelected).getTrackUrl();
        }else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent completedIntent=new Intent();
        completedIntent.setAction(ACTION_PLAY_COMPLETED);
        // Here "SELECT" is the index that will actually play, after any random pick.
        completedIntent.putExtra("SELECT",currentSelected);
        completedIntent.putExtra("TRACKID",songArray.get(currentSelected).getTrackId());
        sendBroadcast(completedIntent);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt=mp.getDuration();

                    }
                });
            } catch (Exception e) {
            }
        }

    }

    /**
     * Stops only a playing player before release, then clears the reference so later null checks
     * see it gone.
     */
    private void release() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {


        // Releases the player's resources when the service is torn down normally.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // playerReceiver is assigned when the service is created and never set to null, so
        // unregister is always attempted; onCreate registered it.
        if (playerReceiver!=null){
            unregisterReceiver(playerReceiver);
        }


        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFY_CLOSE);
        filter.addAction(NOTIFY_NEXT);
        filter.addAction(NOTIFY_PAUSE);
        filter.addAction(NOTIFY_PLAY);
        filter.addAction(NOTIFY_PREVIOUS);

        // On Tiramisu and later the receiver is registered not exported, so only this app's
        // broadcasts reach it; setListeners targets its intents at this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerReceiver, filter);
        }
    }


  RemoteViews contentView;
    /**
     * Builds the foreground notification with the custom small layout for the track at position
     * and a tap action that opens PreviewActivity. It stores the builder in notification for later
     * title updates.
     */
    public void noti(ArrayList<ItemListTrack> searchArray,int position) {



            Intent previewIntent = new Intent(this, PreviewActivity.class);
            previewIntent.putExtra("SELECT", position);
            previewIntent.putExtra("LYRICS",searchArray.get(position).getTrackLyrics());
            previewIntent.putExtra("NOTI","notification");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras, so a tap opens the newest track's index and lyrics.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, previewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);

            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(searchArray.get(position).getTrackName())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setCustomContentView(contentView);

            notification.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(position).getTrackName());


            setListeners(contentView);

            startForeground(5, notification.build());


    }
    /**
     * Binds each notification button to a broadcast of its action. The actions differ, so they
     * yield distinct PendingIntents despite the shared request code 0.
     */
    public void setListeners(RemoteViews view ) {
        try {
            // setPackage limits delivery to this app, which the not-exported receiver on newer
            // versions needs.
            Intent previous = new Intent(NOTIFY_PREVIOUS);
            previous.setPackage(getPackageName());
            PendingIntent pendingNotificationPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingNotificationPrevious);

            Intent close = new Intent(NOTIFY_CLOSE);
            close.setPackage(getPackageName());
            PendingIntent pendingNotificationClose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingNotificationClose);

            Intent pause = new Intent(NOTIFY_PAUSE);
            pause.setPackage(getPackageName());
            PendingIntent pendingNotificationPause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingNotificationPause);

            Intent next = new Intent(NOTIFY_NEXT);
            next.setPackage(getPackageName());
            PendingIntent pendingNotificationNext = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingNotificationNext);

            Intent play = new Intent(NOTIFY_PLAY);
            play.setPackage(getPackageName());
            PendingIntent pendingNotificationPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingNotificationPlay);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
