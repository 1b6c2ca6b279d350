/*
 * Mirrors one row of the card table as an object and derives spending figures for that card from
 * the trans table. Each of the three constructors fills the fields from an active card row, and
 * two of them insert a new row when none matches. Every setter updates its field and then writes
 * that one column, plus a fresh update timestamp, through updateDB, so the object and the row stay
 * in step. The query methods sum or average trans amounts and discounts for this card's ID and
 * ACCOUNT_ID. recalculate stores those results on the card and rewrites each transaction's running
 * balance.
 */
package com.h17.mobileopal.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class Card {
	/**
	 * Context passed to OpalDbHelper.getInstance by every query and update. Each constructor sets
	 * it before any database access.
	 */
	private Context context;
    /**
     * Row key of the card table, used by the trans queries and by updateDB to find this card's
     * rows. It stays 0 when the id constructor finds no active row. When a row is inserted it
     * takes the return value of db.insert, which is -1 if the insert fails.
     */
    private int ID;
    
    private int ACCOUNT_ID;
    public int getACCOUNT_ID() { return ACCOUNT_ID; }
    /**
     * Like every setter below, this changes the field first and then writes only that column.
     * updateDB also stamps update_dt_tm, so each setter call is a separate database update.
     */
    public void setACCOUNT_ID(int accountId) { 
    	ACCOUNT_ID = accountId; 
	    ContentValues values = new ContentValues();  
	    values.put("account_id", ACCOUNT_ID);  
	    updateDB(values);
    }
    
    private String NAME; 
    public String getNAME() { return NAME; }
    public void setNAME(String name) { 
    	NAME = name; 
	    ContentValues values = new ContentValues();  
	    values.put("name", NAME);  
	    updateDB(values);        
    }

    private int SEQ;
    public int getSEQ() { return SEQ; }
    public void setSEQ(int seq) { 
    	SEQ = seq; 
	    ContentValues values = new ContentValues();  
	    values.put("seq", SEQ);  
	    updateDB(values);        
    }
    
    private double BALANCE; 
    public double getBALANCE() { return BALANCE; }   
    public void setBALANCE(double balance) { 
    	BALANCE = balance; 
	    ContentValues values = new ContentValues();  
	    values.put("balance", BALANCE);  
	    updateDB(values);        
    }
    
    /**
     * Only loaded from the row or set through its setter; no method in this class computes it, and
     * the same holds for CURRENT_SAVINGS.
     */
    private double CURRENT_COST; 
    public double getCURRENT_COST() { return CURRENT_COST; }
    public void setCURRENT_COST(double currentCost) { 
    	CURRENT_COST = currentCost; 
	    ContentValues values = new ContentValues();  
	    values.put("current_cost", CURRENT_COST);  
	    updateDB(values);        
    }
           
    private double CURRENT_SAVINGS; 
    public double getCURRENT_SAVINGS() { return CURRENT_SAVINGS; }
    public void setCURRENT_SAVINGS(double currentSavings) { 
    	CURRENT_SAVINGS = currentSavings; 
	    ContentValues values = new ContentValues();  
	    values.put("current_savings", CURRENT_SAVINGS);  
	    updateDB(values);        
    }
    
    private double AVERAGE_COST; 
    public double getAVERAGE_COST() { return AVERAGE_COST; }
    public void setAVERAGE_COST(double averageCost) { 
    	AVERAGE_COST = averageCost; 
	    ContentValues values = new ContentValues();  
	    values.put("average_cost", AVERAGE_COST);  
	    updateDB(values);        
    }

    private double AVERAGE_SAVINGS; 
    public double getAVERAGE_SAVINGS() { return AVERAGE_SAVINGS; }
    public void setAVERAGE_SAVINGS(double averageSavings) { 
    	AVERAGE_SAVINGS = averageSavings; 
	    ContentValues values = new ContentValues();  
	    values.put("average_savings", AVERAGE_SAVINGS);  
	    updateDB(values);        
    }
    
    private double TOTAL_COST; 
    public double getTOTAL_COST() { return TOTAL_COST; }
    public void setTOTAL_COST(double totalCost) { 
    	TOTAL_COST = totalCost; 
	    ContentValues values = new ContentValues();  
	    values.put("total_cost", TOTAL_COST);  
	    updateDB(values);        
    }

    private double TOTAL_SAVINGS; 
    public double getTOTAL_SAVINGS() { return TOTAL_SAVINGS; } 
    public void setTOTAL_SAVINGS(double totalSavings) { 
    	TOTAL_SAVINGS = totalSavings; 
	    ContentValues values = new ContentValues();  
	    values.put("total_savings", TOTAL_SAVINGS);  
	    updateDB(values);        
    }

    private int ACTIVE_IND; 
    public int getACTIVE_IND() { return ACTIVE_IND; } 
    public void setACTIVE_IND(int activeInd) { 
    	ACTIVE_IND = activeInd; 
	    ContentValues values = new ContentValues();  
	    values.put("active_ind", ACTIVE_IND);  
	    updateDB(values);        
    }

    /**
     * Seconds since the epoch, read from the row or set when the row is inserted.
     */
    private long CREATE_DT_TM; 
    public int getID() { return ID; } 
    public long getCREATE_DT_TM() { return CREATE_DT_TM; } 
    
    /**
     * Also seconds since the epoch. updateDB overwrites it on each write, so it matches the stored
     * column.
     */
    private long UPDATE_DT_TM; 
    public long getUPDATE_DT_TM() { return UPDATE_DT_TM; } 
    
	/**
	 * Returns this card's costs strictly after dateUTS (seconds since the epoch) as a positive
	 * number. Costs are stored as negative amounts, so only rows with amount < 0 are summed and
	 * the sum is negated: amounts -3.50 and -2.00 sum to -5.50, and 5.50 is returned.
	 */
	public double getCostsAfter(long dateUTS) 
	{
		double total = 0.0;
		// Date takes milliseconds, hence the multiplication by 1000: a dateUTS of 86400 logs the
		// second day of 1970 UTC.
		Date time = new Date(dateUTS * 1000L);
		Log.d("Card-getCostsAfter","Start Costs After[" + time.toString() + "]");
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery(
					"select sum(amount) from trans " +
					"where account_id = " + String.valueOf(ACCOUNT_ID) +
					" and card_id = " + String.valueOf(ID) +
					" and activity_dt_tm > " + String.valueOf(dateUTS) +
					" and amount < 0 " + 
					" and active_ind = 1 ", null);
				// An aggregate query without GROUP BY returns one row even when no trans row
				// matches, so this branch is normally taken.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					total = cursor.getDouble(0);
				}      
				cursor.close();
				total = -total;
			}
		}
		return total;
	}

	/**
	 * Same sum as getCostsAfter, but over a half-open range that includes the start and excludes
	 * the end. Back-to-back ranges such as 0 to 604800 and 604800 to 1209600 therefore count each
	 * transaction once.
	 */
	public double getCostsBetween(long dateUtsStart, long dateUtsEnd) 
	{
		Date dtStart = new Date(dateUtsStart * 1000L);
		Date dtEnd   = new Date(dateUtsEnd * 1000L);
		Log.d("Card-getCostsBetween","Start Costs between[" + dtStart.toString() + "][" + dtEnd.toString() + "]");
		double total = 0.0;
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery(
					"select sum(amount) from trans " +
					"where account_id = " + String.valueOf(ACCOUNT_ID) +
					" and card_id = " + String.valueOf(ID) +
					" and activity_dt_tm >= " + String.valueOf(dateUtsStart) +
					" and activity_dt_tm < " + String.valueOf(dateUtsEnd) + 
					" and amount < 0 " + 
					" and active_ind = 1 ", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					total = cursor.getDouble(0);
				}      
				cursor.close();
				total = -total;
			}
		}
		return total;
	}
	
	/**
	 * Sums the discount column for rows strictly after dateUTS. Unlike the cost methods there is
	 * no amount filter and no negation, so discounts come back with the sign they are stored with.
	 */
	public double getDiscountsAfter(long dateUTS) 
	{
		double total = 0.0;
		Date time = new Date(dateUTS * 1000L);
		Log.d("Card-getDiscountsAfter","Start discounts After[" + time.toString() + "]");
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery(
					"select sum(discount) from trans " +
					"where account_id = " + String.valueOf(ACCOUNT_ID) +
					" and card_id = " + String.valueOf(ID) +
					" and activity_dt_tm > " + String.valueOf(dateUTS) +
					" and active_ind = 1 ", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					total = cursor.getDouble(0);
				}      
				cursor.close();
			}
		}
		return total;
	}

	/**
	 * Discount counterpart of getCostsBetween, using the same start-inclusive, end-exclusive
	 * bounds.
	 */
	public double getDiscountsBetween(long dateUtsStart, long dateUtsEnd) 
	{
		double total = 0.0;
		Date dtStart = new Date(dateUtsStart * 1000L);
		Date dtEnd   = new Date(dateUtsEnd * 1000L);
		Log.d("Card-getDiscountsBetweenlong","Start Costs between[" + dtStart.toString() + "][" + dtEnd.toString() + "]");
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery(
					"select sum(discount) from trans " +
					"where account_id = " + String.valueOf(ACCOUNT_ID) +
					" and card_id = " + String.valueOf(ID) +
					" and activity_dt_tm >= " + String.valueOf(dateUtsStart) +
					" and activity_dt_tm < " + String.valueOf(dateUtsEnd) + 
					" and active_ind = 1 ", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					total = cursor.getDouble(0);
				}      
				cursor.close();
			}
		}
		return total;
	}
	
	/**
	 * Averages the per-week cost totals and negates the result to a positive figure. Only weeks
	 * with at least one cost row form a group, so weeks without costs are not counted as zero. For
	 * example, weekly sums of -10 and -20 average to -15, and 15 is returned.
	 */
	public double getWeeklyAvgCosts() 
	{
		double total = 0.0;
		Log.d("Card-getWeeklyAvgCosts","Start");
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			// With integer timestamps SQLite divides integers, so activity_dt_tm/86400 is the day
			// number. Adding 3 before dividing by 7 puts days 0 to 3 in week 0 and starts week 1
			// at day 4. Because the epoch day was a Thursday, weeks therefore start on Mondays.
			// Day 10 gives 13/7 = 1 and day 11 gives 14/7 = 2.
			if (db != null) {
				// inner query sums the fares per week number derived from the timestamp
				Cursor cursor = db.rawQuery(
					"select AVG(inner_query.fare_sum) as avgfare from " +
					"( select round((t.activity_dt_tm/86400+3)/7), sum(t.amount) AS fare_sum " +
				 	" from trans t where t.account_id = " + String.valueOf(ACCOUNT_ID) +
			 		" and t.card_id = " + String.valueOf(ID) +
			 		" and amount < 0 " + 
			 		" and t.active_ind = 1 " + 
			 		"GROUP BY round((t.activity_dt_tm/86400+3)/7) ) inner_query ", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
				    total = cursor.getDouble(0);      
				}
				cursor.close();
				total = -total;
			}        
		}
		return total;
	}
	
	/**
	 * Applies the same weekly grouping as getWeeklyAvgCosts to the discount column. It covers
	 * every active row of the card whatever its amount, and the result is not negated.
	 */
	public double getWeeklyAvgDiscounts() 
	{
		double total = 0.0;
		Log.d("Card-getWeeklyAvgDiscounts","Start");
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery(
					"select AVG(inner_query.discount_sum) as avgdisc from " +
					"( select round((t.activity_dt_tm/86400+3)/7), sum(t.discount) AS discount_sum " +
				 	" from trans t where t.account_id = " + String.valueOf(ACCOUNT_ID) +
			 		" and t.card_id = " + String.valueOf(ID) +
			 		" and t.active_ind = 1 " + 
			 		"GROUP BY round((t.activity_dt_tm/86400+3)/7) ) inner_query ", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
				    total = cursor.getDouble(0);      
				}
				cursor.close();
			}        
		}
		return total;
	}
	
	/**
	 * Lifetime costs of the card as a positive number: the getCostsAfter query without a date
	 * bound.
	 */
	public double getTotalCosts() 
	{
		double total = 0.0;
		Log.d("Card-getTotalCosts","Start");
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery(
					"select sum(amount) from trans " +
					"where account_id = " + String.valueOf(ACCOUNT_ID) +
					" and card_id = " + String.valueOf(ID) +
					" and amount < 0 " + 
					" and active_ind = 1 ", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					total = cursor.getDouble(0);
				}      
				cursor.close();
				total = -total;
			}        
		}
		return total;
	}
	
	/**
	 * Lifetime sum of discounts across all active rows of the card, returned with the stored sign.
	 */
	public double getTotalDiscounts() 
	{
		double total = 0.0;
		Log.d("Card-getTotalDiscounts","Start");
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery(
					"select sum(discount) from trans " +
					"where account_id = " + String.valueOf(ACCOUNT_ID) +
					" and card_id = " + String.valueOf(ID) +
					" and active_ind = 1 ", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					total = cursor.getDouble(0);
				}      
				cursor.close();
			}        
		}
		return total;
	}
	
	/**
	 * Recomputes the four stored totals from the trans table and writes them to the card row in
	 * one updateDB call. It then rewrites every transaction's balance. It relies on ID and
	 * ACCOUNT_ID already matching a stored card.
	 */
	public void recalculate()
	{		
		double runningTotal = 0.0;
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
				ContentValues values = new ContentValues();

				// Each field is assigned from its getter before the write, so the object matches
				// what is stored. Each getter runs its own query.
				TOTAL_COST = getTotalCosts();
			    values.put("total_cost", TOTAL_COST);
			    
			    TOTAL_SAVINGS = getTotalDiscounts();
			    values.put("total_savings", TOTAL_SAVINGS);
	
			    AVERAGE_COST = getWeeklyAvgCosts();
			    values.put("average_cost", AVERAGE_COST);
	
			    AVERAGE_SAVINGS = getWeeklyAvgDiscounts();
			    values.put("average_savings", AVERAGE_SAVINGS);
			    
			    updateDB(values);
			       					
				// getTransactions returns rows newest first, so they are walked from the oldest and
				// each transaction's balance is the running sum of amounts up to and including that
				// one. Each setBALANCE call writes to the database.
				ArrayList<Transaction> trans = getTransactions();
				// Example: amounts 10, -3 and -2, from oldest to newest, give balances of 10, 7
				// and 5. The transaction list comes from getTransactions, which filters on card_id
				// only.
				for (int i = trans.size() - 1; i >= 0; i--) {
					Transaction t = trans.get(i);
					runningTotal += t.getAMOUNT();
					t.setBALANCE(runningTotal);
				}
			}
		}
	}
	
	/**
	 * Updates the card row whose _id equals ID with the given columns and returns the number of
	 * rows changed, or 0 when no database is available. It adds update_dt_tm to the caller's
	 * ContentValues, so the object passed in comes back modified.
	 */
	private int updateDB(ContentValues values)
	{
		int rows = 0;
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
			    String selection = "_id = ? ";
			    String[] selectionArgs = { String.valueOf(ID) };
				// Seconds since the epoch, the unit every timestamp column in this class uses.
				UPDATE_DT_TM = (int)(System.currentTimeMillis() / 1000L);
		    	values.put("update_dt_tm", UPDATE_DT_TM);
				rows = db.update("card", values, selection, selectionArgs);
			}        
		}
		return rows;		
	}
	    
	/**
	 * Deletes trans rows whose activity_dt_tm is at or after the point 60 days before now. Returns
	 * true once the delete has been issued, and false only if no database was obtained. The where
	 * clause filters on time alone, so matching rows of every card and account are removed, not
	 * only this card's.
	 */
	public boolean clearLast60Days()
	{
		boolean cleared = false;
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
				
				String whereClause = "activity_dt_tm >= ? ";
				// 60 * 86400 = 5184000 seconds, which is sixty days.
				long XDaysAgo = (int)(System.currentTimeMillis() / 1000L) - (60 * 86400);
				String[] whereArgs = new String[] {String.valueOf(XDaysAgo)};
				db.delete("trans", whereClause, whereArgs);
				cleared = true;
			}
		}
		
		return cleared;
	}

	/**
	 * Loads an existing active card by _id. When no active row matches, only context is set and
	 * every other field keeps its Java default, so ID is 0.
	 */
	public Card(Context ctx, int _id) 
	{
		context = ctx;
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery(
					"SELECT * FROM card where _id = ? and active_ind = 1 ",
					new String[] {String.valueOf(_id)});
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					// Looking columns up by name keeps this code independent of the column order
					// that SELECT * returns.
					ID = cursor.getInt(cursor.getColumnIndex("_id"));
					ACCOUNT_ID = cursor.getInt(cursor.getColumnIndex("account_id"));
					NAME = cursor.getString(cursor.getColumnIndex("name"));
					SEQ = cursor.getInt(cursor.getColumnIndex("seq"));
					BALANCE = cursor.getDouble(cursor.getColumnIndex("balance"));
					CURRENT_COST = cursor.getDouble(cursor.getColumnIndex("current_cost"));
					CURRENT_SAVINGS = cursor.getDouble(cursor.getColumnIndex("current_savings"));
					AVERAGE_COST = cursor.getDouble(cursor.getColumnIndex("average_cost"));
					AVERAGE_SAVINGS = cursor.getDouble(cursor.getColumnIndex("average_savings"));
					TOTAL_COST = cursor.getDouble(cursor.getColumnIndex("total_cost"));
					TOTAL_SAVINGS = cursor.getDouble(cursor.getColumnIndex("total_savings"));
					ACTIVE_IND = cursor.getInt(cursor.getColumnIndex("active_ind"));
					CREATE_DT_TM = cursor.getInt(cursor.getColumnIndex("create_dt_tm"));
					UPDATE_DT_TM = cursor.getInt(cursor.getColumnIndex("update_dt_tm"));            
				}      
				cursor.close();
			}
		}
	}
	
	/**
	 * Find-or-create by name within an account. An active row with this name and account_id is
	 * loaded; otherwise a new active row is inserted with seq 1 and all money fields at zero.
	 * Repeated calls with the same name therefore return the same row.
	 */
	public Card(Context ctx, int account_id, String name) 
	{
		ACCOUNT_ID = account_id;
		NAME = name;
		context = ctx;
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery(
					"SELECT * FROM card where name = ? and account_id = ? and active_ind = 1 ",
					new String[] {NAME, String.valueOf(ACCOUNT_ID)});
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					ID = cursor.getInt(cursor.getColumnIndex("_id"));
					ACCOUNT_ID = cursor.getInt(cursor.getColumnIndex("account_id"));
					NAME = cursor.getString(cursor.getColumnIndex("name"));
					SEQ = cursor.getInt(cursor.getColumnIndex("seq"));
					BALANCE = cursor.getDouble(cursor.getColumnIndex("balance"));
					CURRENT_COST = cursor.getDouble(cursor.getColumnIndex("current_cost"));
					CURRENT_SAVINGS = cursor.getDouble(cursor.getColumnIndex("current_savings"));
					AVERAGE_COST = cursor.getDouble(cursor.getColumnIndex("average_cost"));
					AVERAGE_SAVINGS = cursor.getDouble(cursor.getColumnIndex("average_savings"));
					TOTAL_COST = cursor.getDouble(cursor.getColumnIndex("total_cost"));
					TOTAL_SAVINGS = cursor.getDouble(cursor.getColumnIndex("total_savings"));
					ACTIVE_IND = cursor.getInt(cursor.getColumnIndex("active_ind"));
					CREATE_DT_TM = cursor.getInt(cursor.getColumnIndex("create_dt_tm"));
					UPDATE_DT_TM = cursor.getInt(cursor.getColumnIndex("update_dt_tm"));
				}
				else {
				    ContentValues values = new ContentValues();
				    values.put("account_id", ACCOUNT_ID);  
				    values.put("name", NAME);  
				    
				    SEQ = 1;
				    values.put("seq", SEQ);  
				    
				    BALANCE = 0;
				    values.put("balance", BALANCE);  
				    
				    CURRENT_COST = 0;
				    values.put("current_cost", CURRENT_COST);  
				    
				    CURRENT_SAVINGS = 0;
				    values.put("current_savings", CURRENT_SAVINGS);  
				    
				    AVERAGE_COST = 0;
				    values.put("average_cost", AVERAGE_COST);  

				    AVERAGE_SAVINGS = 0;
				    values.put("average_savings", AVERAGE_SAVINGS);  

				    TOTAL_COST = 0;
				    values.put("total_cost", TOTAL_COST);  

				    TOTAL_SAVINGS = 0;
				    values.put("total_savings", TOTAL_SAVINGS);  

				    ACTIVE_IND = 1;
				    values.put("active_ind", ACTIVE_IND);  
				    
				    // The creation and update stamps come from two separate clock reads, so they
				    // can differ by a second.
				    CREATE_DT_TM = (int)(System.currentTimeMillis() / 1000L);
				    values.put("create_dt_tm", CREATE_DT_TM);
				    
				    UPDATE_DT_TM = (int)(System.currentTimeMillis() / 1000L);
				    values.put("update_dt_tm", UPDATE_DT_TM);
				    
				    // db.insert returns the new row id, or -1 on failure. The "name" argument is
				    // the null-column hack, which matters only when values is empty, and it never
				    // is here.
				    ID = (int)db.insert("card", "name", values);  
				}
				cursor.close();
			}
		}
	}

	/**
	 * Find-or-create by sequence number within an account. If several active rows share this seq
	 * and account_id, the one whose name sorts last is taken. When none matches, a row with an
	 * empty name and active_ind 0 is inserted. Because the lookups select only active rows,
	 * neither this constructor nor the id constructor will load that inserted row later.
	 */
	public Card(Context ctx, int account_id, int seq) 
	{        
		ACCOUNT_ID = account_id;
		SEQ = seq;
		context = ctx;
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery(
					"SELECT * FROM card where seq = " + SEQ + " and account_id = " + String.valueOf(ACCOUNT_ID) + " and active_ind = 1 order by name DESC", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					ID = cursor.getInt(cursor.getColumnIndex("_id"));
					ACCOUNT_ID = cursor.getInt(cursor.getColumnIndex("account_id"));
					NAME = cursor.getString(cursor.getColumnIndex("name"));
					SEQ = cursor.getInt(cursor.getColumnIndex("seq"));
					BALANCE = cursor.getDouble(cursor.getColumnIndex("balance"));
					CURRENT_COST = cursor.getDouble(cursor.getColumnIndex("current_cost"));
					CURRENT_SAVINGS = cursor.getDouble(cursor.getColumnIndex("current_savings"));
					AVERAGE_COST = cursor.getDouble(cursor.getColumnIndex("average_cost"));
					AVERAGE_SAVINGS = cursor.getDouble(cursor.getColumnIndex("average_savings"));
					TOTAL_COST = cursor.getDouble(cursor.getColumnIndex("total_cost"));
					TOTAL_SAVINGS = cursor.getDouble(cursor.getColumnIndex("total_savings"));
					ACTIVE_IND = cursor.getInt(cursor.getColumnIndex("active_ind"));
					CREATE_DT_TM = cursor.getInt(cursor.getColumnIndex("create_dt_tm"));
					UPDATE_DT_TM = cursor.getInt(cursor.getColumnIndex("update_dt_tm"));
				}
				else {
				    ContentValues values = new ContentValues();  
				    values.put("account_id", ACCOUNT_ID);  
				    values.put("seq", SEQ);
				    
				    NAME = "";
				    values.put("name", NAME);  
				    
				    BALANCE = 0;
				    values.put("balance", BALANCE);  
				    
				    CURRENT_COST = 0;
				    values.put("current_cost", CURRENT_COST);  
				    
				    CURRENT_SAVINGS = 0;
				    values.put("current_savings", CURRENT_SAVINGS);  
				    
				    AVERAGE_COST = 0;
				    values.put("average_cost", AVERAGE_COST);  

				    AVERAGE_SAVINGS = 0;
				    values.put("average_savings", AVERAGE_SAVINGS);  

				    TOTAL_COST = 0;
				    values.put("total_cost", TOTAL_COST);  

				    TOTAL_SAVINGS = 0;
				    values.put("total_savings", TOTAL_SAVINGS);  

				    ACTIVE_IND = 0;
				    values.put("active_ind", ACTIVE_IND);  
				    
				    CREATE_DT_TM = (int)(System.currentTimeMillis() / 1000L);
				    values.put("create_dt_tm", CREATE_DT_TM);
				    
				    UPDATE_DT_TM = (int)(System.currentTimeMillis() / 1000L);
				    values.put("update_dt_tm", UPDATE_DT_TM);
				    
				    ID = (int)db.insert("card", "name", values);  
				}
				cursor.close();
			}
		}
	}

	/**
	 * Returns this card's active transactions newest first, building one Transaction per trans
	 * _id. The list is empty when there are no such rows or no database is available. recalculate
	 * depends on this order.
	 */
	public ArrayList<Transaction> getTransactions()
	{
		ArrayList<Transaction> results = new ArrayList<Transaction>();
		OpalDbHelper oDbHelper = OpalDbHelper.getInstance(context);
		if (oDbHelper != null) {
			SQLiteDatabase db = oDbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery(
					"select _id from trans where card_id = " + String.valueOf(ID) + " and active_ind = 1  ORDER BY activity_dt_tm DESC ", 
					new String[0]);
				// moveToFirst returns false on an empty result, so the do-while runs only when
				// there is at least one row.
				if (cursor != null  && cursor.moveToFirst()) {
					do {
						Transaction newTran = new Transaction(context, cursor.getInt(0));
						results.add(newTran);						
					} while(cursor.moveToNext());
				}
				if (cursor != null) {
					cursor.close();
				}        			
			}
		}

		return results;
	}

}
