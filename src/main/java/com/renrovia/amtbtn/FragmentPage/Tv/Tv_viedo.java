/*
 * Lists a program's episodes and plays the one tapped. After the activity is created, it finds the
 * views, opens the local database and shows the "name" argument as the title. It then queries
 * episodes for the "sid" argument. Each row's name and URL go into the episode list that backs
 * both the adapter and the click handler. The database is closed and the list cleared when the
 * view is destroyed.
 */
package com.renrovia.amtbtn.FragmentPage.Tv;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import com.renrovia.amtbtn.FragmentPage.Tv.CustomMediaController.CustomMediaController;
import com.renrovia.amtbtn.Get_web_data.SQL_data.DbHelper;
import com.renrovia.amtbtn.R;

import java.util.ArrayList;
import java.util.HashMap;

//節目的集數列表及播放
public class Tv_viedo extends Fragment {
    private TextView text_tv_name;
    private VideoView video_tv;
    private ListView list_tv_episode;
    private DbHelper dbHelper;
    private ArrayList<HashMap<String, String>> episode = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tv_viedo, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: episode_data uses the views from initview and the helper from opensql.
        initview();
        opensql();
        episode_data();
    }

    private void initview() {
        text_tv_name = (TextView) getActivity().findViewById(R.id.text_tv_name);
        video_tv = (VideoView) getActivity().findViewById(R.id.video_tv);
        list_tv_episode = (ListView) getActivity().findViewById(R.id.list_tv_episode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dbHelper.closeDataBase();
        // Clearing lets a recreated view rebuild the list without duplicate rows.
        episode.clear();
    }

    private void opensql() {
        dbHelper = new DbHelper(getActivity());
        dbHelper.openDatabase();
    }

    public Cursor EpisodeCursor(int sid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // sid is joined into the SQL as an int. Only rows whose mp4_info contains "mp4" are kept,
        // ordered by sequence.
        Cursor cursor = db.rawQuery("SELECT * FROM onlinetv WHERE classification_sid = " + sid + " and mp4_info like '%mp4%' ORDER BY sequence ASC", null);
        cursor.moveToFirst();
        return cursor;
    }

    private void episode_data() {
        text_tv_name.setText(getArguments().getString("name"));
        Cursor getepisode = EpisodeCursor(getArguments().getInt("sid"));
        for (int i = 0; i < getepisode.getCount(); i++) {
            getepisode.moveToPosition(i);
            HashMap<String, String> map = new HashMap<>();
            // Columns are read by position: index 6 is shown as the name and 7 is played as the
            // URL. With SELECT *, both depend on the table's column order.
            map.put("name", getepisode.getString(6));
            map.put("url", getepisode.getString(7));
            episode.add(map);
        }
        getepisode.close();
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), episode, R.layout.custom_list,
                new String[]{"name"}, new int[]{R.id.list_text});
        list_tv_episode.setAdapter(adapter);
        list_tv_episode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position matches the list index because the adapter is built from the same list
                // in the same order.
                playviedo(episode.get(position).get("url"));
            }
        });
    }

    private void playviedo(String LINK) {
        // true makes the extra button open full screen for this link. The activity serves as both
        // context and launcher.
        CustomMediaController mediaController = new CustomMediaController(getActivity(), LINK, true, getActivity());
        mediaController.setAnchorView(video_tv);
        video_tv.setMediaController(mediaController);
        video_tv.setVideoURI(Uri.parse(LINK));
        video_tv.start();
    }
}
