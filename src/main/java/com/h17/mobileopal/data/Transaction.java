package com.h17.mobileopal.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Row wrapper for one record of the "trans" table. Every setter writes its column straight through
 * to the database and refreshes UPDATE_DT_TM, so each call is its own single-column UPDATE.
 */
public class Transaction 
{
	//basic table info and database default fields
	private int ID;
	private int ACCOUNT_ID;
	private int CARD_ID; 
	private long TRANSACTION_NUM;
	private long ACTIVITY_DT_TM; 
	private String MODE;
	private String DETAILS;
	private int JOURNEY_NUM;
	private double FARE;
	private String FARE_APPLIED;
	private double DISCOUNT;
	private double AMOUNT;
	private double BALANCE;
	private int ACTIVE_IND;
	private long CREATE_DT_TM; 
	private long UPDATE_DT_TM;
	
	//context needed to open database
	private Context context;

	
    /**
     * @return account's ID
     */
    public int getACCOUNT_ID() 
    {
        return ACCOUNT_ID;
    }

    /**
     * @param accountId account's ID
     */
    public void setACCOUNT_ID(int accountId) 
    {
        ACCOUNT_ID = accountId;
        
        //update database
        ContentValues values = new ContentValues();
        values.put("account_id", ACCOUNT_ID);
        updateDB(values);
    }
    
    /**
     * @return transaction's balance
     */
    public double getBALANCE() 
    {
        return BALANCE;
    }

    /**
     * @param bALANCE transactions's balance
     */
    public void setBALANCE(double bALANCE) 
    {
        BALANCE = bALANCE;
        
        //update database
        ContentValues values = new ContentValues();
        values.put("balance", BALANCE);
        updateDB(values);
    }
	
    /**
     * @return opal card's serial number
     */
    public double getCARD_ID() 
    {
        // CARD_ID is stored as an int but returned as a double.
        return CARD_ID;
    }

    /**
     * @param cardId opal card's serial number
     */
    public void setCARD_ID(int cardId) 
    {
        CARD_ID = cardId;
        
        //update database
        ContentValues values = new ContentValues();
        values.put("card_id", CARD_ID);
        updateDB(values);
    }
    
    /**
     * @return transaction's internal serial number
     */
    public double getTRANSACTION_NUM() 
    {
        // TRANSACTION_NUM is returned as a double, while its setter takes an int.
        return TRANSACTION_NUM;
    }

    /**
     * @param tRANSACTION_NUM internal serial number of the current transaction
     */
    public void setTRANSACTION_NUM(int tRANSACTION_NUM) 
    {
        // Accepts only an int even though the field is a long.
        TRANSACTION_NUM = tRANSACTION_NUM;
        
        //update database
        ContentValues values = new ContentValues();
        values.put("transaction_num", TRANSACTION_NUM);
        updateDB(values);
    }
    
    /**
     * @return transaction's date and time in seconds
     */
    public long getACTIVITY_DT_TM() 
    {
        return ACTIVITY_DT_TM;
    }

    /**
     * @param aCTIVITY_DT_TM date and time in seconds of the transaction
     */
    public void setACTIVITY_DT_TM(long aCTIVITY_DT_TM) 
    {
        ACTIVITY_DT_TM = aCTIVITY_DT_TM;
        
        //update database
        ContentValues values = new ContentValues();
        values.put("activity_dt_tm", ACTIVITY_DT_TM);
        updateDB(values);
    }
    
    /**
     * @return mode of transaction, eg bus tram ferry or topup. 
     */
    public String getMODE() 
    {
        return MODE;
    }

    /**
     * @param mODE mode of travel, eg bus, tram, ferry or topup
     */
    public void setMODE(String mODE) 
    {
        MODE = mODE;
        
        //update database
        ContentValues values = new ContentValues();
        values.put("mode", MODE);
        updateDB(values);
    }
    
    /**
     * @return transaction's details
     */
    public String getDETAILS() 
    {
        return DETAILS;
    }

    /**
     * @param dETAILS transaction details
     */
    public void setDETAILS(String dETAILS) 
    {
        DETAILS = dETAILS;
        
        //update database
        ContentValues values = new ContentValues();
        values.put("details", DETAILS);
        updateDB(values);
    }
    
    /**
     * @return journey number of transaction
     */
    public double getJOURNEY_NUM() 
    {
        return JOURNEY_NUM;
    }

    /**
     * @param jOURNEY_NUM journey number identifier
     */
    public void setJOURNEY_NUM(int jOURNEY_NUM) 
    {
        JOURNEY_NUM = jOURNEY_NUM;
        
        //update database
        ContentValues values = new ContentValues();
        values.put("journey_num", JOURNEY_NUM);
        updateDB(values);
    }
    
    /**
     * @return fare for transaction
     */
    public double getFARE() 
    {
        return FARE;
    }

    /**
     * @param fARE fare for transaction
     */
    public void setFARE(double fARE) 
    {
        FARE = fARE;
        
        //update database
        ContentValues values = new ContentValues();
        values.put("fare", FARE);
        updateDB(values);
    }
    
    /**
     * @return fare applied to the transaction
     */
    public String getFARE_APPLIED() 
    {
        return FARE_APPLIED;
    }

    /**
     * @param fARE_APPLIED fare applied to the transaction
     */
    public void setFARE_APPLIED(String fARE_APPLIED) 
    {
        FARE_APPLIED = fARE_APPLIED;
        
        //update database
        ContentValues values = new ContentValues();
        values.put("fare_applied", FARE_APPLIED);
        updateDB(values);
    }
    
    /**
     * @return discount amount applied to transaction
     */
    public double getDISCOUNT() 
    {
        return DISCOUNT;
    }

    /**
     * @param dISCOUNT discount applied to journey
     */
    public void setDISCOUNT(double dISCOUNT) 
    {
        DISCOUNT = dISCOUNT;
        
        //update database
        ContentValues values = new ContentValues();
        values.put("discount", DISCOUNT);
        updateDB(values);
    }
    
    /**
     * @return amount of transaction
     */
    public double getAMOUNT() 
    {
        return AMOUNT;
    }

    /**
     * @param aMOUNT amount of transaction
     */
    public void setAMOUNT(double aMOUNT) 
    {
        AMOUNT = aMOUNT;
        
        //update database
        ContentValues values = new ContentValues();
        values.put("amount", AMOUNT);
        updateDB(values);
    }
    
    /**
     * @return if this record is the active (most up to date) one
     */
    public int getACTIVE_IND() 
    {
        return ACTIVE_IND;
    }

    /**
     * @param aCTIVE_IND flag for if this transaction is the most up-to-date one 
     */
    public void setACTIVE_IND(int aCTIVE_IND) 
    {
        // The constructors only ever create rows with value 1, and the lookup by account, card and
        // number matches only rows with value 1. Setting 0 hides this row from that lookup, so the
        // next such construction inserts a fresh row.
        ACTIVE_IND = aCTIVE_IND;
        
        //update database
        ContentValues values = new ContentValues();
        values.put("active_ind", ACTIVE_IND);
        updateDB(values);
    }
    
    /**
     * @return transaction's database ID
     */
    public int getID() 
    {
        return ID;
    }
	
	/**
     * @return seconds of creation date and time
     */
    public long getCREATE_DT_TM() 
    {
        return CREATE_DT_TM;
    }
	
	 /**
     * @return seconds of update date and time
     */
    public long getUPDATE_DT_TM() 
    {
        return UPDATE_DT_TM;
    }
	
	//@param values key value pairs of field names and updated values
	private int updateDB(ContentValues values)
	{
		// Stays 0 when the helper or database is unavailable, so callers cannot tell that case
		// apart from "no row matched".
		int result = 0;
		
		OpalDbHelper dbHelper = OpalDbHelper.getInstance(context);
        if(dbHelper!=null) {

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if(db!=null) {
            	String selection = "_id = ? ";
            	String[] selectionArgs = { String.valueOf(ID) };
            	
            	// The timestamp is stored in whole seconds, not milliseconds, and cast to int
            	// before widening back to long. It is set on the object before the update runs, so
            	// it changes even when no row matches.
            	UPDATE_DT_TM = (int)(System.currentTimeMillis()/1000);
            	values.put("update_dt_tm", UPDATE_DT_TM);
            	
            	// Updates only the row whose _id equals ID. If the constructor's insert failed, ID
            	// is -1 and no row matches, so setters change the object but return 0 rows
            	// affected.
            	result = db.update("trans", values, selection, selectionArgs);
            }
        }
        
        return result;
	}

    /**
     * Constructor finding a transaction by its _id on database
     * @param context context required to open database
     * @param _id unique identifier
     */
	public Transaction(Context context, long _id)
	{
		// Kept for updateDB, which reopens the helper on every setter call.
		this.context = context;
		
		OpalDbHelper dbHelper = OpalDbHelper.getInstance(this.context);
        if(dbHelper!=null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if(db!=null) {
            	// _id is a long concatenated into the SQL, so no quoting issue arises. A missing
            	// _id leads to the insert branch instead of an error.
            	String query = "SELECT * FROM trans where _id = " + String.valueOf(_id);

                Cursor cursor = db.rawQuery(query, null);
                // With no match, a new row is created rather than returning an empty object, so
                // this constructor always leaves a row in the table when the database opens.
                if(cursor!=null && cursor.getCount()>0){ 
                	cursor.moveToFirst();
                	
                	//object found in database, need to get values from cursor
                	ID = cursor.getInt(cursor.getColumnIndex("_id"));
                	
                	ACCOUNT_ID = cursor.getInt(cursor.getColumnIndex("account_id"));
                	
                	CARD_ID = cursor.getInt(cursor.getColumnIndex("card_id"));
                	
                	// TRANSACTION_NUM and the date fields are longs but are read with getInt, so
                	// stored values outside the int range would be truncated.
                	TRANSACTION_NUM = cursor.getInt(cursor.getColumnIndex("transaction_num"));
                	
                	ACTIVITY_DT_TM = cursor.getInt(cursor.getColumnIndex("activity_dt_tm"));
                	
                	MODE = cursor.getString(cursor.getColumnIndex("mode"));
                	
                	DETAILS = cursor.getString(cursor.getColumnIndex("details"));
                	
                	JOURNEY_NUM = cursor.getInt(cursor.getColumnIndex("journey_num"));
                	
                	FARE = cursor.getDouble(cursor.getColumnIndex("fare"));
                	
                	FARE_APPLIED = cursor.getString(cursor.getColumnIndex("fare_applied"));
                	
                	DISCOUNT = cursor.getDouble(cursor.getColumnIndex("discount"));
                	
                	AMOUNT = cursor.getDouble(cursor.getColumnIndex("amount"));
                	
                	BALANCE = cursor.getDouble(cursor.getColumnIndex("balance"));
                	
                	ACTIVE_IND = cursor.getInt(cursor.getColumnIndex("active_ind"));
                	
                	CREATE_DT_TM = cursor.getInt(cursor.getColumnIndex("create_dt_tm"));

                	UPDATE_DT_TM = cursor.getInt(cursor.getColumnIndex("update_dt_tm"));
            	
                }else
                {	
                	//we need to create this object in the database
	            	ContentValues values = new ContentValues();
		        	
		        	// The new record gets account 0, card 0 and transaction number 0. Only the
		        	// other constructor fills these from its arguments.
		        	values.put("account_id", 0);
	            	
		        	values.put("card_id", 0);
	            	
		        	values.put("transaction_num", 0);
	
	            	ACTIVITY_DT_TM = 0;
	            	values.put("activity_dt_tm", ACTIVITY_DT_TM);
	            	
	            	MODE = "";
	            	values.put("mode", MODE);
	            	
	            	DETAILS = "";
	            	values.put("details", DETAILS);
	            	
	            	JOURNEY_NUM = 0;
	            	values.put("journey_num", JOURNEY_NUM);
	            	
	            	FARE = 0;
	            	values.put("fare", FARE);
	            	
	            	FARE_APPLIED = "";
	            	values.put("fare_applied", FARE_APPLIED);
	            	
	            	DISCOUNT = 0;
	            	values.put("discount", DISCOUNT);
	            	
	            	AMOUNT = 0;
	            	values.put("amount", AMOUNT);
	            	
	            	BALANCE = 0;
	            	values.put("balance", BALANCE);
	            	
	            	ACTIVE_IND = 1;
	            	values.put("active_ind", ACTIVE_IND);
	            	
	            	// Creation and update times come from two separate clock reads. They can
	            	// differ by a second if the clock ticks between them.
	            	CREATE_DT_TM = (int)(System.currentTimeMillis()/1000);
	            	values.put("create_dt_tm", CREATE_DT_TM);
	            	
	            	UPDATE_DT_TM = (int)(System.currentTimeMillis()/1000);
	            	values.put("update_dt_tm", UPDATE_DT_TM);
	            	
	                // insert returns the new row id, or -1 on failure. The "details" argument is
	                // the null-column hack, needed only when values is empty, which never happens
	                // here.
	                ID = (int)db.insert("trans", "details", values);
                }
                
                // The cursor is closed on both paths. The null check above would let a null cursor
                // reach this line only when rawQuery returns null.
                cursor.close();
            }
        }
	}
	
	/**
	 * Constructor using the active transaction from the database
	 * @param context context required to open database
	 * @param account_id transaction's account
	 * @param card_id opal card's serial number
	 * @param transaction_num transaction's internal serial number
	 */
	public Transaction(Context context, int account_id, int card_id, int transaction_num)
	{
		// These are set before the lookup so the query and a possible insert use them. If a row is
		// found, they are overwritten with the stored values, which should be equal.
		ACCOUNT_ID = account_id;
		CARD_ID = card_id;
		TRANSACTION_NUM = transaction_num;
		
		this.context = context;

		OpalDbHelper dbHelper = OpalDbHelper.getInstance(this.context);
        if(dbHelper!=null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if(db!=null) {
            	// Finds only the active version of this account, card and transaction number
            	// (active_ind = 1). Older inactive versions of the same transaction are ignored.
            	String query = "SELECT * FROM trans where account_id = " + String.valueOf(ACCOUNT_ID) + " and " +
            			" card_id = " + String.valueOf(CARD_ID) + " and " +
            			" transaction_num = " + String.valueOf(TRANSACTION_NUM) + " and " +
            			"active_ind = 1 ";

                Cursor cursor = db.rawQuery(query, null);
                // With several active matches, only the first row the cursor returns is used, and
                // no order is specified.
                if(cursor!=null && cursor.getCount()>0){ 
                	cursor.moveToFirst();
                	
                	//object found in database, need to get values from cursor
                	ID = cursor.getInt(cursor.getColumnIndex("_id"));
                
                	ACCOUNT_ID = cursor.getInt(cursor.getColumnIndex("account_id"));
                	
                	CARD_ID = cursor.getInt(cursor.getColumnIndex("card_id"));
                	
                	TRANSACTION_NUM = cursor.getInt(cursor.getColumnIndex("transaction_num"));
                	
                	ACTIVITY_DT_TM = cursor.getInt(cursor.getColumnIndex("activity_dt_tm"));
                	
                	MODE = cursor.getString(cursor.getColumnIndex("mode"));
                	
                	DETAILS = cursor.getString(cursor.getColumnIndex("details"));
                	
                	JOURNEY_NUM = cursor.getInt(cursor.getColumnIndex("journey_num"));
                	
                	FARE = cursor.getDouble(cursor.getColumnIndex("fare"));
                	
                	FARE_APPLIED = cursor.getString(cursor.getColumnIndex("fare_applied"));
                	
                	DISCOUNT = cursor.getDouble(cursor.getColumnIndex("discount"));
                	
                	AMOUNT = cursor.getDouble(cursor.getColumnIndex("amount"));
                	
                	BALANCE = cursor.getDouble(cursor.getColumnIndex("balance"));
                	
                	ACTIVE_IND = cursor.getInt(cursor.getColumnIndex("active_ind"));
                	
                	CREATE_DT_TM = cursor.getInt(cursor.getColumnIndex("create_dt_tm"));

                	UPDATE_DT_TM = cursor.getInt(cursor.getColumnIndex("update_dt_tm"));
            	
                }else
                {	
                	//we need to create this object in the database
	            	ContentValues values = new ContentValues();
		        	
		        	// The new row keeps the identifying triple from the arguments. Each later
		        	// setter then writes to this row by its _id.
		        	values.put("account_id", ACCOUNT_ID);
	            	
		        	values.put("card_id", CARD_ID);
	            	
		        	values.put("transaction_num", TRANSACTION_NUM);
	
	            	ACTIVITY_DT_TM = 0;
	            	values.put("activity_dt_tm", ACTIVITY_DT_TM);
	            	
	            	MODE = "";
	            	values.put("mode", MODE);
	            	
	            	DETAILS = "";
	            	values.put("details", DETAILS);
	            	
	            	JOURNEY_NUM = 0;
	            	values.put("journey_num", JOURNEY_NUM);
	            	
	            	FARE = 0;
	            	values.put("fare", FARE);
	            	
	            	FARE_APPLIED = "";
	            	values.put("fare_applied", FARE_APPLIED);
	            	
	            	DISCOUNT = 0;
	            	values.put("discount", DISCOUNT);
	            	
	            	AMOUNT = 0;
	            	values.put("amount", AMOUNT);
	            	
	            	BALANCE = 0;
	            	values.put("balance", BALANCE);
	            	
	            	// New records always start as the active version.
	            	ACTIVE_IND = 1;
	            	values.put("active_ind", ACTIVE_IND);
	            	
	            	CREATE_DT_TM = (int)(System.currentTimeMillis()/1000);
	            	values.put("create_dt_tm", CREATE_DT_TM);
	            	
	            	UPDATE_DT_TM = (int)(System.currentTimeMillis()/1000);
	            	values.put("update_dt_tm", UPDATE_DT_TM);
	            	
	                ID = (int)db.insert("trans", "details", values);
                }
                
                cursor.close();
            }
        }
	}
}
