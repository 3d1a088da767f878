/*
 * Opens the private SQLite database that holds the article table, and reads or writes per-article
 * flags in it. getDatabase can create the table and then tries to add the digest, site_url and dig
 * columns one at a time. Each query or update method opens its own handle through
 * getDatabase(false) and closes it, with any cursor, in a finally block, so callers never hold a
 * connection between calls. SQL errors are swallowed, which leaves default values in place.
 */
package com.draratia.android.diary.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ArticleDBManager {

    private static final String DATABASE_NAME = "diary"; 
    private static final String DATABASE_TABLE = "article"; 

    private Context mContext;

    public ArticleDBManager(Context context) {
        mContext = context;
    }

    /**
     * Returns an open handle that the caller must close. With isCreate false no schema work runs,
     * so the table must already exist for later statements to work.
     */
    public SQLiteDatabase getDatabase(boolean isCreate) {
     // 打开或创建数据库 
        SQLiteDatabase db = mContext.openOrCreateDatabase(DATABASE_NAME,  
                Context.MODE_PRIVATE, null);  

       // 创建文章表 
        if(isCreate) {
            try{
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " +  DATABASE_TABLE +  
                    " (id INTEGER PRIMARY KEY, unread INT(1), favorite INT(1), " 
                    + "title VARCHAR, body TEXT, author VARCHAR, total_price INT, " +
                    "unit_print INT, area INT, star INTEGER, url VARCHAR, " +
                    "communities VARCHAR, addresses VARCHAR, tags VARCHAR, " +
                    "images VARCHAR, date TIMESTAMP" + 
                    " ,site_url VARCHAR" +
                    " ,digest TEXT" +
                    " ,dig INT" +
                    " ) "); 
            } catch(Exception e) {
                // If the create statement throws, the column additions below are skipped and the
                // handle is returned as it is.
                return db;
            }
            
            try{
                // A table created without this column gets it here. Where the column already
                // exists the ALTER throws and the empty catch moves on, so repeated calls do no
                // harm.
                db.execSQL("ALTER TABLE " +  DATABASE_TABLE +  " ADD digest TEXT ;");
            } catch(Exception e) {
            
            }

            try{
                db.execSQL("ALTER TABLE " +  DATABASE_TABLE +  " ADD site_url VARCHAR ;");
            } catch(Exception e) {
            
            }
            
            try{
                db.execSQL("ALTER TABLE " +  DATABASE_TABLE +  " ADD dig INT ;");
            } catch(Exception e) {
            
            }
        }
        return db;
    }

    /**
     * Returns the dig value stored for the id, or 0 when no row matches or the query throws.
     */
    public int queryDigStatus(long id) {
        int digStatus = 0;
        SQLiteDatabase database = getDatabase(false);
        String sql = "SELECT dig FROM " + DATABASE_TABLE + " WHERE id = " + id
                + ";";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                digStatus = cursor.getInt(cursor.getColumnIndex("dig"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        return digStatus;
    }
    
    /**
     * Marks the article as read by setting unread to 0. An id with no row updates nothing.
     */
    public void setReaded(int id) {
        SQLiteDatabase database = getDatabase(false);
            String sql = "UPDATE " +  DATABASE_TABLE +  " SET unread = 0 WHERE id = " + id + " ; ";
            try {
                database.execSQL(sql);
            } catch (Exception e) {
            } finally {
                if (database != null && database.isOpen()) {
                    database.close();
                }
            }
    }
    
    public void updateDigStatus(final int dig, final long id) {
        SQLiteDatabase database = getDatabase(false);
        String sql = "UPDATE " +  DATABASE_TABLE +  " SET dig = " + dig + " WHERE id = " + id + " ; ";
        try {
            database.execSQL(sql);
        } catch (Exception e) {
        } finally {
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
    }
}
