/*
 * Shows, in a tab, the music categories from the local SQLite database whose parent_sid is 1,
 * keeping only those with at least one row in media. onActivityCreated finds the list, opens the
 * DbHelper and loads the rows in that order. onDestroyView closes the database and empties the
 * list. Tapping a row opens Music_list with that category's sid, replacing the tab content and
 * adding to the back stack.
 */
package com.renrovia.amtbtn.fragment_tab;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.renrovia.amtbtn.FragmentPage.Music.Music_list;
import com.renrovia.amtbtn.Get_web_data.SQL_data.DbHelper;
import com.renrovia.amtbtn.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Tab_Music extends Fragment{
    private DbHelper dbHelper;
    /**
     * 音樂清單
     */
    private ListView list_music;


    /**
     * Backs the adapter, so its indices match list positions in the click handler.
     */
    private ArrayList<HashMap<String, Object>> music_list = new ArrayList<HashMap<String, Object>>();
    /**
     * 版面展開
     */
    private View rootView;
    public Tab_Music() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab__music, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        intirview();
        opensql();
        getdata();
    }

    private void intirview() {
        list_music = (ListView) getActivity().findViewById(R.id.list_music);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closeDatabase();
        // The fragment instance and this list survive on the back stack, so clearing prevents
        // duplicate rows when the view is rebuilt.
        music_list.clear();
    }
    /**
     * 關閉資料庫
     */
    private void closeDatabase() {
        dbHelper.closeDataBase();
    }

    private void opensql() {

        dbHelper = new DbHelper(getActivity());
        dbHelper.openDatabase();
    }
    public Cursor MusicCursor(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor mCursor = db
                .rawQuery(
                        "SELECT * FROM media_classification WHERE parent_sid = 1  ORDER BY sequence ASC",
                        null);

        // The cursor starts on the first row; getdata repositions it anyway.
        mCursor.moveToFirst();
        return mCursor;
    }

    public Cursor checkMedia(int classification_sid){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor checkCursor = db
                .rawQuery("SELECT * FROM media WHERE classification_sid = "
                        + classification_sid + " ORDER BY sequence ASC", null);

        checkCursor.moveToFirst();
        return  checkCursor;
    }
    private void getdata(){
        Cursor ParentCursor = MusicCursor();
        for (int i = 0; i < ParentCursor.getCount(); i++) {
            ParentCursor.moveToPosition(i);
            // Columns are read by position from SELECT *, with 4 as the category sid and 6 as its
            // name, so they depend on the table's column order.
            Cursor childCursor =checkMedia(ParentCursor.getInt(4));
            // Categories with no media rows are skipped.
            if (childCursor.getCount()== 0 ){

            }else{
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("name", ParentCursor.getString(6));
                map.put("sid", ParentCursor.getInt(4));
                music_list.add(map);
            }
            // Each child cursor is closed inside the loop, so one category check never leaves a
            // cursor open.
            childCursor.close();
        }
        ParentCursor.close();
        // Only the "name" value is shown, bound to list_text; "sid" is kept for the click handler.
        SimpleAdapter adapter_music = new SimpleAdapter(getActivity(),music_list,
                R.layout.custom_list, new String[] { "name" }, new int[] { R.id.list_text
        });
        list_music.setAdapter(adapter_music);
        list_music.setOnItemClickListener(sel_music);
    }
    private AdapterView.OnItemClickListener sel_music = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Fragment musicList = new Music_list();
            FragmentTransaction ft = getActivity()
                    .getSupportFragmentManager().beginTransaction();
            Bundle musicSid = new Bundle();
            // The sid was stored as a boxed Integer, so the cast back is exact.
            musicSid.putInt("sid", (Integer) music_list.get(position).get("sid"));
            musicList.setArguments(musicSid);
            ft.replace(R.id.realtabcontent, musicList);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(null);
            ft.commit();

        }
    };

}
