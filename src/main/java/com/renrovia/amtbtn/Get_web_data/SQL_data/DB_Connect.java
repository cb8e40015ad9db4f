/*
 * Gathers SQLite table names as string constants in one interface, and by extending BaseColumns
 * also exposes the standard _ID and _COUNT column names to every implementer.
 */
package com.renrovia.amtbtn.Get_web_data.SQL_data;

import android.provider.BaseColumns;

public interface DB_Connect extends BaseColumns {
    String TABLE_MEDIA_CLASSIFICATION = "media_classification";
    String TABLE_MEDIA = "media";
    String TABLE_MEDIA_WH = "media_wh";
    String TABLE_FABO = "fabo";
    String TABLE_FABO_CLASSIFICATION = "fabo_classification";
    String TABLE_NEWS = "news";
    String TABLE_NEWS_CLASSIFICATION = "news_classification";
    String TABLE_ONLINETV = "onlinetv";
    String TABLE_ONLINETV_AD = "onlinetv_ad";
    String TABLE_ONLINETV_CLASSIFICATION = "onlinetv_classification";
    String TABLE_REAPLACE_SYMBOLS = "replace_symbols";
    String TABLE_HORIZONTAL = "horizontal_ad";

}
