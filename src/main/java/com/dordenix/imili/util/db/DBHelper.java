/*
 * Opens the imili.db SQLite database and creates its single message table; the version defaults to
 * 1, and a higher one only reruns that create.
 */
package com.dordenix.imili.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "imili.db";

    public DBHelper(Context context) {
        this(context, 1);
    }

    public DBHelper(Context context, int version) {
        super(context, DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists table_msg (msg_id integer primary key autoincrement, "
                + "msg_room text, msg_from_user text, msg_content text, msg_date integer, "
                + "msg_ext1 text, msg_ext2 text, msg_ext3 text, msg_ext4 text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The create uses if not exists, so an upgrade leaves an existing table_msg and its
        // columns unchanged.
        onCreate(db);
    }
}
