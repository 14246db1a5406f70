/*
 * Stores taxi meter trip state in one SQLite table and reads it back for crash recovery, server
 * sync and pruning. save writes the current trip, reusing a recent in-progress row when it can.
 * findActiveMeterData copies the newest recent in-progress row into the static TaxiMeterService
 * state. findMeterDataToSync lists ended rows that have not been synced, and markDataAsSynced
 * stamps each row after upload. cleanup deletes synced rows that started more than 30 days ago. A
 * schema version change drops the table rather than migrating it.
 */
package com.brilator.mdt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.db.TaxiMeterSchema.MeterData;
import com.brilator.mdt.gps.meter.TaxiMeterData;
import com.brilator.mdt.gps.meter.TaxiMeterService;
import com.brilator.mdt.gps.meter.beans.MeterConfig;
import com.brilator.mdt.gps.meter.beans.MeterDataBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaxiMeterDBHelper extends SQLiteOpenHelper {

    /**
     * Changing this value triggers onUpgrade or onDowngrade, and both of them discard every stored
     * meter row.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "taxi_meter.db";
    private static final String TAG = "MeterDBHelper";
    /**
     * Only close sets this flag, and nothing in this class sets it back to false, even if
     * getReadableDatabase later reopens the database.
     */
    private boolean closed = false;

    public TaxiMeterDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MeterData.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration happens here: existing rows are discarded and the table is rebuilt from the
        // current create statement.
        db.execSQL(MeterData.SQL_DROP_TABLE);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled the same way as an upgrade, so any version mismatch leaves an
        // empty table.
        onUpgrade(db, oldVersion, newVersion);
    }


    /**
     * Writes the trip snapshot and returns the id of the row it went to. An id of zero or less
     * first triggers a search for a reusable row, while a positive id is updated directly. Start
     * time and rate type are written only when a new row is inserted.
     */
    public long save(TaxiMeterData systemData) {

        String[] projection = {
            MeterData._ID,
            MeterData.COL_LAST_UPDATED,

        };

        long idToUpdate = systemData.getId();

        /**
         * If id for update is not set then we'll try to find any "in progress" activity updated within last 15 minutes
         */
        if (systemData.getId() <= 0) {
            /**
             * first check if exists a valid system data updated within last 15 minutes
             */
            SQLiteDatabase db = this.getReadableDatabase();
            // Matches any row flagged in progress, or any row with the same start time. A trip
            // that is saved again with an unchanged start time can therefore find its old row.
            String selection = MeterData.COL_IN_PROGRESS + " = ? or " + MeterData.COL_START_TIME + "= ? ";
            String[] selectionArgs = {"1", "" + systemData.getStartTime()};

            Cursor c = db.query
                            (
                                    MeterData.TABLE_NAME, // table to query
                                    projection, // columns to return
                                    selection, // columns for the WHERE clause
                                    selectionArgs, // values for the WHERE clause
                                    null, // don't group the rows
                                    null, // don't filter by row groups
                                    null // The sort order
                            );

            long mostRecentUpdate;
            long systemDataId;
            // The query has no sort order, so the first matching row updated less than 15 minutes
            // ago wins. Example: a row last updated 10 minutes ago gives 600000 ms, which is below
            // 900000, so that row's id is reused.
            while (c.moveToNext()) {
                mostRecentUpdate = c.getLong(c.getColumnIndexOrThrow(MeterData.COL_LAST_UPDATED));
                systemDataId = c.getLong(c.getColumnIndexOrThrow(MeterData._ID));

                long timeDifference = System.currentTimeMillis() - mostRecentUpdate;

                // 15 minutes
                if (timeDifference < 900000L) {
                    idToUpdate = systemDataId;
                    break;
                }
            }

            c.close();
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MeterData.COL_FARE, systemData.getFare());
        values.put(MeterData.COL_EXTRAS, systemData.getExtras());
        values.put(MeterData.COL_TAX, systemData.getTax());
        values.put(MeterData.COL_WAIT_TIME, systemData.getWaitTime());
        values.put(MeterData.COL_DISTANCE, systemData.getDistance(false));
        // The current time is stamped on every save, and both lookups measure their 15-minute
        // window from this value.
        values.put(MeterData.COL_LAST_UPDATED, System.currentTimeMillis());
        values.put(MeterData.COL_LAST_KNOWN_LOC, systemData.getLastKnownLocation());
        values.put(MeterData.COL_TIME_OFF, systemData.isTimeOff() ? 1 : 0);
        // The pause state comes from the service's static flag, not from systemData.
        values.put(MeterData.COL_PAUSED, TaxiMeterService.isMeterPaused() ? 1 : 0);

        // Details are joined with single spaces and trimmed. Readers split on spaces, so each
        // space-separated token comes back as its own list entry.
        if (systemData.getLocationDetails() != null && systemData.getLocationDetails().size() > 0) {
            StringBuilder locDetails = new StringBuilder();

            for (String s : systemData.getLocationDetails()) {
                locDetails.append(s).append(" ");
            }

            values.put(MeterData.COL_LOC_DETAILS, locDetails.toString().trim());
        }

        // An end time above zero closes the trip. The row leaves the in-progress state and gets
        // its end time, which makes it eligible for findMeterDataToSync.
        if (systemData.getEndTime() > 0) {
            values.put(MeterData.COL_IN_PROGRESS, false);
            values.put(MeterData.COL_END_TIME, systemData.getEndTime());
            values.put(MeterData.COL_END_LOC, systemData.getEndLocation());
        } else {
             // With no end time the row stays flagged in progress, so findActiveMeterData can
             // restore it after a restart.
             values.put(MeterData.COL_IN_PROGRESS, true);
        }

        values.put(MeterData.COL_START_LOC, systemData.getStartLocation());

        long newRowId = 0;

        // If no recent row was found, idToUpdate still holds systemData's own id. Only the value
        // -1 leads to an insert.
        if (idToUpdate != -1) {
            String selection = MeterData._ID + " = ?";
            String[] selectionArgs = {"" + idToUpdate};

            int count = db.update(
                    MeterData.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);

            Log.d(TAG, "update of 'in progress' meter entry for id '" + idToUpdate + "' affected rows '" + count + "'");

            // The update count is only logged; the requested id is returned even when no row
            // matched.
            newRowId = idToUpdate;

        } else {

            // Start time and rate type are set only on insert, so later updates keep the values
            // from the first save.
            values.put(MeterData.COL_START_TIME, systemData.getStartTime());
            values.put(MeterData.COL_RATE_TYPE, systemData.getRateType());

            // Insert the new row, returning the primary key value of the new row
            newRowId = db.insert(MeterData.TABLE_NAME, null, values);
        }

        // This is either the updated id or the result of insert, which SQLiteDatabase returns as
        // -1 when the insert fails.
        return newRowId;
    }

    /**
     * Restores the most recent in-progress meter data updated within the last 15 minutes
     * @return returns true if active meter data found
     */
    public boolean findActiveMeterData() {
        Cursor c = null;
        // This stays false when no row qualifies or when an exception is caught below.
        boolean stateRestored = false;

        try {
            SQLiteDatabase db = getReadableDatabase();

            String[] projection = {
                    MeterData._ID,
                    MeterData.COL_START_TIME,
                    MeterData.COL_END_TIME,
                    MeterData.COL_PAUSED,
                    MeterData.COL_LAST_UPDATED,
                    MeterData.COL_IN_PROGRESS,
                    MeterData.COL_FARE,
                    MeterData.COL_EXTRAS,
                    MeterData.COL_TAX,
                    MeterData.COL_WAIT_TIME,
                    MeterData.COL_DISTANCE,
                    MeterData.COL_RATE_TYPE,
                    MeterData.COL_START_LOC,
                    MeterData.COL_END_LOC,
                    MeterData.COL_LAST_KNOWN_LOC,
                    MeterData.COL_LOC_DETAILS,
                    MeterData.COL_TIME_OFF
            };

            String selection = MeterData.COL_IN_PROGRESS + " = ?";
            String[] selectionArgs = {"1"};
            // Newest ids come first, so the most recently created in-progress row inside the
            // window is the one restored.
            String sortOrder = MeterData._ID + " DESC";

            c = db.query
                    (
                            MeterData.TABLE_NAME, // table to query
                            projection, // columns to return
                            selection, // columns for the WHERE clause
                            selectionArgs, // values for the WHERE clause
                            null, // don't group the rows
                            null, // don't filter by row groups
                            sortOrder // The sort order
                    );

            long lastUpdate;
            while (c.moveToNext()) {

                lastUpdate = c.getLong(c.getColumnIndexOrThrow(MeterData.COL_LAST_UPDATED));
                long timeDifference = System.currentTimeMillis() - lastUpdate;

                // 15 minutes
                if (timeDifference < 900000L) {
                    stateRestored = true;
                    // The shared service state is cleared before row values are copied in, so
                    // fields the row does not supply are not carried over from an earlier trip.
                    TaxiMeterService.data.reset();
                    // The last update time is set to now rather than to the stored last_updated
                    // value.
                    TaxiMeterService.data.setLastUpdateForTime(System.currentTimeMillis());
                    TaxiMeterService.data.setStartTime(c.getLong(c.getColumnIndexOrThrow(MeterData.COL_START_TIME)));
                    TaxiMeterService.data.setRateType(c.getInt(c.getColumnIndexOrThrow(MeterData.COL_RATE_TYPE)));
                    TaxiMeterService.data.setWaitTime(c.getLong(c.getColumnIndexOrThrow(MeterData.COL_WAIT_TIME)));
                    TaxiMeterService.data.setDistance(c.getFloat(c.getColumnIndexOrThrow(MeterData.COL_DISTANCE)));
                    TaxiMeterService.data.setExtras(c.getInt(c.getColumnIndexOrThrow(MeterData.COL_EXTRAS)));
                    TaxiMeterService.data.setStartLocation(c.getString(c.getColumnIndexOrThrow(MeterData.COL_START_LOC)));
                    TaxiMeterService.data.setLastKnownLocation(c.getString(c.getColumnIndexOrThrow(MeterData.COL_LAST_KNOWN_LOC)));
                    TaxiMeterService.data.setTimeOff(c.getInt(c.getColumnIndexOrThrow(MeterData.COL_TIME_OFF)) == 1);

                    String locationDetails = c.getString(c.getColumnIndexOrThrow(MeterData.COL_LOC_DETAILS));

                    if (locationDetails != null && !"".equals(locationDetails.trim())) {
                        TaxiMeterService.data.setLocationDetails(new ArrayList<String>(Arrays.asList(locationDetails.split(" "))));
                    }

                    // Restores the static pause flag that save recorded from
                    // TaxiMeterService.isMeterPaused.
                    TaxiMeterService.setMeterPaused(c.getInt(c.getColumnIndexOrThrow(MeterData.COL_PAUSED)) == 1);
                    break;
                }
            }
        }

        catch(Exception e) {
            // Any failure, including a missing column, is logged and reported as false rather than
            // thrown.
            Log.w(TAG, "error while trying to find active meter data, error message '" + e.getMessage() + "'", e);
        }

        finally {
            if (c != null) {
                c.close();
            }
        }

        return stateRestored;
    }

    /**
     * Builds upload beans for every ended trip whose end time has not yet been recorded as its
     * sync time. Cab number and fleet id come from AppManager, and the rate comes from
     * MeterConfig, at read time rather than from the row. On an error, the list holds whatever
     * rows were read before the failure.
     */
    public List<MeterDataBean> findMeterDataToSync() {
        List<MeterDataBean> list = new ArrayList<>();
        Cursor c = null;

        try {
            SQLiteDatabase db = getReadableDatabase();

            String[] projection = {
                    MeterData._ID,
                    MeterData.COL_START_TIME,
                    MeterData.COL_END_TIME,
                    MeterData.COL_FARE,
                    MeterData.COL_EXTRAS,
                    MeterData.COL_TAX,
                    MeterData.COL_WAIT_TIME,
                    MeterData.COL_DISTANCE,
                    MeterData.COL_RATE_TYPE,
                    MeterData.COL_START_LOC,
                    MeterData.COL_LAST_KNOWN_LOC,
                    MeterData.COL_LOC_DETAILS,
                    MeterData.COL_TIME_OFF
            };

            // A row qualifies when end_time is set and last_sync_time is missing or differs from
            // it. markDataAsSynced copies end_time into last_sync_time, so a synced row drops out
            // of this list until its end time changes.
            String selection = "(" + MeterData.COL_LAST_SYNC_TIME + " is null or " + MeterData.COL_LAST_SYNC_TIME + " <> " + MeterData.COL_END_TIME + ")" +
                               " and " + MeterData.COL_END_TIME + " is not null";

            // select all records that are ended but not yet synced with server, both normal and time off
            c = db.query
                            (
                                    MeterData.TABLE_NAME, // table to query
                                    projection, // columns to return
                                    selection, // columns for the WHERE clause
                                    null, // values for the WHERE clause
                                    null, // don't group the rows
                                    null, // don't filter by row groups
                                    null // The sort order
                            );

            MeterDataBean data;

            while (c.moveToNext()) {
                data = new MeterDataBean();
                data.setId(c.getLong(c.getColumnIndexOrThrow(MeterData._ID)));
                data.setCabNumber(AppManager.getCabData().getCabNumber());
                data.setFleetId(AppManager.getCabData().getFleetId());
                data.setStartTime(c.getLong(c.getColumnIndexOrThrow(MeterData.COL_START_TIME)));
                data.setEndTime(c.getLong(c.getColumnIndexOrThrow(MeterData.COL_END_TIME)));
                int rate = c.getInt(c.getColumnIndexOrThrow(MeterData.COL_RATE_TYPE));
                data.setRateType(rate);
                // The rate value is looked up in the current MeterConfig by rate type, not stored
                // per row.
                data.setRate(MeterConfig.instance().getRate(rate));
                data.setWaitTime(c.getLong(c.getColumnIndexOrThrow(MeterData.COL_WAIT_TIME)));
                data.setDistance(c.getFloat(c.getColumnIndexOrThrow(MeterData.COL_DISTANCE)));
                data.setFare(c.getDouble(c.getColumnIndexOrThrow(MeterData.COL_FARE)));
                data.setExtras(c.getInt(c.getColumnIndexOrThrow(MeterData.COL_EXTRAS)));
                data.setTax(c.getDouble(c.getColumnIndexOrThrow(MeterData.COL_TAX)));
                data.setStartLocation(c.getString(c.getColumnIndexOrThrow(MeterData.COL_START_LOC)));
                data.setLastKnownLocation(c.getString(c.getColumnIndexOrThrow(MeterData.COL_LAST_KNOWN_LOC)));
                data.setTimeOff(c.getInt(c.getColumnIndexOrThrow(MeterData.COL_TIME_OFF)) == 1);

                String locationDetails = c.getString(c.getColumnIndexOrThrow(MeterData.COL_LOC_DETAILS));

                if (locationDetails != null && !"".equals(locationDetails.trim())) {
                    data.setLocationDetails(new ArrayList<String>(Arrays.asList(locationDetails.split(" "))));
                }

                list.add(data);
                Log.i(TAG, "meter sync: data found '" + data + "'");
            }
        }

        catch(Exception e) {
            Log.w(TAG, "error while trying to get the meter data list to sync with server, error message '" + e.getMessage() + "'", e);
        }

        finally {
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    /**
     * Records a successful sync by copying the bean's end time into last_sync_time of the row with
     * data.getId(). It returns the number of rows affected, which is 0 if that id no longer
     * exists.
     */
    public int markDataAsSynced(MeterDataBean data) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MeterData.COL_LAST_SYNC_TIME, data.getEndTime());

        String selection = MeterData._ID + " = ?";
        String[] selectionArgs = {"" + data.getId()};

        int count = db.update(
                MeterData.TABLE_NAME,
                values,
                selection,
                selectionArgs);

        return count;
    }

    /**
     * Will look for all the meter data entries that are successfully synced, and
     * remove the ones that started more than 30 days ago.
     */
    public int cleanup() {

        // Counts the delete statements issued and stays 0 if an exception is caught before any
        // delete runs.
        int count = 0;
        List<Long> pendingIdsToDelete = new ArrayList<>();
        Cursor c = null;

        try {
            SQLiteDatabase db = getReadableDatabase();

            String[] projection = {
                    MeterData._ID,
                    MeterData.COL_START_TIME
            };

            // Only rows synced at least once are candidates; unsynced rows are kept whatever their
            // age.
            String selection = MeterData.COL_LAST_SYNC_TIME + " is not null";
            c = db.query
                    (
                            MeterData.TABLE_NAME, // table to query
                            projection, // columns to return
                            selection, // columns for the WHERE clause
                            null, // values for the WHERE clause
                            null, // don't group the rows
                            null, // don't filter by row groups
                            null // The sort order
                    );

            long meterStartTime, meterId;
            long currentTime;

            while (c.moveToNext()) {
                meterId = c.getLong(c.getColumnIndexOrThrow(MeterData._ID));
                meterStartTime = c.getLong(c.getColumnIndexOrThrow(MeterData.COL_START_TIME));
                currentTime = System.currentTimeMillis();

                long timeDiff = currentTime - meterStartTime;

                // keep entries that are not older than 30 days
                if (timeDiff <= 30L * 24 * 60 * 60 * 1000) {
                    continue;
                }

                Log.d(TAG, "marking id '" + meterId + "' for deletion, for meter start time '" + meterStartTime + "'");

                // Ids are collected first and deleted only after the cursor is closed, so the
                // table is not changed while it is being iterated.
                pendingIdsToDelete.add(meterId);
            }

            c.close();

            if (pendingIdsToDelete.size() > 0) {
                for (int i = 0; i < pendingIdsToDelete.size(); i++) {
                    Log.d(TAG, "deleting meter data for id '" + pendingIdsToDelete.get(i) + "'");
                    // Each id is deleted with its own statement, and count tracks statements run
                    // rather than rows confirmed deleted.
                    db.execSQL("delete from " + MeterData.TABLE_NAME + " where _id = " + pendingIdsToDelete.get(i));
                    count++;
                }
            }
        }

        catch(Exception e) {
            Log.w(TAG, "error while trying to cleanup the meter data, error message '" + e.getMessage() + "'", e);
        }

        finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    @Override
    public synchronized void close() {
        super.close();
        // The flag is set only after the superclass has closed the database, inside the same
        // synchronized call.
        closed = true;
    }
}
