/*
 * Abstract snapshot store that binds BaseDao to Snapshot and adds no operations of its own.
 */
package com.ralvaro.dmvc.data.dao;

import android.content.Context;

import com.ralvaro.common.dao.BaseDao;
import com.ralvaro.dmvc.data.model.Snapshot;

public abstract class SnapshotDao extends BaseDao<Snapshot> {
	public SnapshotDao(Context context) {
		super(context);
	}
}
