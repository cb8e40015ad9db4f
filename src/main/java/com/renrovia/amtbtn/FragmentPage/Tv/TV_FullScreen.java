/*
 * Plays the stream named by the "tv_url" intent extra full screen, with a progress bar shown until
 * playback is prepared. The position is carried across interruptions in three places: the
 * saved-instance bundle, the getplaypos field filled in onStop, and the Tv_pos field on the
 * application object. onCreate starts playback, onStop records the position and pauses, and
 * onStart seeks back and resumes.
 */
package com.renrovia.amtbtn.FragmentPage.Tv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.renrovia.amtbtn.FragmentPage.Tv.CustomMediaController.CustomMediaController;
import com.renrovia.amtbtn.R;
import com.renrovia.amtbtn.Setting.GlobalVariable;

public class TV_FullScreen extends Activity {


    private VideoView video_fullscreen;
    private ProgressBar pBar_full_screen;
    GlobalVariable globalVariable;
    Bundle getplaypos;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_full_screen);
        intitview();
        playviedo(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is stored only while playing. When the video is paused, getInt on restore
        // finds no key and returns 0, so playback restarts from the beginning.
        if (video_fullscreen.isPlaying())
            outState.putInt("pos", video_fullscreen.getCurrentPosition());
    }

    @Override
    public void onStop() {
        super.onStop();
        // A fresh bundle is made on each stop. If the video is not playing it holds no "pos", and
        // onStart then reads 0 from it.
        Bundle setPos = new Bundle();
        if (video_fullscreen.isPlaying())
            setPos.putInt("pos", video_fullscreen.getCurrentPosition());
        getplaypos = setPos;
        video_fullscreen.pause();
        pBar_full_screen.setVisibility(View.VISIBLE);
        // This copy lives on the application object, so it outlasts this activity instance.
        globalVariable.Tv_pos = video_fullscreen.getCurrentPosition();
        Log.i("影片",String.valueOf(globalVariable.Tv_pos));
        Log.d("lifePause","停止");
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.d("lifeStart","開始");
        // getplaypos stays null until this instance's first onStop. The first onStart therefore
        // seeks to the global position, and later ones use the bundle from onStop.
        if (getplaypos!=null){
            int pos = getplaypos.getInt("pos");
            video_fullscreen.seekTo(pos);
            video_fullscreen.start();
        }else {
            video_fullscreen.seekTo(globalVariable.Tv_pos);
            video_fullscreen.start();
        }
        // The bar is hidden here only if playback reports playing at once; otherwise the prepared
        // listener hides it.
        if (video_fullscreen.isPlaying()){
            pBar_full_screen.setVisibility(View.GONE);
        }
    }


    private void intitview() {
        video_fullscreen= (VideoView) findViewById(R.id.video_fullscreen);
        pBar_full_screen= (ProgressBar) findViewById(R.id.pBar_full_screen);
        // This cast throws ClassCastException unless the application class is GlobalVariable.
        globalVariable= (GlobalVariable) getApplicationContext();
    }

    private void playviedo(final Bundle savedInstanceState){

        Bundle extras =getIntent().getExtras();
        // A failure while setting up playback, such as null extras, shows a toast and closes the
        // activity.
        try {
            String LINK = extras.getString("tv_url");
            final CustomMediaController mediaController = new CustomMediaController(this,LINK,false,this);
            mediaController.setAnchorView(video_fullscreen);
            video_fullscreen.setMediaController(mediaController);
            video_fullscreen.setVideoURI(Uri.parse(LINK));
            if( savedInstanceState != null) {
                int pos = savedInstanceState.getInt("pos");
                video_fullscreen.seekTo(pos);
                video_fullscreen.start();
            }else {
                video_fullscreen.start();
            }
            // Preparation finishes asynchronously; this hides the bar and starts playback once the
            // stream is ready.
            video_fullscreen.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    pBar_full_screen.setVisibility(View.GONE);
                    mp.start();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, "Error connecting", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
