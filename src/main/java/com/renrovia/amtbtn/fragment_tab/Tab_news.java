/*
 * Shows a news tab with a rotating one-line headline and an expandable list of news categories,
 * both read from a local SQLite database through DbHelper. onActivityCreated finds the views,
 * opens the database, loads headline rows into horizontal_ad and starts a timer that cycles them,
 * then builds parent and child category lists for an ExpandableListView. Tapping the headline
 * opens News_marquee_web with the current item's URL after symbol replacement. Tapping a child
 * category opens News_child_list with its sid. Both taps replace realtabcontent, add to the back
 * stack and first call clearData, which empties the lists, cancels the timer and closes the
 * database.
 */
package com.renrovia.amtbtn.fragment_tab;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovia.amtbtn.FragmentPage.News.News_child_list;
import com.renrovia.amtbtn.FragmentPage.News.News_marquee_web;
import com.renrovia.amtbtn.Get_web_data.SQL_data.DbHelper;
import com.renrovia.amtbtn.R;
import com.renrovia.amtbtn.Setting.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Tab_news extends Fragment {
    private DbHelper dbHelper;
    private View rootView;
    private ExpandableListView expand_webtitle;
    private TextView newstitle;
    private Timer timer;//計時器
    /**
     * Group rows for the expandable list, one map per parent category. Index i here must match
     * index i in levl2, because the adapter and the child click handler pair them by position.
     */
    private List<Map<String, String>> levl1 = new ArrayList<>();//父級
    /**
     * One child list per group, each map holding "child_name" for display and "class_sid" for
     * navigation.
     */
    private List<List<Map<String, String>>> levl2 = new ArrayList<>();//子
    /**
     * Headline items in sequence order, each holding "name" and "url".
     */
    private ArrayList<HashMap<String, String>> horizontal_ad = new ArrayList<>();
    /**
     * Index into horizontal_ad of the headline being shown. It is -1 until news_marquee loads
     * data, and the click handler does nothing while it is -1.
     */
    private int loop = -1;
    /**
     * Set during one click when any replacement symbol matched, then reset so the next click
     * starts from false.
     */
    private boolean isreplce = false;
    GlobalVariable global;

    public Tab_news() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_news, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initview must run first because the loaders write to newstitle, and
        // opensql must run before any cursor method uses dbHelper.
        initview();
        opensql();
        //輪播訊息
        news_marquee();
        //新聞列表
        news_classification();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closeDatabase();
        // The timer may already have been cancelled by clearData; cancelling a java.util.Timer
        // again has no effect.
        timer.cancel();
    }

    //關閉資料庫
    private void closeDatabase() {
        dbHelper.closeDataBase();
    }

    //開啟資料庫
    private void opensql() {
        dbHelper = new DbHelper(getActivity());
        dbHelper.openDatabase();
    }

    //取得輪播訊息DB資料
    public Cursor MarqueeCursor() {
        // Each query method moves its cursor to the first row and returns it still open; the
        // caller must close it.
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM horizontal_ad ORDER BY sequence ASC", null);
        cursor.moveToFirst();
        return cursor;
    }

    //取得新聞父類別
    public Cursor NewsCursor() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM news_classification WHERE parent_sid = 0 ORDER BY sequence ASC", null);
        cursor.moveToFirst();
        return cursor;
    }

    //取得新聞子類別
    public Cursor NewschildCursor(int sid) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // sid is an int, so it is concatenated directly into the WHERE clause.
        Cursor cursor = database.rawQuery("SELECT * FROM news_classification WHERE parent_sid = " + sid + " ORDER BY sequence ASC", null);
        cursor.moveToFirst();
        return cursor;
    }

    //取得網址替換符號
    public Cursor replacr_chr() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // The click handler reads column 0 as the text to find and column 1 as its replacement.
        Cursor cursor = database.rawQuery("SELECT * FROM replace_symbols", null);
        cursor.moveToFirst();
        return cursor;
    }

    private void initview() {
        // Views are looked up through the activity, which works once this fragment's layout is
        // attached to it.
        expand_webtitle = (ExpandableListView) getActivity().findViewById(R.id.expand_webtitle);
        newstitle = (TextView) getActivity().findViewById(R.id.newstitle);
        newstitle.setSingleLine(true);
        // The application object must be a GlobalVariable, or this cast throws ClassCastException.
        global = (GlobalVariable) getActivity().getApplicationContext();
    }

    public void news_marquee() {
        horizontal_ad.clear();
        Cursor get_marquee = MarqueeCursor();//取得資料資料
        // Columns 6 and 7 are read by position, so they follow the table's column order returned
        // by SELECT *.
        for (int i = 0; i < get_marquee.getCount(); i++) {
            HashMap<String, String> marquee = new HashMap<>();
            get_marquee.moveToPosition(i);
            marquee.put("name", get_marquee.getString(6));
            marquee.put("url", get_marquee.getString(7));
            horizontal_ad.add(marquee);
        }
        get_marquee.close();

        // Needs at least one headline row; with an empty table get(0) throws
        // IndexOutOfBoundsException.
        loop = 0;//無設定動面時，預設值
        newstitle.setText(horizontal_ad.get(loop).get("name"));
        // news() blanks the text just set; news_classification later sets item 0 again.
        news();

        newstitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (global.checkNet()) {
                    if (loop != -1) {
                        String replceUrl = null;
                        Cursor replcechr = replacr_chr();
                        Fragment marquee_web = new News_marquee_web();
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        Bundle uri = new Bundle();
                        for (int i = 0; i < replcechr.getCount(); i++) {
                            replcechr.moveToPosition(i);
                            //判斷網址是否需要替換符號
                            if (news_url(loop).indexOf(replcechr.getString(0)) > -1) {
                                isreplce = true;
                                Log.i("替換前", String.valueOf(news_url(loop).indexOf(replcechr.getString(0))));
                                Log.i("替換前", news_url(loop));
                                Log.i("替換字符", replcechr.getString(0) + "----->" + replcechr.getString(1));
                                //進行網址符號替換
                                if (i == 0) {
                                    // Example: rows (" ", "%20") and ("|", "%7C") with URL "a b|c"
                                    // give "a%20b|c" at row 0; row 1 then works on that result and
                                    // gives "a%20b%7Cc".
                                    replceUrl = news_url(loop).replace(replcechr.getString(0), replcechr.getString(1));
                                }
                                if (i > 0) {
                                    Log.i("替換前", String.valueOf(news_url(loop).indexOf(replcechr.getString(0))));
                                    Log.i("替換前", news_url(loop));
                                    Log.i("替換字符", replcechr.getString(0) + "----->" + replcechr.getString(1));
                                    replceUrl = (replceUrl == null ? news_url(loop) : replceUrl).replace(replcechr.getString(0), replcechr.getString(1));
                                }
                            }
                        }
                        replcechr.close();
                        // When no row matched, the unmodified URL is passed instead.
                        if (isreplce) {
                            Log.i("替換後", replceUrl);
                            uri.putString("url", replceUrl);
                            isreplce = false;
                        } else uri.putString("url", news_url(loop));

                        marquee_web.setArguments(uri);
                        ft.replace(R.id.realtabcontent, marquee_web);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.addToBackStack(null);
                        // Runs before commit, so the timer stops and the database closes before
                        // the web page replaces this fragment.
                        clearData();
                        ft.commit();
                    }
                } else {
                    Toast.makeText(getActivity(), "無網路連線請檢查網路狀態", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private void news_classification() {
        levl1.clear();
        levl2.clear();
        // Resets to item 0 and restores its text, because news() cleared the headline.
        loop = 0;//無設定動面時，預設值
        newstitle.setText(horizontal_ad.get(loop).get("name"));
        //新聞列表
        Cursor getClassification = NewsCursor();
        for (int i = 0; i < getClassification.getCount(); i++) {
            getClassification.moveToPosition(i);
            // Keeps only rows whose column 5 is 0; column 4 is the sid used to fetch that group's
            // children.
            if (getClassification.getInt(5) == 0) {//判斷父類別
                Map<String, String> class_name = new HashMap<>();//設定item 1
                class_name.put("name_class", getClassification.getString(6));
                // "sequence" is stored, but the adapter binds only "name_class".
                class_name.put("sequence", getClassification.getString(10));
                int classID = getClassification.getInt(4);
                levl1.add(class_name);//父層
                List<Map<String, String>> children = new ArrayList<>();
                //抓取子層
                Cursor getchild = NewschildCursor(classID);
                for (int j = 0; j < getchild.getCount(); j++) {//設定 item 2
                    Map<String, String> class_child = new HashMap<String, String>();
                    getchild.moveToPosition(j);
                    class_child.put("child_name", getchild.getString(6));
                    class_child.put("class_sid", getchild.getString(4));
                    children.add(class_child);
                }
                getchild.close();
                // Added even when children is empty, so group indexes stay aligned with levl1.
                levl2.add(children);//子層
            }
        }
        getClassification.close();
        // Binds group key "name_class" to text_expand_t1 and child key "child_name" to
        // text_expand_t2.
        ExpandableListAdapter adapter = new SimpleExpandableListAdapter(getActivity(), levl1, R.layout.custom_expandable_t1, new String[]{"name_class"}, new int[]
                {R.id.text_expand_t1}, levl2, R.layout.custom_expandable_t2, new String[]{"child_name"}, new int[]{R.id.text_expand_t2});
        expand_webtitle.setAdapter(adapter);
        //預設展開所有群組
        for (int i = 0; i < levl1.size(); i++) {
            expand_webtitle.expandGroup(i);
        }
        expand_webtitle.setOnChildClickListener(class_sel);
    }

    private ExpandableListView.OnChildClickListener class_sel = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            Fragment child_list = new News_child_list();
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Bundle sid = new Bundle();
            // The positions index levl2 directly, and the stored sid string is parsed back to an
            // int.
            sid.putInt("class_sid", Integer.parseInt(levl2.get(groupPosition).get(childPosition).get("class_sid")));
            child_list.setArguments(sid);
            ft.replace(R.id.realtabcontent, child_list, child_list.getClass().getSimpleName());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(null);
            clearData();
            ft.commit();

            // Returning false leaves the click not marked as consumed.
            return false;
        }
    };

    //動態切換
    private void news() {
        newstitle.setText("");
        // Daemon timer: the first tick comes after 3000 ms, then one every 5000 ms. TimerTask runs
        // on the timer's own thread, so the TextView update is posted to the UI thread.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disnews();
                    }
                });

            }
        }, 3000, 5000);
    }

    private void disnews() {
        // Wraps at the list size: with 3 items loop goes 0, 1, 2, then back to 0.
        loop++;
        if (loop == horizontal_ad.size()) {
            loop = 0;
        }
        newstitle.setText(horizontal_ad.get(loop).get("name"));
    }

    private String news_url(int pos) {
        return horizontal_ad.get(pos).get("url");
    }

    private void clearData(){
        levl1.clear();
        levl2.clear();
        horizontal_ad.clear();
        timer.cancel();
        dbHelper.closeDataBase();
    }
}
