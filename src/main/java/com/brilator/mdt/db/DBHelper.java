/*
 * Keeps two single-row SQLite caches: one holds a list of double orders and the other a list of
 * driver message strings. Each list is serialized to JSON with the shared AppManager.gson and
 * stamped with the save time in milliseconds. The save methods update row _ID 1 and fall back to
 * inserting it, so each table holds at most that one row. The read methods query that row and
 * parse the JSON back, and findDoubleOrders also rejects data older than a given age. A schema
 * version change in either direction drops and recreates both tables, and close records that the
 * helper was closed.
 */
package com.brilator.mdt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.databeans.DoubleOrderDetailBean;
import com.brilator.mdt.databeans.DriverMessageBean;
import com.brilator.mdt.db.Schema.DoubleOrders;
import com.brilator.mdt.db.Schema.DriverMessages;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "mdt.db";
    private static final String TAG = "DBHelper";
    /**
     * Set only by close and exposed through isClosed, so callers can check the helper before use;
     * nothing here resets it to false.
     */
    private boolean closed = false;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DoubleOrders.SQL_CREATE_TABLE);
        db.execSQL(DriverMessages.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards both tables and their contents before onCreate rebuilds them
        // empty, so no rows are migrated.
        db.execSQL(DoubleOrders.SQL_DROP_TABLE);
        db.execSQL(DriverMessages.SQL_DROP_TABLE);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Routing downgrades through onUpgrade gives the same drop-and-recreate result instead of
        // the exception SQLiteOpenHelper throws by default on a downgrade.
        onUpgrade(db, oldVersion, newVersion);
    }


    /*
    ** Stores double orders in SQLite database
     */
    public long saveDoubleOrders(List<DoubleOrderDetailBean> orderList)
    {
        // Returns -1 for a null or empty list, and then writes nothing and leaves any cached row
        // as it was. Otherwise it returns 1 after an update, or the insert's row id, which is -1
        // if the insert fails.
        long returnId = -1;
        // This method has no try block, so a database error reaches the caller.
        if(orderList != null && orderList.size() > 0) {
            // Gets the data repository in write mode
            SQLiteDatabase db = this.getWritableDatabase();

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(DoubleOrders.COL_ORDER_DATA, AppManager.gson.toJson(orderList));
            values.put(DoubleOrders.COL_LAST_UPDATED, System.currentTimeMillis());

            // which row to update, based on the ID
            String selection = DoubleOrders._ID + " = ?";
            String[] selectionArgs = {"1"};

            // Trying the update first lets repeated saves overwrite the one cached row; the insert
            // branch runs only when no row with _ID 1 exists yet.
            int count = db.update(
                    DoubleOrders.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);

            if(count > 0) {
                returnId = 1;
                Log.d(TAG, "update of double orders (" + orderList.size() + ") affected rows '" + count + "'");
            } else {
                // always use "1" as id, we only want single row to be available in db
                // Insert the new row, returning the primary key value of the new row
                values.put(DoubleOrders._ID, 1);
                returnId = db.insert(
                        DoubleOrders.TABLE_NAME,
                        null,
                        values);
                Log.d(TAG, "(" + orderList.size() + ") double orders saved");
            }
        }

        return returnId;
    }

    /*
    ** Reads double orders which are not older than the specified seconds time interval
     */
    public List<DoubleOrderDetailBean> findDoubleOrders() {
        // Uses an age limit of 120 seconds.
        return findDoubleOrders(120);
    }

    public List<DoubleOrderDetailBean> findDoubleOrders(int secsAge) {
        List<DoubleOrderDetailBean> doubleOrders = null;
        Cursor cursor = null;
        // Ages below 0 or above 300 seconds fall back to 120, so findDoubleOrders(400) behaves
        // like findDoubleOrders(120). Values from 0 to 300 are used as given.
        if(secsAge < 0 || secsAge > (60 * 5))
            secsAge = 120;
        try {
            // Gets the data repository in read mode
            SQLiteDatabase db = this.getReadableDatabase();

            String[] projection = {
                    DoubleOrders._ID,
                    DoubleOrders.COL_ORDER_DATA,
                    DoubleOrders.COL_LAST_UPDATED
            };
            String selection = DoubleOrders._ID + " = 1";

            cursor = db.query(
                    DoubleOrders.TABLE_NAME,
                    projection,
                    selection,
                    null,
                    null,
                    null,
                    null
            );

            while (cursor.moveToNext()) {
                long lastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow(DoubleOrders.COL_LAST_UPDATED));
                // Compares in milliseconds. With secsAge 120 the limit is 120000, so a row saved
                // 90000 ms ago is parsed, while one saved 150000 ms ago leaves the result null.
                if((System.currentTimeMillis() - lastUpdated) < (secsAge * 1000)) {
                    doubleOrders = AppManager.gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(DoubleOrders.COL_ORDER_DATA)), new TypeToken<List<DoubleOrderDetailBean>>() {
                    }.getType());
                    Log.d(TAG, "double orders found in local database, last updated at: " + new Date(lastUpdated));
                }
                // The break sits outside the age check, so only the first row is examined and a
                // stale row ends the loop without a result. No row, stale data and any exception
                // all return null.
                break;
            }
        }catch(Exception ex) {
            Log.w(TAG, "error while trying to find double orders, error message '" + ex.getMessage() + "'", ex);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return doubleOrders;
    }

    /***
     * Deletes all double orders stored in Table
     */
    public void deleteDoubleOrders() {
        try {
            // Removes every row with no age condition; a failure is logged as a warning and not
            // passed on.
            SQLiteDatabase db = this.getReadableDatabase();
            Log.d(TAG, "deleting double orders");
            db.execSQL("delete from " + DoubleOrders.TABLE_NAME);
        } catch(Exception ex) {
            Log.w(TAG, "error while trying to delete double orders, error message '" + ex.getMessage() + "'", ex);
        }
    }

    public long saveDriverMessages(ArrayList<String> driverMessagesList)
    {
        // Uses the same update-then-insert scheme on row _ID 1 as saveDoubleOrders, but exceptions
        // are caught and logged, so a failure before any row is written returns -1.
        long returnId = -1;
        try {
            if (driverMessagesList != null && driverMessagesList.size() > 0) {
                // Gets the data repository in write mode
                SQLiteDatabase db = this.getWritableDatabase();

                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put(DriverMessages.COL_Driver_Message, AppManager.gson.toJson(driverMessagesList));
                values.put(DriverMessages.COL_LAST_UPDATED, System.currentTimeMillis());

                // which row to update, based on the ID
                String selection = DriverMessages._ID + " = ?";
                String[] selectionArgs = {"1"};

                int count = db.update(
                        DriverMessages.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);

                if (count > 0) {
                    returnId = 1;
                    Log.d(TAG, "update of driver messages (" + driverMessagesList.size() + ") affected rows '" + count + "'");
                } else {
                    // always use "1" as id, we only want single row to be available in db
                    // Insert the new row, returning the primary key value of the new row
                    values.put(DriverMessages._ID, 1);
                    returnId = db.insert(
                            DriverMessages.TABLE_NAME,
                            null,
                            values);
                    Log.d(TAG, "(" + driverMessagesList.size() + ") driver messages saved");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return returnId;
    }

    public DriverMessageBean getAllDriverMessages()
    {
        Cursor cursor = null;
        DriverMessageBean driverMessageBean = null;
        try {
            // Gets the data repository in read mode
            SQLiteDatabase db = this.getReadableDatabase();

            String[] projection = {
                    DriverMessages.COL_Driver_Message,
                    DriverMessages.COL_LAST_UPDATED
            };
            String selection = DriverMessages._ID + " = 1";

            // The bean is created before the query, so an empty table returns a bean whose setters
            // were never called rather than null. Null comes back only if opening the database
            // throws.
            driverMessageBean = new DriverMessageBean();
            cursor = db.query(
                    DriverMessages.TABLE_NAME,
                    projection,
                    selection,
                    null,
                    null,
                    null,
                    null
            );

            // No age filter applies here, unlike findDoubleOrders. The first row's timestamp and
            // parsed string list are copied into the bean, and the loop stops.
            while (cursor.moveToNext()) {
                long lastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow(DriverMessages.COL_LAST_UPDATED));
                driverMessageBean.setLastUpdated(lastUpdated);
                driverMessageBean.setDriverMsgList(
                        AppManager.gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(DriverMessages.COL_Driver_Message)), new TypeToken<List<String>>(){}.getType())
                );
                Log.d(TAG, "driver messages found in local database, last updated at: " + new Date(driverMessageBean.getLastUpdated()));
                break;
            }
        }catch(Exception ex) {
            Log.w(TAG, "error while trying to find driver messages, error message '" + ex.getMessage() + "'", ex);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return driverMessageBean;
    }

    @Override
    public synchronized void close() {
        // The flag is set only after super.close returns, so if closing throws, isClosed still
        // reports false.
        super.close();
        this.closed = true;
    }
}
