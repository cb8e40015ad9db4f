/*
 * Plays live TV streams chosen from a list and tries to resume playback across lifecycle changes.
 * onActivityCreated binds the views and the GlobalVariable application object, and opens the
 * database. It then fills livelist from onlinetv_ad rows whose columns 11 and 12 both hold 1, and
 * plays the first entry when checkNet reports a connection. The position is saved in two places:
 * onPause writes it to globalVariable.Tv_pos, and onStop puts it in the getplaypos Bundle only
 * while the video is playing. onStart seeks to these saved positions, and a progress bar stays
 * visible until a stream is prepared or playing.
 */
package com.renrovia.amtbtn.FragmentPage.Tv;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.VideoView;

import com.renrovia.amtbtn.Get_web_data.SQL_data.DbHelper;
import com.renrovia.amtbtn.R;
import com.renrovia.amtbtn.Setting.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;

public class TV_Live extends Fragment {
    private VideoView video_tv_live;
    private ListView list_live;
    private DbHelper dbHelper;
    private ArrayList<HashMap<String, String>> livelist = new ArrayList<>();
    private Bundle getplaypos;
    private ProgressBar pBar_live;
    GlobalVariable globalVariable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tv_live, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initview must run first, because it sets globalVariable, which the connectErro and
        // checkNet checks below read.
        initview();
        opensql();
        livedata();
        if (globalVariable.connectErro) {
            Toast.makeText(getActivity(), "無法連線,功能無法使用", Toast.LENGTH_SHORT).show();
        }
        // Index 0 is the first kept channel. If livelist is empty, the get inside playviedo throws
        // and its catch shows the error toast.
        if (globalVariable.checkNet()) playviedo(0);
        else Toast.makeText(getActivity(), "無網路連線請檢查網路狀態", Toast.LENGTH_SHORT).show();
    }

    private void initview() {
        video_tv_live = (VideoView) getActivity().findViewById(R.id.video_tv_live);
        list_live = (ListView) getActivity().findViewById(R.id.list_live);
        pBar_live = (ProgressBar) getActivity().findViewById(R.id.pBar_live);
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
    }

    @Override
    public void onStop() {
        super.onStop();
        Bundle setPos = new Bundle();
        // When the video is not playing, the Bundle stays empty, so onStart reads pos as 0 through
        // getInt's default and seeks to the start.
        if (video_tv_live.isPlaying())
            setPos.putInt("pos", video_tv_live.getCurrentPosition());
        getplaypos = setPos;
        video_tv_live.pause();
        pBar_live.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The value is stored on the application object, so it outlives this fragment and is read
        // back in onStart.
        globalVariable.Tv_pos = video_tv_live.getCurrentPosition();
        Log.i("影片", String.valueOf(globalVariable.Tv_pos));
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d("lifeStart", "開始");
        pBar_live.setVisibility(View.VISIBLE);
        if (getplaypos != null) {
            int pos = getplaypos.getInt("pos");
            video_tv_live.seekTo(pos);
            pBar_live.setVisibility(View.GONE);
            video_tv_live.start();
        }
        // This check runs after the getplaypos branch, so a nonzero Tv_pos overrides the Bundle
        // position. For example, with pos 5000 and Tv_pos 8000, the video ends up seeking to 8000.
        if (globalVariable.Tv_pos != 0) {
            Log.d("lifeStart", String.valueOf(globalVariable.Tv_pos));
            video_tv_live.seekTo(globalVariable.Tv_pos);
            pBar_live.setVisibility(View.GONE);
            video_tv_live.start();
        } else video_tv_live.start();
        // If start() has not begun playback yet, the bar stays visible until the prepared listener
        // set in playviedo hides it.
        if (video_tv_live.isPlaying()) {
            pBar_live.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closeDatabase();
        livelist.clear();
    }

    private void closeDatabase() {
        dbHelper.closeDataBase();
    }

    private void opensql() {
        dbHelper = new DbHelper(getActivity());
        dbHelper.openDatabase();
    }

    /**
     * moveToFirst here has no effect on the caller's results, because livedata positions the
     * cursor explicitly for every index.
     */
    public Cursor liveCursor() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM onlinetv_ad", null);
        cursor.moveToFirst();
        return cursor;
    }

    private void livedata() {
        Cursor getlive = liveCursor();
        for (int i = 0; i < getlive.getCount(); i++) {
            getlive.moveToPosition(i);
            if (getlive.getInt(11) == 1 && getlive.getInt(12) == 1) {
                HashMap<String, String> live = new HashMap<>();
                live.put("name", getlive.getString(6));
                live.put("url", getlive.getString(10));
                livelist.add(live);
            }
        }
        getlive.close();
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), livelist, R.layout.custom_list,
                new String[]{"name"}, new int[]{R.id.list_text});
        list_live.setAdapter(adapter);
        list_live.setOnItemClickListener(sel_live);
    }

    private AdapterView.OnItemClickListener sel_live = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            getplaypos = null;//點選的頻道從頭播放
            if (globalVariable.checkNet()) playviedo(position);
            else
                Toast.makeText(getActivity(), "無網路連線請檢查網路狀態", Toast.LENGTH_SHORT).show();

        }
    };

    private void playviedo(int position) {
        try {
            String LINK = livelist.get(position).get("url");
            final MediaController mediaController = new MediaController(getActivity());
            mediaController.setAnchorView(video_tv_live);
            video_tv_live.setMediaController(mediaController);
            video_tv_live.setVideoURI(Uri.parse(LINK));
            // getplaypos is non-null only after onStop has set it and no tap has cleared it. As a
            // result, a newly chosen channel starts at 0, while a replay after a stop resumes at
            // the saved pos.
            if (getplaypos != null) {
                int pos = getplaypos.getInt("pos");
                video_tv_live.seekTo(pos);
                video_tv_live.start();
            } else {
                video_tv_live.start();
            }
            pBar_live.setVisibility(View.VISIBLE);
            // The bar shown just above stays until the stream is prepared. At that point this
            // listener hides it and starts the MediaPlayer directly.
            video_tv_live.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    pBar_live.setVisibility(View.GONE);
                    mp.start();
                }
            });

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error connecting", Toast.LENGTH_SHORT).show();
        }
    }
}
