/*
 * Defines SQLite table names, column names and statement strings for three tables, each nested
 * class taking its _ID column from BaseColumns. DBHelper builds its create, drop and query
 * statements from DoubleOrders and DriverMessages. DBHelper's onCreate creates only those two
 * tables, not town_zones.
 */
package com.brilator.mdt.db;

import android.provider.BaseColumns;

public final class Schema {
    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private Schema() {}

    /* Inner class that defines the table contents */
    public static class TownZones implements BaseColumns {
        public static final String TABLE_NAME = "town_zones";
        public static final String COL_TOWN_NAME = "town_name";
        public static final String COL_ZONE_NAME = "zone_name";
        public static final String COL_ZONE_KEYPAD = "zone_keypad";

        /**
         * town_zones has no timestamp column, so it has no SQL_DELETE_OLD counterpart; only
         * SQL_DELETE_ALL clears its rows.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY, " +
                        COL_TOWN_NAME + " TEXT, " +
                        COL_ZONE_NAME + " TEXT, " +
                        COL_ZONE_KEYPAD + " TEXT)";

        public static final String SQL_DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
        /**
         * Empties the table but keeps its structure, unlike SQL_DROP_TABLE.
         */
        public static final String SQL_DELETE_ALL =
                "DELETE FROM " + TABLE_NAME;
    }

    public static class DriverMessages implements BaseColumns {
        public static final String TABLE_NAME = "driver_messages";
        public static final String COL_Driver_Message = "driver_message";
        /**
         * Holds epoch milliseconds, because DBHelper writes System.currentTimeMillis(). That is
         * why the delete cutoff multiplies SQLite's seconds by 1000.
         */
        public static final String COL_LAST_UPDATED = "last_updated";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY, " +
                        COL_Driver_Message + " TEXT, " +
                        COL_LAST_UPDATED + " INTEGER)";

        /**
         * The cutoff is computed by SQLite each time the statement runs, as the current time minus
         * 1000 * 60 * 30 = 1,800,000 ms (30 minutes).
         */
        public static final String SQL_DELETE_OLD =
                "DELETE FROM " + TABLE_NAME + " WHERE " + COL_LAST_UPDATED + " < (CAST(strftime('%s','now') AS INTEGER) * 1000 - " + (1000 * 60 * 30) + ")";

        public static final String SQL_DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static class DoubleOrders implements BaseColumns {
        public static final String TABLE_NAME = "double_orders";
        public static final String COL_ORDER_DATA = "order_data";
        public static final String COL_LAST_UPDATED = "last_updated";

        /**
         * _ID is an INTEGER PRIMARY KEY, so the fixed id 1 that DBHelper writes makes a second
         * insert with that id fail instead of adding a duplicate row.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY, " +
                        COL_ORDER_DATA + " TEXT, " +
                        COL_LAST_UPDATED + " INTEGER)";

        public static final String SQL_DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
        /**
         * Same cutoff: thirty minutes before each execution.
         */
        public static final String SQL_DELETE_OLD =
                "DELETE FROM " + TABLE_NAME + " WHERE " + COL_LAST_UPDATED + " < (CAST(strftime('%s','now') AS INTEGER) * 1000 - " + (1000 * 60 * 30) + ")";
    }
}
