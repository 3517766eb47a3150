/*
 * Stand-in for the LitePal ORM library, repackaged in this project under
 * com.ellelor.communication.base.statistical.litepal. It covers only the members this project
 * calls, written over Android's SQLite.
 */
package com.ellelor.communication.base.statistical.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellelor.communication.base.statistical.litepal.LitePal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class of the stored models (mapping in TableMapping). Conditions are a where clause with
 * "?" placeholders followed by its values, e.g. where("licenseId = ?", id). Rows read back carry
 * their columns only; relation fields are left as the class's constructor sets them.
 */
public class DataSupport {

    /**
     * The row id, 0 while not saved; transient, so Gson leaves it out of the models' JSON.
     */
    private transient long baseObjId;

    protected long getBaseObjId() {
        return baseObjId;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /**
     * Inserts the row (an object already saved is written back as update(id) does), then links
     * its relations: a model in a List field that is not saved yet is saved with it; a model held
     * in a single field is linked only if it is saved already. Returns false if anything fails.
     */
    public synchronized boolean save() {
        try {
            if (isSaved()) {
                update(baseObjId);
            } else {
                SQLiteDatabase db = LitePal.getDatabase();
                baseObjId = db.insertOrThrow(TableMapping.tableName(getClass()), "id", values());
                saveRelations(db, baseObjId);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the fields that are not null (Strings and models; numbers and booleans are always
     * written) to row id and links the relations as save() does. Returns the rows changed.
     */
    public synchronized int update(long id) {
        SQLiteDatabase db = LitePal.getDatabase();
        // Zero and false fields are written too, unlike LitePal, whose update skips default values
        // unless setToDefault names them.
        ContentValues values = values();
        int rows = values.size() == 0 ? 0
                : db.update(TableMapping.tableName(getClass()), values, "id = ?", new String[]{String.valueOf(id)});
        saveRelations(db, id);
        return rows;
    }

    public synchronized int delete() {
        // Only this row is deleted, unlike LitePal, whose delete() also removes the rows of
        // associated tables that refer to it.
        int rows = LitePal.getDatabase().delete(TableMapping.tableName(getClass()), "id = ?",
                new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    /**
     * The row with the lowest id, or null when the table is empty.
     */
    public static <T> T findFirst(Class<T> modelClass) {
        List<T> list = find(modelClass, new String[0], "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return LitePal.getDatabase().delete(TableMapping.tableName(modelClass), clause(conditions), args(conditions));
    }

    static <T> List<T> find(Class<T> modelClass, String[] conditions, String limit) {
        List<T> list = new ArrayList<T>();
        List<Field> columns = TableMapping.columns(modelClass);
        Cursor cursor = LitePal.getDatabase().query(TableMapping.tableName(modelClass), null,
                clause(conditions), args(conditions), null, null, "id", limit);
        try {
            while (cursor.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                ((DataSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                for (Field field : columns) {
                    TableMapping.read(cursor, model, field);
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private static String clause(String[] conditions) {
        return conditions.length > 0 ? conditions[0] : null;
    }

    private static String[] args(String[] conditions) {
        return conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    /**
     * The column values that are not null, plus the keys of saved models this row points to.
     */
    private ContentValues values() {
        ContentValues values = new ContentValues();
        for (Field field : TableMapping.columns(getClass())) {
            Object value = TableMapping.get(field, this);
            if (value != null) {
                TableMapping.put(values, field, value);
            }
        }
        for (Field field : TableMapping.relations(getClass())) {
            DataSupport model = TableMapping.keyInOwner(getClass(), field)
                    ? (DataSupport) TableMapping.get(field, this) : null;
            if (model != null && model.isSaved()) {
                values.put(TableMapping.foreignKey(field.getType()), model.baseObjId);
            }
        }
        return values;
    }

    /**
     * Sets this row's id into the key column of the models it holds whose table has the key.
     */
    private void saveRelations(SQLiteDatabase db, long id) {
        for (Field field : TableMapping.relations(getClass())) {
            Object value = TableMapping.get(field, this);
            if (value == null || TableMapping.keyInOwner(getClass(), field)) {
                continue;
            }
            List<?> models = value instanceof List ? (List<?>) value : Arrays.asList(value);
            for (Object item : models) {
                DataSupport model = (DataSupport) item;
                if (!model.isSaved() && value instanceof List) {
                    model.save();
                }
                if (model.isSaved()) {
                    ContentValues key = new ContentValues();
                    key.put(TableMapping.foreignKey(getClass()), id);
                    db.update(TableMapping.tableName(model.getClass()), key, "id = ?",
                            new String[]{String.valueOf(model.baseObjId)});
                }
            }
        }
    }
}
