/*
 * Stand-in for the LitePal ORM library, repackaged in this project under
 * com.ellelor.communication.base.statistical.litepal. It covers only the members this project
 * calls, written over Android's SQLite.
 */
package com.ellelor.communication.base.statistical.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * How a model class maps to its table. The table is named by the class's simple name, the row id
 * is the column "id", and each String, int, long or boolean field (not static, not transient) is
 * a column of the field's name. A field holding another model, or a List of models, is a relation
 * kept in a foreign-key column named after the owning class, "owner_id" in lower case: a List<B>
 * field of A puts a_id in B's table; a B field of A puts b_id in A's table when B holds a List<A>
 * (the other end of the same relation), else a_id in B's table.
 */
public final class TableMapping {

    private TableMapping() {
    }

    public static void createTables(SQLiteDatabase db, List<String> classNames) {
        Map<Class<?>, Set<String>> keys = new LinkedHashMap<Class<?>, Set<String>>();
        for (String className : classNames) {
            try {
                keys.put(Class.forName(className), new LinkedHashSet<String>());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        for (Class<?> modelClass : keys.keySet()) {
            for (Field field : relations(modelClass)) {
                // Here two models that hold Lists of each other each get a key column in the
                // other's table, whereas LitePal keeps such a many-to-many relation in a separate
                // join table.
                boolean inOwner = keyInOwner(modelClass, field);
                Class<?> holder = inOwner ? modelClass : target(field);
                Class<?> owner = inOwner ? target(field) : modelClass;
                if (keys.containsKey(holder)) {
                    keys.get(holder).add(foreignKey(owner));
                }
            }
        }
        for (Map.Entry<Class<?>, Set<String>> entry : keys.entrySet()) {
            StringBuilder sql = new StringBuilder("create table if not exists ")
                    .append(tableName(entry.getKey()))
                    .append(" (id integer primary key autoincrement");
            for (Field field : columns(entry.getKey())) {
                sql.append(", ").append(field.getName())
                        .append(field.getType() == String.class ? " text" : " integer");
            }
            for (String key : entry.getValue()) {
                sql.append(", ").append(key).append(" integer");
            }
            db.execSQL(sql.append(")").toString());
        }
    }

    static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName();
    }

    static String foreignKey(Class<?> owner) {
        return owner.getSimpleName().toLowerCase(Locale.US) + "_id";
    }

    /**
     * The column fields of the class and of its superclasses below DataSupport.
     */
    static List<Field> columns(Class<?> modelClass) {
        List<Field> columns = new ArrayList<Field>();
        for (Field field : fields(modelClass)) {
            Class<?> type = field.getType();
            // Only these four types become columns in this stub, whereas LitePal also stores
            // float, double, short, byte, char and Date fields, so such fields get no column here.
            if (type == String.class || type == int.class || type == long.class || type == boolean.class) {
                columns.add(field);
            }
        }
        return columns;
    }

    /**
     * The fields holding a model or a List of models.
     */
    static List<Field> relations(Class<?> modelClass) {
        List<Field> relations = new ArrayList<Field>();
        for (Field field : fields(modelClass)) {
            if (target(field) != null) {
                relations.add(field);
            }
        }
        return relations;
    }

    /**
     * True when the relation's key is a column of the owner's own table.
     */
    static boolean keyInOwner(Class<?> owner, Field field) {
        if (List.class.isAssignableFrom(field.getType())) {
            return false;
        }
        for (Field back : relations(field.getType())) {
            if (List.class.isAssignableFrom(back.getType()) && target(back) == owner) {
                return true;
            }
        }
        return false;
    }

    static Object get(Field field, Object model) {
        try {
            return field.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void put(ContentValues values, Field field, Object value) {
        if (value instanceof String) {
            values.put(field.getName(), (String) value);
        } else if (value instanceof Boolean) {
            values.put(field.getName(), (Boolean) value ? 1 : 0);
        } else {
            values.put(field.getName(), ((Number) value).longValue());
        }
    }

    static void read(Cursor cursor, Object model, Field field) {
        int index = cursor.getColumnIndexOrThrow(field.getName());
        Class<?> type = field.getType();
        try {
            if (type == String.class) {
                field.set(model, cursor.getString(index));
            } else if (type == int.class) {
                field.setInt(model, cursor.getInt(index));
            } else if (type == long.class) {
                field.setLong(model, cursor.getLong(index));
            } else {
                field.setBoolean(model, cursor.getInt(index) != 0);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> target(Field field) {
        Class<?> type = field.getType();
        if (List.class.isAssignableFrom(type) && field.getGenericType() instanceof ParameterizedType) {
            Object element = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            type = element instanceof Class ? (Class<?>) element : Object.class;
        }
        return DataSupport.class.isAssignableFrom(type) ? type : null;
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = modelClass; c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
