/*
 * Maps one row of the account table to an object that writes through to SQLite on every change.
 * The constructor looks the account up by username through the shared OpalDbHelper. It then either
 * loads that row's columns into the fields or inserts a new row and keeps the generated id. Each
 * setter stores the value in its field and passes a one-column ContentValues to updateDB, which
 * adds a fresh update time and updates the row by that id. getCardNames and getCards read the card
 * table for the same id, so the constructor's lookup or insert is what every later call relies on.
 */
package com.h17.mobileopal.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE_DT_TM and UPDATE_DT_TM hold whole seconds since the epoch, as written by the constructor
 * and updateDB, and a newly inserted account gets ACTIVE_IND 1.
 */
public class Account {

    /**
     * Row key taken from _ID, set once by the constructor from either the matching row or the
     * insert result; every update and card query filters on it.
     */
    private int ID;
    /**
     * Passed to OpalDbHelper.getInstance on each database access and to every Card built by
     * getCards.
     */
    private Context context;
    private String USERNAME;
    private String PASSWORD;
    private long LAST_LOGON_DT_TM;
    private int ACTIVE_IND;
    private long CREATE_DT_TM;
    private long UPDATE_DT_TM;

    public String getUSERNAME() {
        return USERNAME;
    }

    /**
     * Changes the field first, then writes only the username column plus the update time to this
     * account's row; the row count from updateDB is not checked, so the field keeps the new value
     * even when no row is updated.
     */
    public void setUSERNAME(String USERNAME) {
        this.USERNAME = USERNAME;
        ContentValues values = new ContentValues();
        values.put(OpalContract.AccountEntry.COLUMN_NAME_USERNAME, this.USERNAME);
        updateDB(values);

    }

    public String getPASSWORD() {
        return PASSWORD;
    }

    /**
     * Same write-through pattern as setUSERNAME, for the password column.
     */
    public void setPASSWORD(String PASSWORD) {
        this.PASSWORD = PASSWORD;
        ContentValues values = new ContentValues();
        values.put(OpalContract.AccountEntry.COLUMN_NAME_PASSWORD, this.PASSWORD);
        updateDB(values);
    }

    public long getLAST_LOGON_DT_TM() {
        return LAST_LOGON_DT_TM;
    }

    /**
     * Same write-through pattern, for the last-logon column; the value is stored as given with no
     * unit conversion.
     */
    public void setLAST_LOGON_DT_TM(long LAST_LOGON_DT_TM) {
        this.LAST_LOGON_DT_TM = LAST_LOGON_DT_TM;
        ContentValues values = new ContentValues();
        values.put(OpalContract.AccountEntry.COLUMN_NAME_LAST_LOGON_DT_TM, this.LAST_LOGON_DT_TM);
        updateDB(values);
    }

    public int getACTIVE_IND() {
        return ACTIVE_IND;
    }

    /**
     * Same write-through pattern, for the active flag column.
     */
    public void setACTIVE_IND(int ACTIVE_IND) {
        this.ACTIVE_IND = ACTIVE_IND;
        ContentValues values = new ContentValues();
        values.put(OpalContract.AccountEntry.COLUMN_NAME_ACTIVE_IND, this.ACTIVE_IND);
        updateDB(values);
    }

    public long getCREATE_DT_TM() {
        return CREATE_DT_TM;
    }

    public long getUPDATE_DT_TM() {
        return UPDATE_DT_TM;
    }

    public int getID() {
        return ID;
    }

    /**
     * Runs one UPDATE on the row whose _ID equals ID, binding the id as the ? argument, and
     * returns how many rows changed: 1 when the row exists, 0 when it does not or when no helper
     * or database is available. Because it adds update_dt_tm to the caller's values, every setter
     * also refreshes both the stored update time and the UPDATE_DT_TM field.
     */
    private int updateDB(ContentValues values) {
        int ret = 0;
        OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
        if (null != oDbHelper) {
            SQLiteDatabase db = oDbHelper.getWritableDatabase();
            if (null != db) {
                String where = OpalContract.AccountEntry._ID + " = ? ";
                String[] args = new String[1];
                args[0] = String.valueOf(ID);
                // Whole seconds since the epoch: 5,250 ms becomes 5 after integer division, and
                // the int result widens back to long for the field.
                UPDATE_DT_TM = (int) (System.currentTimeMillis() / 1000);
                values.put(OpalContract.AccountEntry.COLUMN_NAME_UPDATE_DT_TM, UPDATE_DT_TM);
                ret = db.update(OpalContract.AccountEntry.TABLE_NAME, values, where, args);
            }
        }
        return ret;
    }

    /**
     * Collects the name column of each active card row for this account, in the order the query
     * returns them; an account with no active cards yields an empty list.
     */
    public List<String> getCardNames() {
        List<String> results = new ArrayList<String>();
        OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
        if (null != oDbHelper) {
            SQLiteDatabase db = oDbHelper.getWritableDatabase();
            if (null != db) {
                // The id is already written into the SQL text, so no selection arguments are bound
                // below.
                String query = OpalContract.CardEntry.getCardsForAccountSql(ID);
                Cursor cursor = db.rawQuery(query, new String[0]);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        do {
                            // The column is looked up by name because the query selects every card
                            // column with *.
                            String name = cursor.getString(cursor.getColumnIndex(OpalContract.CardEntry.COLUMN_NAME_NAME));
                            results.add(name);
                        } while (cursor.moveToNext());
                        cursor.close();
                    }
                } else {
                    results.add("Default Card");
                }
                cursor.close();
            }
        }
        return results;
    }


    /**
     * Builds one Card per active card of this account, handing each the same Context and the
     * card's _id; an account with no active cards gives an empty list.
     */
    public ArrayList<Card> getCards() {
        ArrayList<Card> results = new ArrayList<>();
        OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
        if (null != oDbHelper) {
            SQLiteDatabase db = oDbHelper.getWritableDatabase();
            if (null != db) {
                // Same filter as CardEntry.getCardsForAccountSql but projecting only _id, which is
                // why column 0 is read below; with ID 7 the text is "select _id from card where
                // account_id = 7 and active_ind = 1 ".
                String query = "select "
                        + OpalContract.CardEntry._ID
                        + " from "
                        + OpalContract.CardEntry.TABLE_NAME
                        + " where "
                        + OpalContract.CardEntry.COLUMN_NAME_ACCOUNT_ID
                        + " = "
                        + String.valueOf(ID)
                        + " and "
                        + OpalContract.CardEntry.COLUMN_NAME_ACTIVE_IND
                        + " = 1 ";
                Cursor cursor = db.rawQuery(query, new String[0]);
                if ((null != cursor) && (cursor.moveToFirst())) {
                    do {
                        Card newCard = new Card(context, cursor.getInt(0));
                        results.add(newCard);
                    } while (cursor.moveToNext());
                }
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return results;
    }

    /**
     * Finds or creates the account for username. An existing row fills every field; otherwise a
     * row with an empty password, last logon 0 and active flag 1 is inserted with the current time
     * as both create and update time.
     */
    public Account(Context context, String username) {
        this.USERNAME = username;
        this.context = context;

        OpalDbHelper odh = OpalDbHelper.getInstance(this.context);
        SQLiteDatabase db = odh.getWritableDatabase();
        if (null != db) {
            // see if account exists...
            String query = "SELECT * FROM " + OpalContract.AccountEntry.TABLE_NAME + " where " + OpalContract.AccountEntry.COLUMN_NAME_USERNAME + " = ?";
            // The username is bound as an argument, so its characters are matched literally
            // instead of being parsed as SQL.
            Cursor cursor = db.rawQuery(query, new String[]{username});
            // When several rows share the username, only the first one returned is loaded.
            if ((null != cursor) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                ID = cursor.getInt(cursor.getColumnIndex(OpalContract.AccountEntry._ID));
                PASSWORD = cursor.getString(cursor.getColumnIndex(OpalContract.AccountEntry.COLUMN_NAME_PASSWORD));
                // Timestamp columns are read with getInt and widened to long.
                LAST_LOGON_DT_TM = cursor.getInt(cursor.getColumnIndex(OpalContract.AccountEntry.COLUMN_NAME_LAST_LOGON_DT_TM));
                ACTIVE_IND = cursor.getInt(cursor.getColumnIndex(OpalContract.AccountEntry.COLUMN_NAME_ACTIVE_IND));
                CREATE_DT_TM = cursor.getInt(cursor.getColumnIndex(OpalContract.AccountEntry.COLUMN_NAME_CREATE_DT_TM));
                UPDATE_DT_TM = cursor.getInt(cursor.getColumnIndex(OpalContract.AccountEntry.COLUMN_NAME_UPDATE_DT_TM));
            } else {
                // add an account
                ContentValues values = new ContentValues();

                // username
                values.put(OpalContract.AccountEntry.COLUMN_NAME_USERNAME, this.USERNAME);

                // password
                PASSWORD = "";
                values.put(OpalContract.AccountEntry.COLUMN_NAME_PASSWORD, this.PASSWORD);

                // last_logon_dt_tm
                LAST_LOGON_DT_TM = 0;
                values.put(OpalContract.AccountEntry.COLUMN_NAME_LAST_LOGON_DT_TM, this.LAST_LOGON_DT_TM);

                // ACTIVE_IND
                ACTIVE_IND = 1;
                values.put(OpalContract.AccountEntry.COLUMN_NAME_ACTIVE_IND, this.ACTIVE_IND);

                // create_dt_tm
                CREATE_DT_TM = (int) (System.currentTimeMillis() / 1000);
                values.put(OpalContract.AccountEntry.COLUMN_NAME_CREATE_DT_TM, CREATE_DT_TM);

                // update_dt_tm
                UPDATE_DT_TM = (int) (System.currentTimeMillis() / 1000);
                values.put(OpalContract.AccountEntry.COLUMN_NAME_UPDATE_DT_TM, UPDATE_DT_TM);

                // insert returns the new row id, or -1 if the insert fails, and that value becomes
                // ID; the username column is passed as the nullColumnHack.
                ID = (int) db.insert(OpalContract.AccountEntry.TABLE_NAME, OpalContract.AccountEntry.COLUMN_NAME_USERNAME, values);
            }

            // Closed on both branches, although the insert path never reads from it.
            cursor.close();
        }
    }

}
