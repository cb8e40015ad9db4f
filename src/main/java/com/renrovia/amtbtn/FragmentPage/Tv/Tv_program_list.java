/*
 * Lists the child TV categories under the parent sid passed in the fragment arguments, reading
 * them from a local SQLite database. A category is shown only if at least one onlinetv row in it
 * has mp4_info containing "mp4". onActivityCreated finds the list view, opens the database through
 * DbHelper and fills the list. Tapping an entry replaces realtabcontent with a Tv_viedo fragment
 * and adds that step to the back stack.
 */
package com.renrovia.amtbtn.FragmentPage.Tv;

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

public class Tv_program_list extends Fragment {
    private ListView program_list;
    private DbHelper dbHelper;

    /**
     * Holds one map per shown category, with "name" and "class_sid". List positions index into it
     * directly, so it must match the adapter's rows.
     */
    private ArrayList<HashMap<String, Object>> program = new ArrayList<>();
    private AdapterView.OnItemClickListener child_program_sel = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            Fragment viedo = new Tv_viedo();
            Bundle viedo_ep = new Bundle();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            viedo_ep.putString("name", String.valueOf(program.get(position).get("name")));
            // The Integer cast matches the int stored under "class_sid" in list_data, and that
            // value is handed on as "sid".
            viedo_ep.putInt("sid", (Integer) program.get(position).get("class_sid"));
            viedo.setArguments(viedo_ep);
            ft.replace(R.id.realtabcontent, viedo);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(null);
            // The list is emptied and the database closed before the transaction commits.
            clearData();
            ft.commit();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tv_program_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initview();
        opensql();
        list_data();
    }

    private void initview() {
        program_list = (ListView) getActivity().findViewById(R.id.list_program);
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

    public Cursor ProgramCursor(int classification_sid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The sid is an int joined into the SQL text. The cursor is moved to its first row before
        // it is returned.
        Cursor cursor = db.rawQuery("SELECT * FROM onlinetv_classification WHERE parent_sid = " + classification_sid + " ORDER BY sequence ASC", null);
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor ProgramListCursor(int sid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only rows whose mp4_info contains "mp4" count, so the cursor size says whether the
        // category has playable videos.
        Cursor cursor = db.rawQuery("SELECT * FROM onlinetv WHERE classification_sid = " + sid + " and mp4_info like '%mp4%' ORDER BY sequence ASC", null);
        cursor.moveToFirst();
        return cursor;
    }

    private void list_data() {
        Cursor program_name = ProgramCursor(getArguments().getInt("parent_sid"));
        // For example, if a parent has three children and only the first and third have mp4 rows,
        // program gets two entries, at positions 0 and 1.
        for (int i = 0; i < program_name.getCount(); i++) {
            program_name.moveToPosition(i);
            Cursor checkviedo = ProgramListCursor(program_name.getInt(program_name.getColumnIndex("sid")));
            int count = checkviedo.getCount();
            // Each per-category cursor is closed as soon as it is counted, so none stay open
            // across the loop.
            checkviedo.close();
            if (count > 0) {
                HashMap<String, Object> map = new HashMap<>();
                // Columns 6 and 4 are fixed positions in the SELECT * result, so they depend on
                // the column order of onlinetv_classification.
                map.put("name", program_name.getString(6));
                map.put("class_sid", program_name.getInt(4));
                program.add(map);
            }
        }
        program_name.close();
        // SimpleAdapter binds each map's "name" to the list_text view of the custom_list row
        // layout.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), program, R.layout.custom_list,
                new String[]{"name"}, new int[]{R.id.list_text});
        program_list.setAdapter(adapter);
        program_list.setOnItemClickListener(child_program_sel);
    }

    private void clearData() {
        program.clear();
        dbHelper.closeDataBase();
    }


}
