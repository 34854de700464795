/*
 * Keeps one greenDAO session over the user info database for the process, opened through the
 * application context. getInstance builds the manager lazily under a class lock, and the
 * constructor opens the writable database at once and wraps it in the DaoSession that callers get
 * from getDaoSession.
 */
package com.braberia.cloud;

import android.content.Context;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;

/*
*       opens the user info database ("userinfos.db") once per application
*/
public class DaoManager {
    private static DaoManager instance;
    private final Context context;
    private final DaoSession daoSession;

    private DaoManager(Context context) {
        this.context = context;
        DatabaseOpenHelper helper = new DatabaseOpenHelper(context, "userinfos.db", 1) {
            @Override
            public void onCreate(Database db) {
                UserInfosDao.createTable(db, false);
            }
        };
        daoSession = new DaoSession(helper.getWritableDb());
    }

    public static synchronized DaoManager getInstance(Context context) {
        // Rebuilds the manager when none exists or when the stored context is not the caller's
        // application context.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DaoManager(context.getApplicationContext());
        }
        return instance;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
