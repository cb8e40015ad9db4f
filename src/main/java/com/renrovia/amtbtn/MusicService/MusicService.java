/*
 * Plays the audio URL held in the shared application object through one static MediaPlayer,
 * resuming from a saved position. onStartCommand replaces any earlier player and prepares it
 * asynchronously. In onPrepared it sets the seek bar's range, seeks, starts playback, shows the
 * mini player and starts a thread that moves the seek bar once a second. onDestroy saves or resets
 * the position in the shared object, then releases the player and clears every shared reference to
 * it.
 */
package com.renrovia.amtbtn.MusicService;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.renrovia.amtbtn.FragmentPage.Music.Music_play;
import com.renrovia.amtbtn.Main;
import com.renrovia.amtbtn.Setting.GlobalVariable;

public class MusicService extends Service implements Runnable{

    GlobalVariable global;

    /**
     * Static, and mirrored into global.mediaPlayer, so other screens reach the same player.
     */
    public static MediaPlayer mediaPlayer = null;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("服務","建立");
        // Assumes the application class is GlobalVariable; every method below reads and writes its
        // fields.
        global = (GlobalVariable)getApplicationContext();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        Log.i("服務","銷毀");
        // When another track was chosen, the position resets to 0 so the next track starts from
        // the beginning.
        if (global.othermusic == false){
            // While the user is seeking, the position already stored in global.musicplay is kept
            // instead of reading it from the player.
            if (global.musicSeek == false ) {
                global.musicplay = mediaPlayer.getCurrentPosition();
            }
               Log.i("本首音樂", String.valueOf(global.musicplay));
        }else{
            global.musicplay = 0;
            Log.i("另一首音樂", String.valueOf(global.musicplay));

        }

        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        global.mediaPlayer = null;
        global.musicisplay = false;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Releasing the old player also ends its progress thread, since that loop stops once
        // mediaPlayer no longer equals its captured player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        global.mediaPlayer = mediaPlayer;

        try {
            Log.i("音樂","播放");
            mediaPlayer.setDataSource(global.musicConnect);
            if (mediaPlayer != null) {
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                    Log.i("音樂","暫停");
                }else{
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                // The seek bar's maximum is the track duration in milliseconds, matching the
                // positions that run() sets.
                Music_play.musicSeek.setMax(mediaPlayer.getDuration());
                // Resumes from the saved millisecond position; 0 or less starts from the
                // beginning.
                if (global.musicplay > 0){
                    mediaPlayer.seekTo(global.musicplay);
                }else{
                    mediaPlayer.seekTo(0);
                }
                Log.i("音樂", String.valueOf(global.musicplay));
                mediaPlayer.start();
                if (Main.music_play.getVisibility() == View.GONE ) {
                    Main.music_play.setVisibility(View.VISIBLE);
                }

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.i("音樂","播放完畢");

                    // On completion the saved position and the seek bar go back to 0, and the play
                    // button replaces the stop button.
                    mp.stop();
                    Music_play.musicSeek.setProgress(0);
                    global.musicplay = 0;

                    Main.butplay.setVisibility(View.VISIBLE);
                    Main.butstop.setVisibility(View.GONE);
                }
            });
                // The progress thread starts only after playback has begun, so getDuration in
                // run() has a value.
                new Thread(MusicService.this).start();
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Toast.makeText(MusicService.this, "連結錯誤無法播放音樂", Toast.LENGTH_SHORT).show();
                        // Returning false lets MediaPlayer go on to call the completion listener,
                        // if one is set.
                        return false;
                    }
                });
                // Returns at once; the rest of the setup happens in onPrepared.
                mediaPlayer.prepareAsync();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "連結錯誤無法播放音樂", Toast.LENGTH_SHORT).show();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void run() {

        // Captures the current player so the loop ends when the service swaps or releases it. For
        // example, a 180000 ms track runs about 180 one-second ticks.
        MediaPlayer player = mediaPlayer;
        int total = player == null ? 0 : player.getDuration();
        int current = 0;
        while(mediaPlayer == player && current < total){
            try {
                Thread.sleep(1000);
                // Checks again after the sleep because the player may have been replaced
                // meanwhile; an IllegalStateException from a released player is caught.
                if(mediaPlayer == player)
                    current = player.getCurrentPosition();
            } catch (InterruptedException | IllegalStateException e) {
                e.printStackTrace();
            }
            Music_play.musicSeek.setProgress(current);
        }

    }
}
