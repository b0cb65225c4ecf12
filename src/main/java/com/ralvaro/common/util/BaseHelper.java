package com.ralvaro.common.util;

import android.content.Context;

/**
 * Base of the storage helpers, made with a context.
 */
public class BaseHelper {
    public BaseHelper(Context context) {
    }
}
