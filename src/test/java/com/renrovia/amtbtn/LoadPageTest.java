package com.renrovia.amtbtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.ProgressBar;

import com.renrovia.amtbtn.Get_web_data.SQL_data.DbHelper;
import com.renrovia.amtbtn.Setting.GlobalVariable;
import com.renrovia.amtbtn.host.Phone;
import com.renrovia.amtbtn.host.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LoadPageTest {
    private static final String[] TABLES = {"fabo", "fabo_classification", "horizontal_ad", "media", "media_classification",
            "media_wh", "news", "news_classification", "onlinetv", "onlinetv_ad", "onlinetv_classification", "replace_symbols"};

    @Before
    public void server() {
        StubServer.start();
    }

    @After
    public void reloadServerData() {
        StubServer.stop();
    }

    @Test
    public void syncHoldsExactlyTheServerRowsAfterTheyChange() throws Exception {
        LoadPage loadPage = Phone.launch(true);
        assertEquals(12, ((ProgressBar) loadPage.findViewById(R.id.Bar_loadpage)).getProgress());
        assertMainStarted(loadPage);
        assertTablesMatchServer();

        JSONArray news = StubServer.table("news");
        news.put(new JSONObject(news.getJSONObject(0).toString()).put("sid", 6).put("name", "新增消息"));
        JSONObject book = StubServer.table("fabo").getJSONObject(1);
        book.put("updatedate", book.getLong("updatedate") + 60).put("bookcname", "新書名");
        StubServer.table("horizontal_ad").remove(0);
        StubServer.table("replace_symbols").remove(0);
        assertMainStarted(Phone.launch(true));
        assertTablesMatchServer();
    }

    @Test
    public void withoutNetworkItOpensMain() {
        ConnectivityManager connectivity = (ConnectivityManager) Phone.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoadPage loadPage = Phone.launch(true);
        assertEquals("無網路無法更新資料", ShadowToast.getTextOfLatestToast());
        assertMainStarted(loadPage);
    }

    @Test
    public void refusedStoragePermissionFinishes() {
        LoadPage loadPage = Phone.launch(false);
        assertEquals("無授與權限無法下載資料！！！", ShadowToast.getTextOfLatestToast());
        assertTrue(loadPage.isFinishing());
        assertNull(shadowOf(loadPage).getNextStartedActivity());
    }

    @Test
    public void unreachableServerMarksTheErrorAndOpensMain() {
        StubServer.stop();
        LoadPage loadPage = Phone.launch(true);
        assertEquals("連線失敗無法更新資料", ShadowToast.getTextOfLatestToast());
        assertTrue(((GlobalVariable) Phone.application()).connectErro);
        assertMainStarted(loadPage);
    }

    private static void assertMainStarted(LoadPage loadPage) {
        assertEquals(Main.class.getName(), shadowOf(loadPage).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertTablesMatchServer() throws Exception {
        for (String table : TABLES) {
            Cursor cursor = new DbHelper(Phone.application()).getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
            Set<String> local = new HashSet<>();
            Set<String> served = new HashSet<>();
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) row.append(cursor.getString(i)).append('|');
                local.add(row.toString());
            }
            JSONArray rows = StubServer.table(table);
            for (int r = 0; r < rows.length(); r++) {
                StringBuilder row = new StringBuilder();
                for (String column : cursor.getColumnNames()) row.append(rows.getJSONObject(r).optString(column)).append('|');
                served.add(row.toString());
            }
            cursor.close();
            assertEquals(table, served, local);
        }
    }
}
