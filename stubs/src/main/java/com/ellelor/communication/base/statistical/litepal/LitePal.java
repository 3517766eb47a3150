/*
 * Stand-in for the LitePal ORM library, repackaged in this project under
 * com.ellelor.communication.base.statistical.litepal. It covers only the members this project
 * calls, written over Android's SQLite.
 */
package com.ellelor.communication.base.statistical.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellelor.communication.base.statistical.litepal.crud.TableMapping;

/**
 * Entry point: the host gives the Context once, then the database to use (name, version and model
 * classes). The database is opened on first use; a missing table is created when the database is
 * created or its version rises.
 */
public class LitePal {

    private static Context sContext;
    private static LitePalDB sLitePalDB;
    private static SQLiteOpenHelper sHelper;

    public static synchronized void initialize(Context context) {
        sContext = context.getApplicationContext();
        close();
    }

    public static synchronized void use(LitePalDB litePalDB) {
        sLitePalDB = litePalDB;
        close();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            // Without use() first, this stub fails on a null LitePalDB, while LitePal falls back
            // to litepal.xml.
            final LitePalDB litePalDB = sLitePalDB;
            sHelper = new SQLiteOpenHelper(sContext, litePalDB.getDbName(), null, litePalDB.getVersion()) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    TableMapping.createTables(db, litePalDB.getClassNames());
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    onCreate(db);
                }
            };
        }
        return sHelper.getWritableDatabase();
    }

    private static void close() {
        if (sHelper != null) {
            sHelper.close();
            sHelper = null;
        }
    }
}
