/*
 * Lists the news items of one category and opens a detail page for the item tapped. Once the
 * activity is created, it opens the database through DbHelper and binds the ListView. It then
 * reads every row of the news table in sequence order and keeps those whose column 5 matches the
 * "class_sid" argument. Only the name of each kept row is shown. Tapping a row copies its name,
 * content, start date and click count into the arguments of a News_web fragment, which replaces
 * the tab content and is added to the back stack.
 */
package com.renrovia.amtbtn.FragmentPage.News;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.renrovia.amtbtn.Get_web_data.SQL_data.DbHelper;
import com.renrovia.amtbtn.R;

import java.util.ArrayList;
import java.util.HashMap;

public class News_child_list extends Fragment {
    private ListView list_news_child;
    private DbHelper dbHelper;
    private ArrayList<HashMap<String, String>> child_list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_child_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The database must be open and the list bound before child_list_data runs, because that
        // method queries through dbHelper and sets the adapter on list_news_child.
        opensql();
        initview();
        child_list_data();
    }

    private void initview() {
        list_news_child = (ListView) getActivity().findViewById(R.id.list_news_child);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeDatabase();
    }

    private void closeDatabase() {
        dbHelper.closeDataBase();
    }

    private void opensql() {
        dbHelper = new DbHelper(getActivity());
        dbHelper.openDatabase();
    }

    private Cursor listCursor() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM news ORDER BY sequence ASC", null);
        cursor.moveToFirst();
        return cursor;
    }

    private void child_list_data() {
        Cursor getchild_list = listCursor();
        for (int i = 0; i < getchild_list.getCount(); i++) {
            getchild_list.moveToPosition(i);

            HashMap<String, String> child = new HashMap<>();
            // The fragment must be created with arguments, because getArguments() is dereferenced
            // here for every row. If "class_sid" is absent, getInt returns 0, so only rows whose
            // column 5 holds 0 are kept.
            if (getchild_list.getInt(5) == getArguments().getInt("class_sid")) {
                child.put("name", getchild_list.getString(6));
                child.put("content", getchild_list.getString(8));
                child.put("startdate", getchild_list.getString(9));
                child.put("clicknum", getchild_list.getString(13));
                // Only matching rows are added, so a position in child_list is not the row's
                // position in the cursor.
                child_list.add(child);
            }
        }
        getchild_list.close();
        // The adapter is built on the same child_list instance, so the position passed to the
        // click handler indexes the map for that row.
        SimpleAdapter adapter=new SimpleAdapter(getActivity(), child_list, R.layout.custom_list,
                new String[]{"name"}, new int[]{ R.id.list_text});
        list_news_child.setAdapter(adapter);
        list_news_child.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Fragment child_web = new News_web();
                Bundle content = new Bundle();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
//                按下項目後換頁至下一頁
                content.putString("title", child_list.get(position).get("name"));
                content.putString("content", child_list.get(position).get("content"));
                content.putString("startdate", child_list.get(position).get("startdate"));
                content.putString("clicknum", child_list.get(position).get("clicknum"));
                child_web.setArguments(content);
                ft.replace(R.id.realtabcontent, child_web, child_web.getClass().getSimpleName());
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(child_web.getClass().getSimpleName());
                // This runs only after the Bundle is filled, because it empties child_list, and
                // any later child_list.get(position) would throw.
                clearData();
                ft.commit();
            }
        });
    }

    private void clearData() {
        child_list.clear();
        dbHelper.closeDataBase();
    }
}
