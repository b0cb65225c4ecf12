package com.ralvaro.common.util;

import android.content.Context;

/**
 * Base of the storage helpers; keeps the context they were made with.
 */
public class BaseHelper {
    protected Context context;

    public BaseHelper(Context context) {
        this.context = context;
    }
}
