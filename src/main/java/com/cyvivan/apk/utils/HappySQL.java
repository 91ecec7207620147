package com.cyvivan.apk.utils;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs a query and turns each row into an object of the given class. A column fills the field of
 * the same name (case is ignored, as in SQL); columns without a field are skipped, and a field
 * whose column is missing or NULL keeps the value the class gives it. The class needs a
 * no-argument constructor.
 */
public class HappySQL {

    public static <T> List<T> sql2VOList(SupportSQLiteDatabase db, String sql, Class<T> voClass) {
        Map<String, Field> fields = fieldsByName(voClass);
        List<T> result = new ArrayList<>();
        Cursor cursor = db.query(sql);
        try {
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                T vo = voClass.getDeclaredConstructor().newInstance();
                for (int i = 0; i < columns.length; i++) {
                    Field field = fields.get(columns[i].toLowerCase(Locale.ROOT));
                    if (field != null) {
                        setField(vo, field, cursor, i);
                    }
                }
                result.add(vo);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot fill " + voClass.getName(), e);
        } finally {
            cursor.close();
        }
        return result;
    }

    private static Map<String, Field> fieldsByName(Class<?> voClass) {
        Map<String, Field> fields = new HashMap<>();
        for (Class<?> c = voClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                String name = field.getName().toLowerCase(Locale.ROOT);
                // A field of the subclass hides one of the same name further up.
                if (!fields.containsKey(name)) {
                    field.setAccessible(true);
                    fields.put(name, field);
                }
            }
        }
        return fields;
    }

    private static void setField(Object vo, Field field, Cursor cursor, int index) throws IllegalAccessException {
        if (cursor.isNull(index)) {
            return;
        }
        Class<?> type = field.getType();
        if (type == String.class) {
            field.set(vo, cursor.getString(index));
        } else if (type == long.class || type == Long.class) {
            field.set(vo, cursor.getLong(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(vo, cursor.getInt(index));
        } else if (type == short.class || type == Short.class) {
            field.set(vo, cursor.getShort(index));
        } else if (type == double.class || type == Double.class) {
            field.set(vo, cursor.getDouble(index));
        } else if (type == float.class || type == Float.class) {
            field.set(vo, cursor.getFloat(index));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(vo, cursor.getLong(index) != 0);
        } else if (type == byte[].class) {
            field.set(vo, cursor.getBlob(index));
        }
    }
}
