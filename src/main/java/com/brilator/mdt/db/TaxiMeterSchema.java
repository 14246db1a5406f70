/*
 * Defines the names and SQL for the single meter_data table: the table name, its column names, and
 * statements that create, drop and trim it. Holds only constants, from which TaxiMeterDBHelper
 * builds every query.
 */
package com.brilator.mdt.db;

import android.provider.BaseColumns;

public final class TaxiMeterSchema {

    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private TaxiMeterSchema() {}

    /**
     * Table that holds the meter data
     */
    public static class MeterData implements BaseColumns {

        /**
         * These names are shared by the create statement and by every query in TaxiMeterDBHelper.
         * Renaming a column needs a DATABASE_VERSION bump, which drops existing data.
         */
        public static final String TABLE_NAME = "meter_data";
        public static final String COL_FARE = "fare";
        public static final String COL_EXTRAS = "extras";
        public static final String COL_TAX = "tax";
        public static final String COL_WAIT_TIME = "wait_time";
        public static final String COL_DISTANCE = "distance";
        public static final String COL_RATE_TYPE = "rate_type";
        public static final String COL_START_LOC = "start_location";
        public static final String COL_END_LOC = "end_location";
        public static final String COL_LAST_KNOWN_LOC = "last_known_loc";
        public static final String COL_LOC_DETAILS = "location_details";
        public static final String COL_LAST_UPDATED = "last_updated";
        public static final String COL_START_TIME = "start_time";
        public static final String COL_END_TIME = "end_time";
        /**
         * Written by save as 1 when the meter is paused and 0 otherwise.
         */
        public static final String COL_PAUSED = "paused";
        /**
         * Null until markDataAsSynced copies end_time into it, which then excludes the row from
         * the sync list.
         */
        public static final String COL_LAST_SYNC_TIME = "last_sync_time";
        /**
         * Queries look for the value 1 to find trips that have not ended yet.
         */
        public static final String COL_IN_PROGRESS = "in_progress";
        public static final String COL_TIME_OFF = "time_off";


        /**
         * Time columns are declared TEXT although save writes millisecond longs. AUTOINCREMENT
         * keeps ids of deleted rows from being reused.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + MeterData.TABLE_NAME + " (" +
                        MeterData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COL_START_TIME + " TEXT, " +
                        COL_PAUSED + " INTEGER, " +
                        COL_END_TIME + " TEXT, " +
                        COL_FARE + " REAL, " +
                        COL_EXTRAS + " REAL, " +
                        COL_TAX + " REAL, " +
                        COL_WAIT_TIME + " INTEGER, " +
                        COL_TIME_OFF + " INTEGER, " +
                        COL_DISTANCE + " REAL, " +
                        COL_RATE_TYPE + " INTEGER, " +
                        COL_START_LOC + " TEXT, " +
                        COL_END_LOC + " TEXT, " +
                        COL_LAST_KNOWN_LOC + " TEXT, " +
                        COL_LOC_DETAILS + " TEXT, " +
                        COL_LAST_UPDATED + " TEXT, " +
                        COL_LAST_SYNC_TIME + " TEXT, " +
                        COL_IN_PROGRESS + " INTEGER)";


        /**
         * IF EXISTS lets onUpgrade run even when the table was never created.
         */
        public static final String SQL_DROP_TABLE =
                "DROP TABLE IF EXISTS " + MeterData.TABLE_NAME;

        /**
         * Keeps the 50 rows with the highest _id and deletes all others. Example: with ids 1 to
         * 60, ids 1 to 10 are deleted.
         */
        public static final String SQL_DELETE_OLD = "DELETE FROM " + MeterData.TABLE_NAME + " " +
                "WHERE _id NOT IN (SELECT _id FROM " + MeterData.TABLE_NAME + " ORDER BY _id DESC LIMIT 50)";
    }
}
