/*
 * Stores and queries chat room messages in the SQLite table table_msg, through a DBHelper created
 * for each instance. insert flattens a RoomMsg into columns, with the sender saved as a JSON
 * string, and selectLast100MsgIds reads back message ids for one room.
 */
package com.dordenix.imili.util.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.dordenix.imili.bean.IBean;
import com.dordenix.imili.bean.RoomMsg;
import com.dordenix.imili.util.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class RoomDao extends IDao {

    private DBHelper helper;

    public RoomDao(Context context) {
        helper = new DBHelper(context);
    }

    public RoomDao(Context context, int version) {
        helper = new DBHelper(context, version);
    }

    @Override
    public int insert(IBean bean) {
        try {
            Log.i("ContentValues", "insert => " + JSONObject.toJSONString(bean));
            // A bean that is not a RoomMsg throws ClassCastException here, and the catch turns it
            // into a return value of 0.
            RoomMsg message = (RoomMsg) bean;
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("msg_room", message.getRoom());
            values.put("msg_from_user", JSONObject.toJSONString(message.getFromUser()));
            values.put("msg_content", message.getContent());
            // A null date throws when it is unboxed, so no row is written and the method returns
            // 0.
            values.put("msg_date", message.getDate().longValue());
            values.put("msg_ext1", "");
            values.put("msg_ext2", "");
            values.put("msg_ext3", "");
            values.put("msg_ext4", "");
            db.insert("table_msg", null, values);
            db.close();
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public List<String> selectLast100MsgIds(String rommId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Offset 0 and count 100 bind to limit ?,?, so at most 100 ids come back, highest msg_id
        // first. A room with no rows gives an empty list.
        String sql = "select msg_id from table_msg where msg_room=? order by msg_id desc limit ?,?";
        String[] params = {rommId, "0", "100"};
        Cursor cursor = db.rawQuery(sql, params);
        List<String> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(cursor.getString(cursor.getColumnIndex("msg_id")));
        }
        cursor.close();
        return result;
    }
}
