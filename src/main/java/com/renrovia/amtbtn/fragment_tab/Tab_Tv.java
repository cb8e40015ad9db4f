/*
 * Shows, in a tab, a grid of TV channels: a fixed live tile first, then each top-level
 * onlinetv_classification row (parent_sid "0") that has child rows. Picasso loads tile images,
 * drawing live_tv for tile 0 and a remote path built from each row's image value for the rest.
 * Tapping tile 0 opens TV_Live when a row in onlinetv_ad carries both live flags, and otherwise
 * shows a warning dialog. Other tiles open Tv_program_list with their parent_sid. The database
 * opens in onActivityCreated and closes in onDestroyView, and also in clearData when moving to a
 * program list.
 */
package com.renrovia.amtbtn.fragment_tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.renrovia.amtbtn.FragmentPage.Tv.TV_Live;
import com.renrovia.amtbtn.FragmentPage.Tv.Tv_program_list;
import com.renrovia.amtbtn.Get_web_data.SQL_data.DbHelper;
import com.renrovia.amtbtn.R;
import com.renrovia.amtbtn.Setting.GlobalVariable;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class Tab_Tv extends Fragment{

    private View rootView;
    
    private GridView TV_grid;
    
    private DbHelper dbHelper;

    /**
     * Backs the grid adapter; index 0 is always the live tile, and later indices hold the channel
     * maps used by the click handler.
     */
    private ArrayList<HashMap<String, Object>> program_name = new ArrayList<>();

    GlobalVariable global;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab__tv, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initview();
        opensql();
        getData();
    }

    private void initview() {
        TV_grid = (GridView) getActivity().findViewById(R.id.TV_grid);
        // Assumes the application class is GlobalVariable; it is used for the network check.
        global = (GlobalVariable) getActivity().getApplicationContext();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closeDatabase();
        // Cleared because the fragment instance survives on the back stack and getData appends
        // again when the view is rebuilt.
        program_name.clear();

    }
    private void closeDatabase() {
        dbHelper.closeDataBase();
    }
    private void opensql() {

        dbHelper = new DbHelper(getActivity());
        dbHelper.openDatabase();

    }
    //頻道分類(onlinetv_classification)
    public Cursor ProgramCursor() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor TVCursor = db
                .rawQuery(
                        "SELECT * FROM onlinetv_classification ORDER BY sequence ASC",
                        null);

        // The cursor starts on the first row; getData repositions it explicitly.
        TVCursor.moveToFirst();
        return TVCursor;
    }
    //查詢直播狀態
    public Cursor LiveCursor(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor TVCursor = db
                .rawQuery(
                        "SELECT * FROM onlinetv_ad"
                        ,
                        null);

        TVCursor.moveToFirst();
        return TVCursor;

    }
    //依頻道的classification_sid查詢頻道節目 (onlinetv_classification)
    public Cursor ProgramListCursor(int classification_sid){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Returns the children of the given channel sid, so a count above 0 means the channel has
        // programs.
        Cursor pgmcursor = db.rawQuery("SELECT * FROM onlinetv_classification"
                + " WHERE parent_sid = " + classification_sid,null);

        pgmcursor.moveToFirst();
        return pgmcursor;
    }

    public void getData(){
        //取得頻道
        Cursor pgm = ProgramCursor();
        //第一項為直播頻道，其後為有節目的頂層頻道
        for (int i = 0; i < pgm.getCount()+1; i++) {
            // The loop runs getCount()+1 times because tile 0 is synthetic. For example, 3
            // classification rows give i = 0..3, with i-1 selecting cursor rows 0..2.
            HashMap<String, Object> map = new HashMap<>();
            if ( i == 0) {
                map.put("name", "直播頻道");
                map.put("image", R.drawable.live_tv);
                program_name.add(map);
            } else{
                pgm.moveToPosition(i-1);
                // parent_sid is read as text by column name; an empty value skips the row.
                String parent_sid = pgm.getString(pgm.getColumnIndex("parent_sid"));
                if (parent_sid.length()>0) {
                    if (parent_sid.equals("0")){
                        // Column 4 is read by position as the channel sid and passed to
                        // ProgramListCursor.
                        Cursor checkprogram =ProgramListCursor(pgm.getInt(4));
                        if (checkprogram.getCount()>0) {
                            Log.d("program", String.valueOf(checkprogram.getCount()));
                            map.put("name", pgm.getString(6));
                            // Column 8 holds the image name; the text "null" means none, so a
                            // drawable id (Integer) is stored instead of a string.
                            if(pgm.getString(8).equals("null")){
                                map.put("image", R.drawable.user);
                            }else{
                              map.put("image", pgm.getString(8));
                            }
                            // Kept as an Integer and read back by the click handler.
                            map.put("parent_sid", pgm.getInt(4));
                            program_name.add(map);
                        }
                        checkprogram.close();
                    }

                }
            }
        }
        pgm.close();
        // super.getView binds "name" and "image" through SimpleAdapter; the override then hides
        // the spinner and lets Picasso load into the same ImageView.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(),program_name,R.layout.custom_ebook_grid_list,new String[]{"name","image"},new int[]{R.id.text_grid_ebook,R.id.im_grid_ebook}){

                @Override
           
                public View getView(final int position, View convertView,
                                    ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ProgressBar mybar = (ProgressBar) view
                        .findViewById(R.id.pBar_grid_ebook);
                ImageView image = (ImageView) view.findViewById(R.id.im_grid_ebook);

               mybar.setVisibility(View.GONE);
                if (position==0){

                }else{
                    // The image value is appended to a fixed base path; the picture is resized
                    // into 300x400 with centerInside, with user shown while loading or on error.
                    Picasso.with(getActivity())
                            .load("http://media.example//resource/image/"+program_name.get(position).get("image"))
                            .placeholder(R.drawable.user)
                            .resize(300, 400)
                            .centerInside()
                            .error(R.drawable.user)
                            .into(image);

                }
                // Tile 0 loads the local live_tv drawable instead of a URL.
                if(position == 0){
                    Picasso.with(getActivity())
                            .load(R.drawable.live_tv)
                            .placeholder(R.drawable.user)
                            .resize(300, 400)
                            .centerInside()
                            .error(R.drawable.user)
                            .into(image);

                }


                return view;
            }

        };

        TV_grid.setAdapter(adapter);
        // A missing network only shows a toast; the grid is still filled and clickable.
        if (global.checkNet()== false){
            Toast.makeText(getActivity(),"無網路連線請檢查網路狀態",Toast.LENGTH_SHORT).show();
        }
        TV_grid.setOnItemClickListener(sel_program);

    }
    /**
     * Clears the list and closes the database before moving to a program list.
     */
    private void clearData(){
        program_name.clear();
        dbHelper.closeDataBase();

    }
    /**
     * Sums the measured height of the first item in each row. For example, 7 items in 3 columns
     * measure items 0, 3 and 6, giving three row heights. The grid's height is then fixed to that
     * total.
     */
    public static void setGridHeightBasedOnChildren(GridView gridView) {
        ListAdapter listAdapter = gridView.getAdapter();

        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int nunColumns = gridView.getNumColumns();
        for (int i = 0; i < listAdapter.getCount(); i += nunColumns) {
            View listItem = listAdapter.getView(i, null, gridView);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each item reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }
    private AdapterView.OnItemClickListener sel_program = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                Cursor checklive = LiveCursor();
                boolean isLive = false;
                for (int i = 0; i < checklive.getCount(); i++) {
                    checklive.moveToPosition(i);
                    // Columns 11 and 12 are read by position; a row with both set to 1 counts as
                    // live, and the first such row ends the search.
                    if (checklive.getInt(11) == 1 && checklive.getInt(12) == 1) {
                        isLive = true;
                        break;
                    }
                }
                checklive.close();
                if (isLive == false) {
                    // The neutral button does nothing further, since AlertDialog dismisses itself
                    // when a button is tapped.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("警告")
                            .setMessage("目前無直播頻道")
                            .setNeutralButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } else {
                    FragmentTransaction ft = getActivity()
                            .getSupportFragmentManager().beginTransaction();

                    ft.replace(R.id.realtabcontent, new TV_Live());
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            } else {
                Fragment program_list = new Tv_program_list();
                Bundle program = new Bundle();
                FragmentTransaction ft = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                // The value was stored as an Integer, so the cast unboxes it.
                program.putInt("parent_sid", (int) program_name.get(position).get("parent_sid"));
                program_list.setArguments(program);
                ft.replace(R.id.realtabcontent, program_list);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Runs before commit, so the list and database are released as the program list
                // replaces this tab.
                clearData();
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    };

}
