/*
 * Maps UserInfoEntity objects to rows of USER_INFOS for greenDAO. Column order is fixed in four
 * places that must agree: the Properties ordinals, the 1-based bind positions in bindValues, the
 * cursor offsets in readEntity and the column list in createTable. The row id is the key; it is
 * null before insert and is filled from the new row id afterwards.
 */
package com.braberia.cloud;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/*
*       DAO for table "USER_INFOS": the cached chat users (UserInfoEntity), one row per user id
*/
public class UserInfosDao extends AbstractDao<UserInfoEntity, Long> {

    public static final String TABLENAME = "USER_INFOS";

    /**
     * Each Property's first argument is its column index, 0 to 3, and the boolean flag marks _id
     * alone as the primary key.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property PortraitUri = new Property(3, String.class, "portraitUri", false, "PORTRAIT_URI");
    }

    public UserInfosDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** USER_ID is unique, so insertOrReplace replaces the row of the same user. */
    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"USER_INFOS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"USER_ID\" TEXT UNIQUE," +
                "\"NAME\" TEXT," +
                "\"PORTRAIT_URI\" TEXT)");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, UserInfoEntity entity) {
        // The statement is reused between entities, so its bindings are cleared first; a null
        // field is then left unbound and stored as SQL NULL rather than the previous entity's
        // value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) stmt.bindLong(1, id);
        String userId = entity.getUserId();
        if (userId != null) stmt.bindString(2, userId);
        String name = entity.getName();
        if (name != null) stmt.bindString(3, name);
        String portraitUri = entity.getPortraitUri();
        if (portraitUri != null) stmt.bindString(4, portraitUri);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserInfoEntity entity) {
        // Adapts the raw SQLite statement so both overloads share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected UserInfoEntity readEntity(Cursor cursor, int offset) {
        UserInfoEntity entity = new UserInfoEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, UserInfoEntity entity, int offset) {
        // offset is this entity's first column in the cursor row, so the four columns are read at
        // offset to offset+3 in the same order they are bound.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPortraitUri(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(UserInfoEntity entity, long rowId) {
        // Writes the generated row id back into the entity so later updates and deletes can find
        // its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(UserInfoEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean hasKey(UserInfoEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
