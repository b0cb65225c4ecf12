package com.ralvaro.common;

import com.ralvaro.dmvc.R;

/**
 * Resource ids that the shared code reads.
 */
public class AppResources {
    public static class DimenIds {
        public static final int snapshot_width = R.dimen.snapshot_width;
        public static final int snapshot_height = R.dimen.snapshot_height;
    }
}
