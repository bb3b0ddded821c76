/*
 * Stores chat messages in a local SQLite database, with one table for one-to-one messages and one
 * for group messages, both tagged with the local account in the owner column. Init must run before
 * any other method, because each one uses the helper it creates. Reads page through messages
 * newest first with LIMIT and OFFSET and map each row to a message object; inserts map the object
 * back to a row and write the new row id into it; acknowledgements set the server id and a zero
 * status. All public methods are static synchronized on the class, so calls from different threads
 * run one at a time.
 */
package cn.evvomex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.model.ImsGroupMessage;
import cn.evvomex.model.ImsMessage;

/**
 * 本地消息库(SQLite)
 */
public class DBMgr {

    private static final String TABLE_IMS_MSG = "ims_msg";
    private static final String TABLE_GROUP_MSG = "group_msg";
    /**
     * Shared column list; the group table appends groupid, fromname and linkname to it, so
     * FromCursor and ToValues serve both tables.
     */
    private static final String MSG_COLUMNS = "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " owner INTEGER, uid TEXT, fromid INTEGER, toid INTEGER, time INTEGER, message TEXT,"
            + " fontsize INTEGER, fontcolor INTEGER, fontflag INTEGER, fontface TEXT, status INTEGER,"
            + " bmpcount INTEGER, bmpnum INTEGER, width TEXT, height TEXT, resources TEXT, httpdata TEXT,"
            + " audiocount INTEGER, redid INTEGER, redmoney INTEGER, remark TEXT";

    /**
     * Null until Init runs; the helper opens the database on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private static SQLiteOpenHelper m_helper;

    public static void Init(Context context) {
        // Uses the application context so the helper does not hold on to an Activity; at version
        // 1, onCreate builds both tables on first open.
        m_helper = new SQLiteOpenHelper(context.getApplicationContext(), "evvomex.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_IMS_MSG + " (" + MSG_COLUMNS + ")");
                db.execSQL("CREATE TABLE " + TABLE_GROUP_MSG + " (" + MSG_COLUMNS
                        + ", groupid INTEGER, fromname TEXT, linkname TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** 与某人的消息, 新的在前 */
    public static synchronized List<ImsMessage> GetImsMsg(long ulOwnerId, long ulLocalUserId, long ulToUserId, int nStartRow, int nRowCount) {
        List<ImsMessage> list = new ArrayList<>();
        // Bound in order: owner, then the pair (local, peer) and the reversed pair (peer, local),
        // so messages in both directions match, then LIMIT rowCount and OFFSET startRow; e.g.
        // startRow 20 and rowCount 20 return rows 21 to 40, the second page.
        String[] args = {String.valueOf(ulOwnerId), String.valueOf(ulLocalUserId), String.valueOf(ulToUserId),
                String.valueOf(ulToUserId), String.valueOf(ulLocalUserId), String.valueOf(nRowCount), String.valueOf(nStartRow)};
        Cursor cursor = m_helper.getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_IMS_MSG
                + " WHERE owner = ? AND ((fromid = ? AND toid = ?) OR (fromid = ? AND toid = ?))"
                + " ORDER BY time DESC, id DESC LIMIT ? OFFSET ?", args);
        try {
            while (cursor.moveToNext()) {
                ImsMessage message = new ImsMessage();
                FromCursor(cursor, message);
                list.add(message);
            }
        } finally {
            // Runs in finally, so the cursor is closed even if mapping a row throws.
            cursor.close();
        }
        return list;
    }

    /** 保存一条消息, 行号写回 message.m_ulRowID */
    public static synchronized void InsertImsMsg(long ulOwnerId, ImsMessage message) {
        ContentValues values = ToValues(ulOwnerId, message);
        // insert returns the new row id, or -1 if the insert fails, and that value is stored on
        // the message as given.
        message.m_ulRowID = m_helper.getWritableDatabase().insert(TABLE_IMS_MSG, null, values);
    }

    /** 服务器回执: 已发送, 记下消息号 */
    public static synchronized void UpdateImsMsgAck(long ulRowId, String szUID) {
        ContentValues values = new ContentValues();
        values.put("uid", szUID);
        // Status 0 marks the message as sent; the row is found by its local id, so the id written
        // back at insert must be kept.
        values.put("status", 0);
        m_helper.getWritableDatabase().update(TABLE_IMS_MSG, values, "id = ?", new String[]{String.valueOf(ulRowId)});
    }

    /** 清空与某人的消息 */
    public static synchronized void ClearImsMsg(long ulOwnerId, long ulToUserId) {
        String szOwner = String.valueOf(ulOwnerId);
        String szTo = String.valueOf(ulToUserId);
        // Deletes this owner's rows in which the peer id is either the sender or the receiver.
        m_helper.getWritableDatabase().delete(TABLE_IMS_MSG, "owner = ? AND (fromid = ? OR toid = ?)",
                new String[]{szOwner, szTo, szTo});
    }

    public static synchronized void DeleteUserImsMsg(long ulRowId) {
        m_helper.getWritableDatabase().delete(TABLE_IMS_MSG, "id = ?", new String[]{String.valueOf(ulRowId)});
    }

    private static void FromCursor(Cursor cursor, ImsMessage message) {
        // Columns are found by name, so their order in MSG_COLUMNS does not matter; a missing
        // column throws IllegalArgumentException.
        message.m_ulRowID = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        message.m_szUID = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
        message.m_ulFromUserID = cursor.getLong(cursor.getColumnIndexOrThrow("fromid"));
        message.m_ulToUserID = cursor.getLong(cursor.getColumnIndexOrThrow("toid"));
        message.m_ulTime = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
        message.m_szMessage = cursor.getString(cursor.getColumnIndexOrThrow("message"));
        message.m_ulFontSize = cursor.getLong(cursor.getColumnIndexOrThrow("fontsize"));
        message.m_ulFontColor = cursor.getLong(cursor.getColumnIndexOrThrow("fontcolor"));
        message.m_ulFontFlag = cursor.getLong(cursor.getColumnIndexOrThrow("fontflag"));
        message.m_szFontFace = cursor.getString(cursor.getColumnIndexOrThrow("fontface"));
        message.m_ulMessageStatus = cursor.getLong(cursor.getColumnIndexOrThrow("status"));
        message.m_ulBmpCount = cursor.getLong(cursor.getColumnIndexOrThrow("bmpcount"));
        message.m_ulBmpNum = cursor.getLong(cursor.getColumnIndexOrThrow("bmpnum"));
        message.m_szImageWidth = cursor.getString(cursor.getColumnIndexOrThrow("width"));
        message.m_szImageHeight = cursor.getString(cursor.getColumnIndexOrThrow("height"));
        message.m_szResources = cursor.getString(cursor.getColumnIndexOrThrow("resources"));
        message.m_szHttpData = cursor.getString(cursor.getColumnIndexOrThrow("httpdata"));
        message.m_ulAudioCount = cursor.getLong(cursor.getColumnIndexOrThrow("audiocount"));
        message.m_ulRedenvelopeID = cursor.getLong(cursor.getColumnIndexOrThrow("redid"));
        message.m_ulRedenvelopeMoney = cursor.getLong(cursor.getColumnIndexOrThrow("redmoney"));
        message.m_szRemark = cursor.getString(cursor.getColumnIndexOrThrow("remark"));
    }

    /**
     * The owner comes from the argument, not from the message, and id is left out so SQLite
     * assigns it.
     */
    private static ContentValues ToValues(long ulOwnerId, ImsMessage message) {
        ContentValues values = new ContentValues();
        values.put("owner", ulOwnerId);
        values.put("uid", message.m_szUID);
        values.put("fromid", message.m_ulFromUserID);
        values.put("toid", message.m_ulToUserID);
        values.put("time", message.m_ulTime);
        values.put("message", message.m_szMessage);
        values.put("fontsize", message.m_ulFontSize);
        values.put("fontcolor", message.m_ulFontColor);
        values.put("fontflag", message.m_ulFontFlag);
        values.put("fontface", message.m_szFontFace);
        values.put("status", message.m_ulMessageStatus);
        values.put("bmpcount", message.m_ulBmpCount);
        values.put("bmpnum", message.m_ulBmpNum);
        values.put("width", message.m_szImageWidth);
        values.put("height", message.m_szImageHeight);
        values.put("resources", message.m_szResources);
        values.put("httpdata", message.m_szHttpData);
        values.put("audiocount", message.m_ulAudioCount);
        values.put("redid", message.m_ulRedenvelopeID);
        values.put("redmoney", message.m_ulRedenvelopeMoney);
        values.put("remark", message.m_szRemark);
        return values;
    }

    /** 某群的消息, 新的在前 */
    public static synchronized List<ImsGroupMessage> GetGroupMsg(long ulOwnerId, long ulGroupId, int nStartRow, int nRowCount) {
        List<ImsGroupMessage> list = new ArrayList<>();
        // Bound as owner, group, LIMIT and OFFSET, paging the same way as GetImsMsg.
        String[] args = {String.valueOf(ulOwnerId), String.valueOf(ulGroupId), String.valueOf(nRowCount), String.valueOf(nStartRow)};
        Cursor cursor = m_helper.getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_GROUP_MSG
                + " WHERE owner = ? AND groupid = ? ORDER BY time DESC, id DESC LIMIT ? OFFSET ?", args);
        try {
            while (cursor.moveToNext()) {
                ImsGroupMessage message = new ImsGroupMessage();
                // FromCursor fills the shared columns through the ImsMessage view of the object;
                // the group-only columns are read here.
                FromCursor(cursor, message);
                message.m_ulGroupID = cursor.getLong(cursor.getColumnIndexOrThrow("groupid"));
                message.m_szFromUserName = cursor.getString(cursor.getColumnIndexOrThrow("fromname"));
                message.m_szLinkName = cursor.getString(cursor.getColumnIndexOrThrow("linkname"));
                list.add(message);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** 保存一条群消息, 行号写回 message.m_ulRowID */
    public static synchronized void InsertGroupMsg(long ulOwnerId, ImsGroupMessage message) {
        ContentValues values = ToValues(ulOwnerId, message);
        // Group-only columns are added on top of the shared ones that ToValues already filled.
        values.put("groupid", message.m_ulGroupID);
        values.put("fromname", message.m_szFromUserName);
        values.put("linkname", message.m_szLinkName);
        message.m_ulRowID = m_helper.getWritableDatabase().insert(TABLE_GROUP_MSG, null, values);
    }

    /** 群消息的服务器回执: 已发送, 记下消息号 */
    public static synchronized void UpdateGroupMsgAck(long ulRowId, String szUID) {
        ContentValues values = new ContentValues();
        values.put("uid", szUID);
        values.put("status", 0);
        // Same acknowledgement as UpdateImsMsgAck, applied to the group table.
        m_helper.getWritableDatabase().update(TABLE_GROUP_MSG, values, "id = ?", new String[]{String.valueOf(ulRowId)});
    }

    /** 清空某群的消息 */
    public static synchronized void ClearGroupMsg(long ulOwnerId, long ulGroupId) {
        m_helper.getWritableDatabase().delete(TABLE_GROUP_MSG, "owner = ? AND groupid = ?",
                new String[]{String.valueOf(ulOwnerId), String.valueOf(ulGroupId)});
    }

    public static synchronized void DeleteGroupImsMsg(long ulRowId) {
        m_helper.getWritableDatabase().delete(TABLE_GROUP_MSG, "id = ?", new String[]{String.valueOf(ulRowId)});
    }
}
