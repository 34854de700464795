/*
 * Wraps UserInfosDao to store contact records and answer lookups by user id, returning names or
 * RongIM UserInfo objects. Only the context constructor obtains the DAO, so init must run before
 * any load, save or lookup.
 */
package com.braberia.cloud;

import android.content.Context;
import android.net.Uri;

import io.rong.imlib.model.UserInfo;

import java.util.List;

/*
*       USERINFO MANAGER - centralized module for keeping user info
*/

public class UserInfoManager {
    private static UserInfoManager instance = null;
    public Context context;
    private UserInfosDao userInfosDao;

    /**
     * Replaces any existing instance, including one created earlier by getInstance.
     */
    public static void init(Context context) {
        instance = new UserInfoManager(context);
    }

    public static UserInfoManager getInstance() {
        if (instance == null) {
            instance = new UserInfoManager();
        }
        return instance;
    }

    private UserInfoManager() { }

    private UserInfoManager(Context context) {
        this.context = context;
        instance = this;
        userInfosDao = DaoManager.getInstance(this.context).getDaoSession().getUserInfosDao();
    }

    public List<UserInfoEntity> loadAllUsers() {
        return userInfosDao.loadAll();
    }

    public void clearAllUsers() {
        userInfosDao.deleteAll();
    }

    public void saveUser(UserInfoEntity userInfoEntity) {
        userInfosDao.insertOrReplace(userInfoEntity);
    }

    public UserInfo getUserInfo(String userId) {
        if (userId == null) return null;

        UserInfoEntity userInfo = userInfosDao.queryBuilder().where(UserInfosDao.Properties.UserId.eq(userId)).unique();
        // getInstance never returns null, so a missing row always yields null here.
        if (userInfo == null && (getInstance() != null)) return null;

        assert userInfo != null;
        // The stored portrait string is parsed into a Uri for the UserInfo.
        return new UserInfo(userInfo.getUserId(), userInfo.getName(), Uri.parse(userInfo.getPortraitUri()));
    }

    public boolean hasUser(String userId) {
        // A null id is reported as present.
        if (userId == null) return true;

        UserInfoEntity userInfo = userInfosDao.queryBuilder().where(UserInfosDao.Properties.UserId.eq(userId)).unique();
        if (userInfo == null) return false;

        return true;
    }

    public String getUserName(String userId) {
        if (userId == null) return null;

        UserInfoEntity userInfo = userInfosDao.queryBuilder().where(UserInfosDao.Properties.UserId.eq(userId)).unique();
        if (userInfo == null && getInstance() != null) return null;

        assert userInfo != null;
        // Falls back to the id when the stored name is empty. For example, a row with name "" for
        // id "42" returns "42".
        if (userInfo.getName().length() > 0) {
            return userInfo.getName();
        }
        else {
            return userId;
        }
    }
}
