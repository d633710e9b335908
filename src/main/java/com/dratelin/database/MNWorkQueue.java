/*
 * Keeps a persistent SQLite queue of events awaiting upload, one row per event holding its
 * WorkRequest serialised to JSON by Gson, an event type code and a status. All callers share a
 * single helper, obtained through getInstance, which owns the database file. addNewEvent appends
 * rows, and getNextWorkItem reads one pending row back into a WorkRequest that carries its row id.
 * That id is then passed to removeWorkItem to drop the row, or to markWorkAsFailed, which keeps
 * the row but hides it from every later getNextWorkItem call. removeAllWorkItem empties the queue.
 */
package com.dratelin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.dratelin.utils.Utils;

/**
 * Database queue of events waiting to be uploaded
 */
public class MNWorkQueue extends SQLiteOpenHelper {

    public static final int NORMAL_EVENT_TYPE = 1;
    public static final int SENTRY_EVENT_TYPE = 200;
    public static final int CUSTOM_EVENT_TYPE = 100;
    /**
     * Status values stored per row. Rows start at STATUS_NEW through the column default, and only
     * STATUS_FAILED is filtered out on read.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_FAILED = 1;

    public static final String TABLE_NAME = "MNWorkQueue";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_EVENT_TYPE = "eventType";
    public static final String COLUMN_WORK_REQUEST = "eventPayload";
    public static final String COLUMN_STATUS = "status";

    private static MNWorkQueue instance;

    private static final String DB_NAME = "MNworkqueue.db";
    private static final int DB_VERSION = 1;
    private static final String CREATE_TABLE = "create table " + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_STATUS + " integer not null default " + STATUS_NEW + ", "
            + COLUMN_EVENT_TYPE + " integer not null, "
            + COLUMN_WORK_REQUEST + " text not null "
            + ");";

    private MNWorkQueue(Context context) {

        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls still build only one helper. It keeps the
     * application context, so the instance does not hold the caller's own context.
     */
    public static synchronized MNWorkQueue getInstance(final Context context) {
        if (instance == null) {
            instance = new MNWorkQueue(context.getApplicationContext());

        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Add a new event which should be uploaded to the server
     *
     * @param context     the context
     * @param workRequest the event to be submitted
     */
    public void addNewEvent(final Context context, final WorkRequest workRequest, final int eventType) {
        ContentValues values = new ContentValues();
        Gson g = new Gson();
        String workReqAsJson = g.toJson(workRequest);
        values.put(COLUMN_WORK_REQUEST, workReqAsJson);
        // No status is put, so the insert takes the column default, STATUS_NEW.
        values.put(COLUMN_EVENT_TYPE, eventType);
        try {
            getWritableDatabase().insertOrThrow(TABLE_NAME, null, values);
        } catch (SQLException e) {
            Utils.sendSentryEventFromException(context, "Unable to insert into database: " + values, e);
        }
    }

    public void removeWorkItem(final long id) {
        getWritableDatabase().delete(TABLE_NAME, "_id=?", new String[]{String.valueOf(id)});
    }

    public WorkRequest getNextWorkItem(Context context) {
        Cursor cursor = null;
        try {
            // Skips rows marked failed, groups by event type taking each type's oldest row, and
            // orders by _id then event type. Only the first resulting row is read.
            cursor = getReadableDatabase().query(TABLE_NAME, new String[]{"MIN(" + COLUMN_ID + ") AS " + COLUMN_ID, COLUMN_WORK_REQUEST},
                    "status!=?", new String[]{String.valueOf(STATUS_FAILED)}, COLUMN_EVENT_TYPE, null, "_id, eventType");
            // There is no row when the table is empty or every row is marked failed; control then
            // reaches the final return null.
            if (cursor.moveToFirst()) {
                String workReqJson = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WORK_REQUEST));
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
                Gson g;
                try {
                    g = new Gson();
                    WorkRequest request = g.fromJson(workReqJson, WorkRequest.class);
                    // The JSON holds whatever _id the request had when it was queued, so it is
                    // replaced with the row id that removeWorkItem and markWorkAsFailed need to
                    // target this row.
                    request.set_id(id);
                    return request;
                } catch (Exception _e) {
                    // Unreadable payload
                    return null;
                }
            }
        } catch (Exception e) {
            Utils.sendSentryEventFromException(context, "Unable to retrieve next work event item from database.", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public void removeAllWorkItem() {
        getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    public void markWorkAsFailed(long id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, STATUS_FAILED);
        getWritableDatabase().update(TABLE_NAME, values, "_id=?", new String[]{String.valueOf(id)});
    }
}
