/*
 * Abstract frame store built on BaseDao that adds looking up and bulk deleting frames by their
 * video id.
 */
package com.ralvaro.dmvc.data.dao;

import android.content.Context;

import com.ralvaro.common.dao.BaseDao;
import com.ralvaro.dmvc.data.model.Frame;

import java.util.List;

public abstract class FrameDao extends BaseDao<Frame> {
	public FrameDao(Context context) {
		super(context);
	}
	public abstract List<Frame> findByVideoId(long id);
	public abstract int deleteByVideoId(long id);
}
