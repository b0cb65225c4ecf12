/*
 * Abstract video store that binds BaseDao to Video and adds a query for every stored video.
 */
package com.ralvaro.dmvc.data.dao;

import android.content.Context;

import com.ralvaro.common.dao.BaseDao;
import com.ralvaro.dmvc.data.model.Video;

import java.util.List;

public abstract class VideoDao extends BaseDao<Video> {
	public VideoDao(Context context) {
		super(context);
	}
	public abstract List<Video> findAll();
}
