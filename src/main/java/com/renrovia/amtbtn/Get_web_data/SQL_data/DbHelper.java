/*
 * Opens the SQLite database amtbtn.db. createDatabase fills it once from the SQL script in assets.
 * onCreate and onUpgrade do nothing, so tables exist only if createDatabase runs before the first
 * open.
 */
package com.renrovia.amtbtn.Get_web_data.SQL_data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "amtbtn.db";
    //assets內的table結構
    private static final String SCHEMA = "amtbtn.sql";
    private final Context context;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    //資料庫不存在時依schema建立所有table
    public void createDatabase() throws IOException {
        // Returns once the file exists, so the script runs at most once, and even an empty file
        // stops it.
        if (context.getDatabasePath(DATABASE_NAME).exists()) return;
        InputStream in = context.getAssets().open(SCHEMA);
        // The "\\A" delimiter makes next() return the whole stream as one string.
        String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        SQLiteDatabase db = getWritableDatabase();
        // The script is split on every semicolon. Blank pieces, such as the text after the last
        // one, are skipped.
        for (String sql : schema.split(";")) {
            if (sql.trim().length() > 0) db.execSQL(sql);
        }
    }

    public void openDatabase() {
        getWritableDatabase();
    }

    public void closeDataBase() {
        close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
