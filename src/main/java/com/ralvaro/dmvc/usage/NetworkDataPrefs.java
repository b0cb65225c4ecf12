/*
 * Persists two long values through PreferenceStore: a network data limit, read back as 100 when
 * unset, and a network data count under network_data, read back as 0 when unset.
 */
package com.ralvaro.dmvc.usage;

import android.content.Context;

import com.ralvaro.common.PreferenceStore;

public class NetworkDataPrefs extends PreferenceStore {
    public NetworkDataPrefs(Context context) {
        super(context);
    }

    public long getNetworkDataLimit() {
        return getLong("network_data_limit", 100L);
    }

    public void setNetworkDataLimit(long limit) {
        putLong("network_data_limit", limit);
    }

    public long getNetworkData() {
        return getLong("network_data", 0L);
    }

    public void setNetworkData(long byteCount) {
        putLong("network_data", byteCount);
    }
}
