/*
 * Shows the current song's lyrics from the "LYRICS" extra and a single play/pause button. It binds
 * to PlayerService on create and unbinds on destroy. Clicks go through the bound service's
 * pauseTrack(). The button is also published in a static field so its icon can follow playback
 * changes made from the notification while this screen is open.
 */
package com.valdatec.listsong.streamingmp3.littlemix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screen that a tap on the player's notification opens: the song's lyrics and a play/pause
 * button that drives the bound PlayerService.
 */
public class PreviewActivity extends Activity {
    /**
     * Static so that code outside this activity can reach the live button. It is null whenever no
     * preview is open, and the tests read its icon after notification presses.
     */
    public static ImageButton playPauseButton;
    PlayerService playerService;

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because PlayerService.onBind hands out a PlayerBinder, as the tests'
            // bindable() relies on.
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = findViewById(R.id.preview_play_pause);
        // The icon shows the action now available, as in PlayerService.pauseTrack().
        boolean playing = PlayerService.mediaPlayer != null && PlayerService.mediaPlayer.isPlaying();
        playPauseButton.setImageResource(playing ? R.mipmap.pausse : R.mipmap.playys);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.pauseTrack();
            }
        });
        // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
        // asynchronously, so playerService is set only after onServiceConnected runs.
        bindService(new Intent(this, PlayerService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        // Clearing the static keeps later notification presses from touching a destroyed view; the
        // tests assert it is null afterwards.
        playPauseButton = null;
        super.onDestroy();
    }
}
