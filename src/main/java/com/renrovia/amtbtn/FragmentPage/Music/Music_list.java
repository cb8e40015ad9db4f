/*
 * Shows the media rows of one classification, passed in the "sid" argument, as a grid, and opens a
 * Music_play fragment for the tapped item. onActivityCreated opens the database through DbHelper,
 * finds the grid, then reads the rows into the music list. That list backs the grid adapter and is
 * read again by the click listener to get each item's serial number. onDestroyView closes the
 * database and empties the list, so a recreated view starts from an empty list.
 */
package com.renrovia.amtbtn.FragmentPage.Music;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.renrovia.amtbtn.Get_web_data.SQL_data.DbHelper;
import com.renrovia.amtbtn.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Music_list extends Fragment{
	
	private GridView grid_music_list;
	
	private DbHelper dbHelper; 
	/**
	 * One map per grid cell, in cursor order, so a grid position is also an index into this list;
	 * music_sel relies on that.
	 */
	private ArrayList<HashMap<String, Object>> music = new ArrayList<HashMap<String, Object>>();

	public Music_list(){
		
	}
	@Override  
    public  View  onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState)  {
		return inflater.inflate(R.layout.fragment_music_list, container,false);  
	    
	}
	@Override  
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);  
        	// Order matters: opensql must create dbHelper before music_list queries it, and
        	// initview must find the grid before music_list sets its adapter.
        	opensql();
        	initview();
        	music_list();
	} 
	private void initview(){
		grid_music_list =(GridView)getActivity().findViewById(R.id.grid_music_list);  
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		closeDatabase();
		music.clear();
	}
	
	private void closeDatabase(){
		dbHelper.closeDataBase();
	}
	
	private void opensql() {
		dbHelper = new DbHelper(getActivity());
		dbHelper.openDatabase();
	}
	
	/**
	 * The int is joined into the SQL text directly and rows come back sorted by sequence. The
	 * returned cursor is already on its first row, and the caller must close it.
	 */
	public Cursor MusicCursor(int classification_sid) {
		Cursor cursor;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		cursor = db.rawQuery("SELECT * FROM media WHERE classification_sid = " + classification_sid
				+ " ORDER BY sequence ASC", null);
		cursor.moveToFirst();
		return cursor;
	}
	
	private void music_list() {
		
		Cursor getMusicClass = MusicCursor(getArguments().getInt("sid"));
		for(int i = 0;i < getMusicClass.getCount(); i++){
			getMusicClass.moveToPosition(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Indexes 7 and 6 are column positions in SELECT *, so they depend on the column order
			// of the media table.
			map.put("name", getMusicClass.getString(7));
			map.put("serial_number", getMusicClass.getString(6));
			// Every cell shows the same drawable; only the name differs.
			map.put("music_img", R.drawable.cd);
			music.add(map);
			
		}
		getMusicClass.close();
		
		// Only "name" and "music_img" are shown; "serial_number" stays in the map for the click
		// handler.
		SimpleAdapter adapter = new SimpleAdapter(
				getActivity(), 
				music, 
				R.layout.custom_grid_list, 
				new String[] { "name", "music_img" }, 
				new int[] { R.id.text_grid, R.id.im_grid });
		grid_music_list.setAdapter(adapter);
		grid_music_list.setOnItemClickListener(music_sel);
	}
	
	private AdapterView.OnItemClickListener music_sel = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Fragment music_play = new Music_play();
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			Bundle music_number =new Bundle();
			// String.valueOf turns a missing serial number into the text "null" rather than
			// failing.
			music_number.putString("serial_number", String.valueOf(music.get(position).get("serial_number")));
			music_play.setArguments(music_number);
			
			// Adding to the back stack lets the back button return to this grid after the replace.
			ft.addToBackStack(null);
			ft.replace(R.id.realtabcontent, music_play);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commit();
		}
	};

}
