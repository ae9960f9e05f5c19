/*
 * Opens the earthquake_table.db database and, when it is first created, builds one table from the
 * given name and column format. Version changes go through the upgrade and downgrade hooks.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EarthquakeDbHelper extends SQLiteOpenHelper {

    private String sqlCreateStatement;
    private String sqlDeleteStatement;

    public EarthquakeDbHelper(Context context, String tableName, int version, String tableFormat) {
        super(context, "earthquake_table.db", null, version);
        this.sqlCreateStatement = "CREATE TABLE " + tableName + " " + tableFormat;
        this.sqlDeleteStatement = "DROP TABLE IF EXISTS " + tableName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlCreateStatement);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
           // An upgrade only adds an index on the scale column of the earthquake table. No table
           // is dropped or recreated.
           db.execSQL("CREATE INDEX scaleindex ON earthquake (scale)");
    }

    /**
     * This empty override replaces the base class default, which throws when the stored version is
     * newer.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
