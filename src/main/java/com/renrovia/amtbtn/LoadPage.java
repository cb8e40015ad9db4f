/*
 * Refreshes a local SQLite copy of twelve server tables, then hands off to Main. onCreate opens
 * the database and checks the network. On Android 6.0 and later it also checks the storage
 * permission before getdata runs; the failure paths start Main or finish instead. getdata probes
 * the server and builds one URL per table, using the table name encoded by
 * PublckeyEncoded.encryptRSA as the query value; loadjsondata then downloads each one. Each
 * downloaded result is merged by updateData(String,String), which parses rows into the shared
 * JsonData list and runs delete, insert and timestamp-based update passes on that table before
 * clearing the list.
 */
package com.renrovia.amtbtn;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovia.amtbtn.Get_web_data.Download.Json.JsonCallBack;
import com.renrovia.amtbtn.Get_web_data.Download.Json.JsonDownload_data;
import com.renrovia.amtbtn.Get_web_data.SQL_data.DbHelper;
import com.renrovia.amtbtn.RSA.PublckeyEncoded;
import com.renrovia.amtbtn.Setting.GlobalVariable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadPage extends AppCompatActivity {

    private TextView text_loadpage;
    /**
     * Order matters: the array length is the progress maximum, and cleardata treats entry 11 as
     * the one table whose sid is read from column 3 instead of column 4.
     */
    private String[] table_array = {"fabo","fabo_classification","horizontal_ad","media","media_classification",
            "media_wh","news","news_classification","onlinetv","onlinetv_ad","onlinetv_classification","replace_symbols"};
    /**
     * Rows parsed for the table currently being merged; filled and cleared inside each
     * updateData(String,String) call and read by cleardata, addData and
     * updateData(String,ArrayList) in between.
     */
    private ArrayList<HashMap<String,Object>> JsonData = new ArrayList<>();
    private String DataURL = "https://www.service.example/test_app_json_all.php?e=";
    /**
     * Raw JSON strings of finished downloads; its size reaching table_array.length is what moves
     * the screen on to Main.
     */
    private ArrayList<String> jsonData = new ArrayList<String>();
    /**
     * Count of finished downloads, used as the progress bar value out of table_array.length.
     */
    private int loop = 0;
    private ProgressBar pBar;
    private String encryptedName;
    private final int RESQUEST_PERMIS_READ_FILE = 0;
    private DbHelper dbHelper;
    private final static boolean DEVELOPER_MODE = true;
    GlobalVariable global;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This policy logs disk and network access on this thread through penaltyLog and adds no
        // other penalty, so the database and network calls below are reported, not stopped.
        if (Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build();
            StrictMode.setThreadPolicy(policy);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_page);
        // intitview must run before checkNet because it is what assigns global.
        openDatabase();
        intitview();
        if (!global.checkNet()){
            Toast.makeText(this,"無網路無法更新資料",Toast.LENGTH_SHORT).show();
            startActivity(new Intent().setClass(this, Main.class));
            finish();
        }else{
            //有網路
            //檢查版本讀寫權限的問題
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                // Without the storage permission, getdata waits until onRequestPermissionsResult
                // reports a grant.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RESQUEST_PERMIS_READ_FILE);
                    // Permission has not been granted and must be requested.
                } else {
                    getdata();
                }
            }else {
                // Android version is lesser than 6.0
                getdata();
            }
        }

    }

    private void intitview() {
        global = (GlobalVariable)getApplicationContext();
        text_loadpage = (TextView)findViewById(R.id.text_loadpage);
        pBar = (ProgressBar)findViewById(R.id.Bar_loadpage);
        pBar.setProgress(0);
        // One step per table, so twelve steps for the names in table_array.
        pBar.setMax(table_array.length);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode) {
            case RESQUEST_PERMIS_READ_FILE:
                // An empty grantResults, as from a cancelled request, is handled like a denial:
                // this screen closes without starting Main.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getdata();
                } else {
                    Toast.makeText(LoadPage.this,
                            "無授與權限無法下載資料！！！",Toast.LENGTH_SHORT).show();
                    LoadPage.this.finish();
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override
    public  void onDestroy(){
        super.onDestroy();
        dbHelper.closeDataBase();
    }
    //開啟SQLite資料庫
    private void openDatabase() {
        dbHelper = new DbHelper(this);
        try {
            dbHelper.createDatabase();
            dbHelper.openDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //取出目前table cursor
    private Cursor gettable(String tableName){
        SQLiteDatabase db = dbHelper.getReadableDatabase(); //資料庫物件

        // Holds every row of the table, positioned on the first row; the caller must close it.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
        cursor.moveToFirst();
        return cursor;
    }
    //搜索Table
    private Cursor searchdata(String tableName,Object sid){
        SQLiteDatabase db = dbHelper.getReadableDatabase(); //資料庫物件

        Cursor cursor;

        //搜尋sid的資料來源
        if(sid.toString().matches("[0-9]+"))
            cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE sid = " + sid, null);
        else
            cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE sid = ?", new String[]{sid.toString()});
        cursor.moveToFirst();
        return cursor;
    }
    //add SQL Table
    private void addSQL(String TableName,HashMap<String,Object> Jsonlist,ArrayList<String> CloumName){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        for(int i = 0;i < CloumName.size() ; i++){
            // A value made only of digits is stored as a Long, e.g. "0042" becomes 42; "-5" or
            // "1.5" stay text. A digit string beyond the long range makes Long.valueOf throw
            // NumberFormatException. Jsonlist must hold every name in CloumName, since a missing
            // key gives null and toString throws.
            if(Jsonlist.get(CloumName.get(i)).toString().matches("[0-9]+"))
                values.put(CloumName.get(i),Long.valueOf(Jsonlist.get(CloumName.get(i)).toString()));
            else
                values.put(CloumName.get(i),Jsonlist.get(CloumName.get(i)).toString());
        }
        db.insert(TableName,null,values);
    }

    //update SQL Table
    private void updateSQL(String TableName,HashMap<String,Object> Jsonlist,ArrayList<String> CloumName){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        for(int i = 0;i < CloumName.size() ; i++){
            //Long轉型只能用在整數的類型
            if(Jsonlist.get(CloumName.get(i)).toString().matches("[0-9]+"))
                values.put(CloumName.get(i),Long.valueOf(Jsonlist.get(CloumName.get(i)).toString()));
            else
                values.put(CloumName.get(i),Jsonlist.get(CloumName.get(i)).toString());
        }
        // The row to overwrite is picked by the map's own sid, inlined or bound by the same digit
        // test as searchdata.
        if(Jsonlist.get("sid").toString().matches("[0-9]+"))
            db.update(TableName,values," sid = " + Jsonlist.get("sid"),null);
        else
            db.update(TableName,values," sid = ?",new String[]{Jsonlist.get("sid").toString()});
    }
    private void deleteSQL(String TableName,Object sid){
        //刪除資料來源
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(sid.toString().matches("[0-9]+"))
            db.delete(TableName," sid = " + sid,null);
        else
            db.delete(TableName," sid = ?",new String[]{sid.toString()});
    }


    //取得所有資料
    private void getdata(){
        String terget_url = "https://www.service.example";
        text_loadpage.setText("更新中.....");
        ArrayList<String> data = new ArrayList<>();
        PublckeyEncoded RSAhelper = new PublckeyEncoded();
        RSAhelper.initKey();
        try{
            URL testConnect = new URL(terget_url);
            HttpURLConnection connection = (HttpURLConnection) testConnect.openConnection();
            // The root address is only a reachability probe with a 3-second connect timeout; any
            // response code except 404 counts as reachable.
            connection.setConnectTimeout(3000);
            connection.connect();
            if(connection.getResponseCode()!=HttpURLConnection.HTTP_NOT_FOUND){
                //正常連線
                //新增到URL
                for(int i = 0; i < table_array.length;i++){
                    //加密後的+號需編碼為%2B才能放進網址
                    encryptedName = RSAhelper.encryptRSA(this,table_array[i]).replace("+","%2B");
                    // Newlines are stripped from the whole URL, and + was already turned into %2B,
                    // so the encoded name stays one query value; data index i stays paired with
                    // table_array index i.
                    data.add((DataURL + encryptedName).replace("\n",""));
                }
            }
            else{
                //無法連線
                global.connectErro = true;
                startActivity(new Intent().setClass(this, Main.class));
                finish();
            }
            connection.disconnect();
        }catch (Exception e){
            //Handle exception
            e.printStackTrace();
            // After an exception the download loop below only covers URLs added before it, and
            // connectErro makes Main show its warning.
            global.connectErro = true;
            Toast.makeText(this,"連線失敗無法更新資料",Toast.LENGTH_SHORT).show();
            startActivity(new Intent().setClass(this, Main.class));
            finish();
        }

        //從URL下載JSON DATA
        for(int i = 0;i < data.size() ;i++){
            // Each call carries its own table name so the callback knows which table its result
            // belongs to.
            loadjsondata(data.get(i),table_array[i]);
        }

    }
    //送出要請求的json網址
    private void loadjsondata(String jsonUrl , String jasonName) {
        //---get the JSON String from server---
        JsonDownload_data download_data = new JsonDownload_data(new JsonCallBack(){
            @Override
            public void onTaskComplete(Object result) {
                // A result of "N" starts Main and finishes this screen without counting toward
                // progress; any other result is merged as JSON text for jasonName.
                if(!result.equals("N"))
                {
                    jsonData.add((String) result);
                    updateData((String) result, jasonName);
                    loop++;
                    pBar.setProgress(loop);

                    // Only non-"N" results are added to jsonData, so a single "N" result means
                    // this count never reaches twelve in that run.
                    if (jsonData.size() == table_array.length) {
                            text_loadpage.setText("更新完成");
                            startActivity(new Intent().setClass(LoadPage.this, Main.class));
                            finish();

                    }
                }
                else
                {
                    startActivity(new Intent().setClass(LoadPage.this, Main.class));
                    finish();

                }
            }
        });
        download_data.setJsonName(jasonName);
        download_data.execute(jsonUrl);
    }
    private void updateData(String jsonString,String tableName){

        // The table's own columns decide which JSON fields are read, and tableCount is taken
        // before any insert below.
        Cursor getcursor = gettable(tableName);

        ArrayList<String> CloumName = new ArrayList<>();

        int tableCount = getcursor.getCount();

        CloumName.clear();

        for (int i = 0; i < getcursor.getColumnCount(); i++) {

            CloumName.add(getcursor.getColumnName(i));
        }
        //jsondata -> Tabledata
        try {
            JSONObject jsonResponse = new JSONObject(jsonString);
            //將json接出來的字串放到陣列
            JSONArray jsonMainNode = jsonResponse.optJSONArray(tableName);
            for (int i = 0; i < jsonMainNode.length(); i++) {
                JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
                //取出hashmap
                HashMap<String, Object> json = new HashMap<>();
                for (int j = 0; j < CloumName.size(); j++) {
                    //轉成hashmap/PHP回傳的Jsondata為陣列故需要先轉換才讀取得出來
                    //放到json型態hashmap
                    json.put(CloumName.get(j),jsonChildNode.optString(CloumName.get(j)));
                }
                //存到列表
                JsonData.add(json);
            }
            //DirectData
            if(tableCount == 0) {
                //資料庫為空值則直接新增資料
                for (int i = 0; i < JsonData.size(); i++) {
                        addSQL(tableName, JsonData.get(i), CloumName);
                }
            }

            //清除資料
            cleardata(tableName,getcursor);
            //新增資料
            addData(tableName, CloumName);
            //更新資料
            updateData(tableName, CloumName);
            JsonData.clear();
            //清除

            dbHelper.closeDataBase();
        } catch (JSONException e) {
            Toast.makeText(this, "Error" + e.toString(), Toast.LENGTH_SHORT).show();
        } finally {
            getcursor.close();
        }
    }

    private void cleardata(String TableName,Cursor tableCursor){
        int clear = 0;
        for (int i = 0; i < tableCursor.getCount(); i++) {
            tableCursor.moveToPosition(i);
            // clear counts the JsonData rows whose sid differs from this stored row's sid; it
            // equals JsonData.size() only when no JSON row matches.
            for (int j = 0; j < JsonData.size(); j++) {
                if (TableName.equals(table_array[11])) {//判斷為否則刪除
                    if (!tableCursor.getString(3).equals(JsonData.get(j).get("sid"))) {
                        clear++;
                    }
                } else {
                    if (!tableCursor.getString(4).equals(JsonData.get(j).get("sid"))) {
                        clear++;
                    }
                }
            }
            //JsonData長度則為SQLite不存在的sid將被刪除
            if (clear == JsonData.size()) {
                // With JSON sids 1, 2 and 3 and a stored sid 7, clear reaches 3 and row 7 is
                // deleted. With an empty JsonData, 0 equals 0, so every stored row is deleted.
                if (!TableName.equals(table_array[11])) {
                    deleteSQL(TableName,tableCursor.getString(4));

                } else {
                    deleteSQL(TableName,tableCursor.getString(3));
                }
            }
            // Reset for each stored row so counts don't carry over.
            clear = 0;
        }
    }

    private void addData(String TableName,ArrayList<String> CloumName){

        for(int i = 0;i < JsonData.size() ; i++) {
            //如果table有相同的sid則不可新增
            Cursor isnew = searchdata(TableName,JsonData.get(i).get("sid"));
            // Inserts only when no stored row has this sid, so running again with the same JSON
            // adds nothing.
            if (isnew.getCount() == 0) {
                    addSQL(TableName, JsonData.get(i), CloumName);
                    isnew.close();
            }
            if (isnew != null)
                isnew.close();
        }
    }

    private void updateData(String TableName,ArrayList<String> CloumName) {

        //比較updatedate是否較新
        for (int i = 0; i < JsonData.size(); i++) {
            try {
                Cursor serch = searchdata(TableName,JsonData.get(i).get("sid"));
                // Only digit-only updatedate values are compared. Column 2 is read as the stored
                // update time; when it reads "null" or "<null>", createdate is compared against
                // column 0 instead. E.g. a JSON updatedate of 20 against a stored 15 rewrites the
                // row, while 15 against 20 leaves it.
                if (JsonData.get(i).get("updatedate").toString().matches("[0-9]+")) {
                    if (!serch.getString(2).equals("<null>") && !serch.getString(2).equals("null")) {
                        if (Long.valueOf(String.valueOf(JsonData.get(i).get("updatedate"))) > Long.valueOf(serch.getString(2))) {
                            updateSQL(TableName, JsonData.get(i), CloumName);
                        }
                    } else {
                        if (Long.valueOf(String.valueOf(JsonData.get(i).get("createdate"))) > Long.valueOf(serch.getString(0))) {
                            updateSQL(TableName, JsonData.get(i), CloumName);
                        }
                    }
                }
                serch.close();
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
            }
        }
    }

}
