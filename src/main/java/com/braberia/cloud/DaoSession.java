/*
 * Wraps an opened database in a greenDAO session, creating the single UserInfosDao and registering
 * it for UserInfoEntity so the session's generic entity calls go to it.
 */
package com.braberia.cloud;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

/*
*       greenDAO session holding the user info DAO
*/
public class DaoSession extends AbstractDaoSession {
    private final UserInfosDao userInfosDao;

    public DaoSession(Database db) {
        super(db);
        userInfosDao = new UserInfosDao(new DaoConfig(db, UserInfosDao.class), this);
        registerDao(UserInfoEntity.class, userInfosDao);
    }

    public UserInfosDao getUserInfosDao() {
        return userInfosDao;
    }
}
