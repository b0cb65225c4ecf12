package com.ralvaro.common.helper;

import android.content.Context;

/**
 * Base of the helpers that need the application context.
 */
public class ContextHelper {
    protected Context appContext;

    public ContextHelper(Context context) {
        this.appContext = context.getApplicationContext();
    }
}
