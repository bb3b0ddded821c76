/*
 * The phone's SMS inbox (a device) under Robolectric: a small content provider for content://sms holding
 * the messages the phone received, so the app's own query and content observer see them as on a device.
 */
package cn.evvomex.host;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SmsInbox extends ContentProvider {

    private SQLiteOpenHelper m_db;

    /** The phone receives a text message now. */
    public static void receive(String address, String body) {
        ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("sms");
        if (client == null) {
            Robolectric.setupContentProvider(SmsInbox.class, "sms");
        } else {
            client.close();
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        values.put("type", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    @Override
    public boolean onCreate() {
        m_db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return m_db.getReadableDatabase().query("sms", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = m_db.getWritableDatabase().insert("sms", null, values);
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/sms";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return m_db.getWritableDatabase().delete("sms", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return m_db.getWritableDatabase().update("sms", values, selection, selectionArgs);
    }
}
