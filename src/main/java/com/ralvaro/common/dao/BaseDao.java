package com.ralvaro.common.dao;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the data access objects: the operations each one writes, and reading a cursor to a list.
 */
public abstract class BaseDao<T> {
    protected Context context;

    public BaseDao(Context context) {
        this.context = context;
    }

    public abstract int insert(T data);

    public abstract int delete(T data);

    public abstract int update(Object data);

    public abstract Object fromCursor(Cursor cursor);

    /**
     * Reads every row through fromCursor and closes the cursor.
     */
    public List<T> toList(Cursor cursor) {
        List<T> list = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                list.add((T) fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
