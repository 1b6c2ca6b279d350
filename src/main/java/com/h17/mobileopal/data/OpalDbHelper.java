/*
 * Opens mobileopal.db through one shared SQLiteOpenHelper and builds its schema from OpalContract;
 * the platform calls onCreate on first open and onUpgrade or onDowngrade when the stored version
 * differs from DATABASE_VERSION.
 */
package com.h17.mobileopal.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OpalDbHelper extends SQLiteOpenHelper {

    /**
     * Any change to this number makes onUpgrade or onDowngrade drop and recreate every table,
     * discarding all stored rows.
     */
    public static final int DATABASE_VERSION = 5;
    public static final String DATABASE_NAME = "mobileopal.db";

    private static OpalDbHelper sInstance;

    /**
     * Built once from the application context; later calls ignore their argument.
     */
    public static OpalDbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OpalDbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    // Use the static getInstance method to get a reference..
    private OpalDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(OpalContract.AccountEntry.getCreateSql());
        db.execSQL(OpalContract.CardEntry.getCreateSql());
        db.execSQL(OpalContract.TransactionEntry.getCreateSql());
    }

    public void onDelete(SQLiteDatabase db) {
        db.execSQL(OpalContract.AccountEntry.getDeleteSql());
        db.execSQL(OpalContract.CardEntry.getDeleteSql());
        db.execSQL(OpalContract.TransactionEntry.getDeleteSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping comes first because CREATE TABLE fails on a table that already exists.
        onDelete(db);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
