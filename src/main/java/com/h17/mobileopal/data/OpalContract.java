/*
 * Defines the names of the account, card and trans tables and their columns, and builds the SQL
 * text that creates, drops and queries them. OpalDbHelper runs the create and drop statements,
 * while Account uses the column constants and the card query builder. Each nested entry class
 * inherits _ID from BaseColumns and declares it as an INTEGER PRIMARY KEY. Every table ends with
 * active_ind, create_dt_tm and update_dt_tm, and each getColumnNames lists the columns in the same
 * order as its getCreateSql. The statements are assembled by appending the shared type fragments
 * straight after each column name.
 */
package com.h17.mobileopal.data;

import android.provider.BaseColumns;
import android.util.Log;

/**
 * Only static members are used; the nested entry classes are abstract, so they cannot be
 * instantiated and are reached only through their static fields and methods.
 */
public final class OpalContract {

    /**
     * Each fragment starts with a space, so "username" + TEXT_TYPE gives "username TEXT".
     */
    protected static final String TEXT_TYPE = " TEXT";
    /**
     * Timestamps are stored with the same INTEGER type text as INT_TYPE; Account writes whole
     * seconds into the create and update columns.
     */
    protected static final String TIMESTAMP_TYPE = " INTEGER";
    protected static final String INT_TYPE = " INTEGER";
    /**
     * Used for the card balance, cost and savings columns and for the transaction fare, discount,
     * amount and balance columns.
     */
    protected static final String REAL_TYPE = " REAL";
    /**
     * Placed between column definitions only; the last column is followed directly by the closing
     * " );".
     */
    protected static final String COMMA_SEP = ", ";
    /**
     * Appended right after INT_TYPE on _ID only, giving "_id INTEGER PRIMARY KEY". In SQLite such
     * a column is the rowid, so insert returns its value, which Account keeps as its ID.
     */
    protected static final String PRIM_KEY = " PRIMARY KEY";

    /**
     * Public no-argument constructor; no field or method depends on an instance.
     */
    public OpalContract() {}

    /**
     * Schema for the account table; Account looks rows up by username and updates them by _ID.
     */
    public static abstract class AccountEntry implements BaseColumns {

        public static final String TABLE_NAME = "account";

        public static final String COLUMN_NAME_USERNAME = "username";
        public static final String COLUMN_NAME_PASSWORD = "password";
        public static final String COLUMN_NAME_LAST_LOGON_DT_TM = "last_logon_dt_tm";
        /**
         * Account inserts 1 here for a new account, and getCards and the card query builder apply
         * the same 1 filter to cards.
         */
        public static final String COLUMN_NAME_ACTIVE_IND = "active_ind";

        // common to all tables...
        public static final String COLUMN_NAME_CREATE_DT_TM = "create_dt_tm";
        /**
         * Set by Account on insert and again on every updateDB call.
         */
        public static final String COLUMN_NAME_UPDATE_DT_TM = "update_dt_tm";

        // column passed as nullColumnHack on insert
        public static final String COLUMN_NAME_NULLABLE = COLUMN_NAME_USERNAME;

        /**
         * Builds a new array on each call, so a caller may change it without affecting later
         * calls.
         */
        public static String[] getColumnNames() {
            String retvalue[] = {
                    _ID,
                    COLUMN_NAME_USERNAME,
                    COLUMN_NAME_PASSWORD,
                    COLUMN_NAME_LAST_LOGON_DT_TM,
                    COLUMN_NAME_ACTIVE_IND,
                    COLUMN_NAME_CREATE_DT_TM,
                    COLUMN_NAME_UPDATE_DT_TM };
            return retvalue;
        }

        /**
         * Produces "CREATE TABLE account (_id INTEGER PRIMARY KEY, username TEXT, password TEXT,
         * last_logon_dt_tm INTEGER, active_ind INTEGER, create_dt_tm INTEGER, update_dt_tm INTEGER
         * );". No constraint is declared on username, so one row per name rests on Account looking
         * the name up before it inserts.
         */
        public static String getCreateSql(){
            String query = "CREATE TABLE "
                            + AccountEntry.TABLE_NAME
                            + " ("
                            + AccountEntry._ID
                            + INT_TYPE + PRIM_KEY
                            + COMMA_SEP
                            + AccountEntry.COLUMN_NAME_USERNAME
                            + TEXT_TYPE
                            + COMMA_SEP
                            + AccountEntry.COLUMN_NAME_PASSWORD
                            + TEXT_TYPE
                            + COMMA_SEP
                            + AccountEntry.COLUMN_NAME_LAST_LOGON_DT_TM
                            + TIMESTAMP_TYPE
                            + COMMA_SEP
                            + AccountEntry.COLUMN_NAME_ACTIVE_IND
                            + INT_TYPE
                            + COMMA_SEP
                            + AccountEntry.COLUMN_NAME_CREATE_DT_TM
                            + TIMESTAMP_TYPE
                            + COMMA_SEP
                            + AccountEntry.COLUMN_NAME_UPDATE_DT_TM
                            + TIMESTAMP_TYPE
                            + " );";

            return query;
        }

        /**
         * IF EXISTS lets OpalDbHelper drop all three tables without an error even when one of them
         * was never created.
         */
        public static String getDeleteSql(){
            String query = "DROP TABLE IF EXISTS "
                            + AccountEntry.TABLE_NAME
                            + ";";
            return query;
        }

    }

    /**
     * Schema for the card table; each row belongs to one account through account_id, and both card
     * queries return only rows with active_ind 1.
     */
    public static abstract class CardEntry implements BaseColumns {

        public static final String TABLE_NAME = "card";

        /**
         * Holds the owning account's _ID; no foreign key is declared, so the link is kept only by
         * the code that inserts cards.
         */
        public static final String COLUMN_NAME_ACCOUNT_ID = "account_id";
        public static final String COLUMN_NAME_NAME = "name";
        /**
         * seq is declared TEXT, unlike the numeric columns that follow it.
         */
        public static final String COLUMN_NAME_SEQ = "seq";
        /**
         * The columns from balance through total_savings are all declared REAL.
         */
        public static final String COLUMN_NAME_BALANCE = "balance";
        public static final String COLUMN_NAME_CURRENT_COST = "current_cost";
        public static final String COLUMN_NAME_CURRENT_SAVINGS = "current_savings";
        public static final String COLUMN_NAME_AVERAGE_COST = "average_cost";
        public static final String COLUMN_NAME_AVERAGE_SAVINGS = "average_savings";
        public static final String COLUMN_NAME_TOTAL_COST = "total_cost";
        public static final String COLUMN_NAME_TOTAL_SAVINGS = "total_savings";
        public static final String COLUMN_NAME_ACTIVE_IND = "active_ind";

        // common to all tables...
        public static final String COLUMN_NAME_CREATE_DT_TM = "create_dt_tm";
        public static final String COLUMN_NAME_UPDATE_DT_TM = "update_dt_tm";

        // column passed as nullColumnHack on insert
        public static final String COLUMN_NAME_NULLABLE = COLUMN_NAME_NAME;

        /**
         * Same order as getCreateSql, with a new array built on each call.
         */
        public static String[] getColumnNames() {
            String retvalue[] = {
                    _ID,
                    COLUMN_NAME_ACCOUNT_ID,
                    COLUMN_NAME_NAME,
                    COLUMN_NAME_SEQ,
                    COLUMN_NAME_BALANCE,
                    COLUMN_NAME_CURRENT_COST,
                    COLUMN_NAME_CURRENT_SAVINGS,
                    COLUMN_NAME_AVERAGE_COST,
                    COLUMN_NAME_AVERAGE_SAVINGS,
                    COLUMN_NAME_TOTAL_COST,
                    COLUMN_NAME_TOTAL_SAVINGS,
                    COLUMN_NAME_ACTIVE_IND,
                    COLUMN_NAME_CREATE_DT_TM,
                    COLUMN_NAME_UPDATE_DT_TM };
            return retvalue;
        }

        /**
         * Builds the card CREATE TABLE in the same column order as getColumnNames, starting
         * "CREATE TABLE card (_id INTEGER PRIMARY KEY, account_id INTEGER, name TEXT, seq TEXT,
         * balance REAL, ..." and ending with the three common columns.
         */
        public static String getCreateSql(){
            String query = "CREATE TABLE "
                            + CardEntry.TABLE_NAME
                            + " ("
                            + CardEntry._ID
                            + INT_TYPE + PRIM_KEY
                            + COMMA_SEP
                            + CardEntry.COLUMN_NAME_ACCOUNT_ID
                            + INT_TYPE
                            + COMMA_SEP
                            + CardEntry.COLUMN_NAME_NAME
                            + TEXT_TYPE
                            + COMMA_SEP
                            + CardEntry.COLUMN_NAME_SEQ
                            + TEXT_TYPE
                            + COMMA_SEP
                            + CardEntry.COLUMN_NAME_BALANCE
                            + REAL_TYPE
                            + COMMA_SEP
                            + CardEntry.COLUMN_NAME_CURRENT_COST
                            + REAL_TYPE
                            + COMMA_SEP
                            + CardEntry.COLUMN_NAME_CURRENT_SAVINGS
                            + REAL_TYPE
                            + COMMA_SEP
                            + CardEntry.COLUMN_NAME_AVERAGE_COST
                            + REAL_TYPE
                            + COMMA_SEP
                            + CardEntry.COLUMN_NAME_AVERAGE_SAVINGS
                            + REAL_TYPE
                            + COMMA_SEP
                            + CardEntry.COLUMN_NAME_TOTAL_COST
                            + REAL_TYPE
                            + COMMA_SEP
                            + CardEntry.COLUMN_NAME_TOTAL_SAVINGS
                            + REAL_TYPE
                            + COMMA_SEP
                            + CardEntry.COLUMN_NAME_ACTIVE_IND
                            + INT_TYPE
                            + COMMA_SEP
                            + CardEntry.COLUMN_NAME_CREATE_DT_TM
                            + TIMESTAMP_TYPE
                            + COMMA_SEP
                            + CardEntry.COLUMN_NAME_UPDATE_DT_TM
                            + TIMESTAMP_TYPE
                            + " );";

            return query;
        }

        /**
         * Drops only the card table; OpalDbHelper runs it between the account and transaction
         * drops.
         */
        public static String getDeleteSql(){
            String query = "DROP TABLE IF EXISTS "
                            + CardEntry.TABLE_NAME
                            + ";";
            return query;
        }

        /**
         * Returns every column of the active cards for one account; with accId 7 the text is
         * "SELECT * from card where account_id = 7 and active_ind = 1". The id is an int written
         * as a bare number, so Account passes an empty argument array when it runs this query.
         */
        public static String getCardsForAccountSql(int accId) {
            String query = "SELECT * from " + TABLE_NAME
                    + " where " + COLUMN_NAME_ACCOUNT_ID + " = " + String.valueOf(accId)
                    + " and " + COLUMN_NAME_ACTIVE_IND + " = 1";
            return query;
        }
    }

    /**
     * Schema for the trans table; each row names both its account and its card, and the query
     * builder here filters on the card alone.
     */
    public static abstract class TransactionEntry implements BaseColumns {

        public static final String TABLE_NAME = "trans";

        /**
         * account_id and card_id hold the _ID values of the owning account and card rows.
         */
        public static final String COLUMN_NAME_ACCOUNT_ID = "account_id";
        public static final String COLUMN_NAME_CARD_ID = "card_id";
        // card transaction number or sequence...
        public static final String COLUMN_NAME_TRANSACTION_NUM = "transaction_num";
        /**
         * Declared with TIMESTAMP_TYPE, so it is stored as INTEGER like the create and update
         * times.
         */
        public static final String COLUMN_NAME_ACTIVITY_DT_TM = "activity_dt_tm";
        public static final String COLUMN_NAME_MODE = "mode";
        public static final String COLUMN_NAME_DETAILS = "details";
        public static final String COLUMN_NAME_JOURNEY_NUM = "journey_num";
        /**
         * fare is declared REAL, while fare_applied below is declared TEXT.
         */
        public static final String COLUMN_NAME_FARE = "fare";
        public static final String COLUMN_NAME_FARE_APPLIED = "fare_applied";
        public static final String COLUMN_NAME_DISCOUNT = "discount";
        public static final String COLUMN_NAME_AMOUNT = "amount";
        public static final String COLUMN_NAME_BALANCE = "balance";
        public static final String COLUMN_NAME_ACTIVE_IND = "active_ind";

        // common to all tables...
        public static final String COLUMN_NAME_CREATE_DT_TM = "create_dt_tm";
        public static final String COLUMN_NAME_UPDATE_DT_TM = "update_dt_tm";

        // column passed as nullColumnHack on insert
        public static final String COLUMN_NAME_NULLABLE = COLUMN_NAME_DETAILS;

        /**
         * Same order as getCreateSql, with a new array built on each call.
         */
        public static String[] getColumnNames() {
            String retvalue[] = {
                    _ID,
                    COLUMN_NAME_ACCOUNT_ID,
                    COLUMN_NAME_CARD_ID,
                    COLUMN_NAME_TRANSACTION_NUM,
                    COLUMN_NAME_ACTIVITY_DT_TM,
                    COLUMN_NAME_MODE,
                    COLUMN_NAME_DETAILS,
                    COLUMN_NAME_JOURNEY_NUM,
                    COLUMN_NAME_FARE,
                    COLUMN_NAME_FARE_APPLIED,
                    COLUMN_NAME_DISCOUNT,
                    COLUMN_NAME_AMOUNT,
                    COLUMN_NAME_BALANCE,
                    COLUMN_NAME_ACTIVE_IND,
                    COLUMN_NAME_CREATE_DT_TM,
                    COLUMN_NAME_UPDATE_DT_TM };
            return retvalue;
        }

        /**
         * Built like the other create statements, producing "CREATE TABLE trans (_id INTEGER
         * PRIMARY KEY, account_id INTEGER, card_id INTEGER, transaction_num INTEGER, ..." through
         * update_dt_tm.
         */
        public static String getCreateSql(){
            String query = "CREATE TABLE "
                            + TransactionEntry.TABLE_NAME
                            + " ("
                            + TransactionEntry._ID
                            + INT_TYPE + PRIM_KEY
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_ACCOUNT_ID
                            + INT_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_CARD_ID
                            + INT_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_TRANSACTION_NUM
                            + INT_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_ACTIVITY_DT_TM
                            + TIMESTAMP_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_MODE
                            + TEXT_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_DETAILS
                            + TEXT_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_JOURNEY_NUM
                            + INT_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_FARE
                            + REAL_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_FARE_APPLIED
                            + TEXT_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_DISCOUNT
                            + REAL_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_AMOUNT
                            + REAL_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_BALANCE
                            + REAL_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_ACTIVE_IND
                            + INT_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_CREATE_DT_TM
                            + TIMESTAMP_TYPE
                            + COMMA_SEP
                            + TransactionEntry.COLUMN_NAME_UPDATE_DT_TM
                            + TIMESTAMP_TYPE
                            + " );";

            // Debug log of the full statement under the tag "TransactionEntry:getCreateSql",
            // written each time the text is built.
            Log.d("TransactionEntry:getCreateSql", "query[" + query + "]");
            return query;
        }

        /**
         * Drops only the trans table, last of the three in OpalDbHelper.onDelete.
         */
        public static String getDeleteSql(){
            String query = "DROP TABLE IF EXISTS "
                            + TransactionEntry.TABLE_NAME
                            + ";";
            return query;
        }

        /**
         * Returns the active transactions for one card, ordered by transaction_num; sort_asc true
         * picks ASC and false picks DESC. With card_id 3 and sort_asc false the text ends "where
         * card_id = 3 and active_ind = 1 order by transaction_num DESC". Rows with equal
         * transaction_num have no further ordering.
         */
        public static String getTransactionsForCardSql(int card_id, boolean sort_asc) {
            String query;
            if (sort_asc) {
                query = "SELECT * from " + TABLE_NAME
                        + " where " + COLUMN_NAME_CARD_ID + " = " + String.valueOf(card_id)
                        + " and " + COLUMN_NAME_ACTIVE_IND + " = 1"
                        + " order by " + COLUMN_NAME_TRANSACTION_NUM + " ASC";
            } else {
                // Identical to the ascending branch except for the final DESC keyword.
                query = "SELECT * from " + TABLE_NAME
                        + " where " + COLUMN_NAME_CARD_ID + " = " + String.valueOf(card_id)
                        + " and " + COLUMN_NAME_ACTIVE_IND + " = 1"
                        + " order by " + COLUMN_NAME_TRANSACTION_NUM + " DESC";
            }
            return query;
        }
    }

}
