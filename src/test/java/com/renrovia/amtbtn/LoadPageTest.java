/*
 * Tests LoadPage, the start screen that syncs twelve server tables into the local SQLite database
 * and then starts Main. Each test starts the stub server and stops it afterwards, and
 * Phone.launch(true/false) grants or refuses storage permission. The cases are a full sync, a
 * resync after rows are added, changed and removed, no network, refused permission, and an
 * unreachable server. Two more cases use a TLS server that answers every table request with a
 * malformed status line, and one table whose response cannot be built while the other eleven still
 * sync.
 */
package com.renrovia.amtbtn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.ProgressBar;
import android.widget.TextView;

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

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class LoadPageTest {
    /**
     * The twelve synced tables; assertTablesMatchServer compares each one with the stub server's
     * JSON.
     */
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
        // The progress bar ends at 12, one step per table.
        assertEquals(12, ((ProgressBar) loadPage.findViewById(R.id.Bar_loadpage)).getProgress());
        assertMainStarted(loadPage);
        assertTablesMatchServer(TABLES);

        // Adds a news row with sid 6, renames a book and moves its updatedate 60 forward, and
        // removes the first horizontal_ad and replace_symbols rows. The second launch must then
        // apply inserts, updates and deletes alike.
        JSONArray news = StubServer.table("news");
        news.put(new JSONObject(news.getJSONObject(0).toString()).put("sid", 6).put("name", "新增消息"));
        JSONObject book = StubServer.table("fabo").getJSONObject(1);
        book.put("updatedate", book.getLong("updatedate") + 60).put("bookcname", "新書名");
        StubServer.table("horizontal_ad").remove(0);
        StubServer.table("replace_symbols").remove(0);
        assertMainStarted(Phone.launch(true));
        assertTablesMatchServer(TABLES);
    }

    @Test
    public void withoutNetworkItOpensMain() {
        ConnectivityManager connectivity = (ConnectivityManager) Phone.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, LoadPage skips the sync, shows a toast, and still opens Main.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoadPage loadPage = Phone.launch(true);
        assertEquals("無網路無法更新資料", ShadowToast.getTextOfLatestToast());
        assertMainStarted(loadPage);
    }

    @Test
    public void refusedStoragePermissionFinishes() {
        LoadPage loadPage = Phone.launch(false);
        assertEquals("無授與權限無法下載資料！！！", ShadowToast.getTextOfLatestToast());
        // Refused permission finishes the screen without starting any activity.
        assertTrue(loadPage.isFinishing());
        assertNull(shadowOf(loadPage).getNextStartedActivity());
    }

    @Test
    public void unreachableServerMarksTheErrorAndOpensMain() {
        StubServer.stop();
        LoadPage loadPage = Phone.launch(true);
        assertEquals("連線失敗無法更新資料", ShadowToast.getTextOfLatestToast());
        // The app-wide connectErro flag records the failed connection.
        assertTrue(((GlobalVariable) Phone.application()).connectErro);
        assertMainStarted(loadPage);
    }

    @Test
    public void aProtocolErrorOnEachTableTakesTheFailureBranch() throws Exception {
        // Replaces the stub server with a TLS server socket on loopback port 443, using the key
        // store named by the stubs.dir property.
        StubServer.stop();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.dir") + "/keys/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> answerTablesWithABrokenStatusLine(server)).start();
            LoadPage loadPage = Phone.launch(true);
            // The root request succeeds, so no failure toast appears and the status text stays on
            // its updating message.
            assertNull(ShadowToast.getLatestToast());
            assertEquals("更新中.....", ((TextView) loadPage.findViewById(R.id.text_loadpage)).getText().toString());
            assertMainStarted(loadPage);
            int[] more = {0}; // each of the other tables opens Main again
            // Drains every further started activity while waiting, until it has counted 11 more,
            // i.e. 12 tables minus the one already asserted.
            Phone.runUntil(() -> {
                while (shadowOf(loadPage).getNextStartedActivity() != null) more[0]++;
                return more[0] == 11;
            });
        }
    }

    @Test
    public void aTableTheServerDropsLeavesTheOthersInTheirOwnTables() throws Exception {
        // Appends an element whose toString throws, so the fabo response cannot be produced. The
        // other eleven tables still move the bar to 11 and are compared from index 1, since fabo
        // is TABLES[0].
        StubServer.table("fabo").put(new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException("the server drops the connection");
            }
        });
        LoadPage loadPage = Phone.launch(true);
        assertMainStarted(loadPage);
        ProgressBar bar = loadPage.findViewById(R.id.Bar_loadpage);
        Phone.runUntil(() -> bar.getProgress() == 11);
        assertTablesMatchServer(Arrays.copyOfRange(TABLES, 1, 12));
    }

    /** Answers GET / with 200 and every other request with a status line that is not HTTP, until the socket closes. */
    private static void answerTablesWithABrokenStatusLine(ServerSocket server) {
        try {
            // Each pass serves one connection. accept throws once the test's try-with-resources
            // closes the server socket, which ends the loop.
            while (true) {
                try (Socket client = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
                    String request = in.readLine();
                    // Reads and discards header lines up to the blank line that ends them, so the
                    // reply is sent only after the whole request has arrived.
                    for (String header = request; header != null && !header.isEmpty(); header = in.readLine()) {
                        // the request's headers, unread
                    }
                    // Only the exact root request gets a valid 200. A table request gets "abc"
                    // where the numeric status code belongs.
                    String status = "GET / HTTP/1.1".equals(request) ? "200 OK" : "abc OK";
                    // Content-Length 2 matches the two-byte body OK, and Connection: close
                    // together with the closing socket ends each exchange.
                    client.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK").getBytes(UTF_8));
                }
            }
        } catch (IOException closed) {
            // the test is over
        }
    }

    private static void assertMainStarted(LoadPage loadPage) {
        assertEquals(Main.class.getName(), shadowOf(loadPage).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertTablesMatchServer(String... tables) throws Exception {
        for (String table : tables) {
            // Each local row becomes its column values joined with '|'. The sets ignore row order
            // and collapse identical rows.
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
                // Server rows are built in the cursor's column order, and optString yields an
                // empty string for a key the JSON row lacks.
                for (String column : cursor.getColumnNames()) row.append(rows.getJSONObject(r).optString(column)).append('|');
                served.add(row.toString());
            }
            cursor.close();
            assertEquals(table, served, local);
        }
    }
}
