/*
 * Lists saved snapshots with scaled-down pictures and their timestamps. loadSnapshots reads the
 * snapshot rows and decodes their files on a background thread, then swaps both lists in on the
 * main thread; onFile, called through the event dispatcher, drops the entry whose file name
 * matches. The snapshots and pictures lists run in parallel: index i of pictures holds the picture
 * of snapshot i, or null when its file gave no image.
 */
package com.ralvaro.dmvc.snapshot;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.data.model.Snapshot;
import com.ralvaro.dmvc.data.model.Video;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider;
import com.ralvaro.dmvc.event.EventDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the saved snapshots with their pictures and times; a snapshot file removed by the
 * clean-up leaves the list.
 */
public class SnapshotFragment extends Fragment implements EventDispatcher.Listener {

	/**
	 * Set in onAttach; the adapter inflates rows with it and the loader opens the database helper
	 * with it.
	 */
	private Activity activity;
	private ListView listView;
	private TextView emptyView;
	private List<Snapshot> snapshots = new ArrayList<Snapshot>();
	private List<Bitmap> pictures = new ArrayList<Bitmap>();

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return snapshots.size();
		}

		@Override
		public Object getItem(int position) {
			return snapshots.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(activity).inflate(R.layout.snapshot_item_layout, parent, false);
			}
			// A null entry means decodeFile gave nothing for that snapshot's file, so the
			// placeholder drawable is shown in its place.
			Bitmap picture = pictures.get(position);
			ImageView pictureView = (ImageView) view.findViewById(R.id.snapshot_iv);
			if (picture != null) {
				pictureView.setImageBitmap(picture);
			} else {
				pictureView.setImageResource(R.drawable.no_preview);
			}
			((TextView) view.findViewById(R.id.snapshot_time_tv)).setText(snapshots.get(position).getTimestamp());
			return view;
		}
	};

	/**
	 * Registration happens at construction and is undone in onDetach; an event that arrives before
	 * the view exists is dropped by onFile's null check.
	 */
	public SnapshotFragment() {
		EventDispatcher.getInstance().addListener(this);
	}

	private void updateEmptyState() {
		listView.setVisibility(snapshots.isEmpty() ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(snapshots.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void loadSnapshots() {
		// The thread pool executor lets this load run beside other AsyncTasks instead of queuing
		// behind them; results go into the task's own fields and replace the fragment's lists only
		// in onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			List<Snapshot> loaded;
			List<Bitmap> loadedPictures = new ArrayList<Bitmap>();

			@Override
			protected Void doInBackground(Void... params) {
				ReadDatabaseProvider.DatabaseHelper helper = ReadDatabaseProvider.DatabaseHelper.getInstance(activity);
				loaded = (List<Snapshot>) (List) helper.queryEntities(new ContentValues(), ReadDatabaseProvider.DatabaseHelper.SNAPSHOT_INDEX);
				helper.closeDatabase();
				String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DMVC";
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize 4 decodes a quarter of the width and height, so a 640 by 480 file
				// becomes a 160 by 120 picture.
				options.inSampleSize = 4;
				for (Snapshot snapshot : loaded) {
					loadedPictures.add(BitmapFactory.decodeFile(new File(folder, snapshot.getFileName()).getPath(), options));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				snapshots = loaded;
				pictures = loadedPictures;
				adapter.notifyDataSetChanged();
				updateEmptyState();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		EventDispatcher.getInstance().removeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_snapshot, container, false);
		listView = (ListView) view.findViewById(R.id.snapshot_lv);
		emptyView = (TextView) view.findViewById(R.id.snapshot_empty_tv);
		listView.setAdapter(adapter);
		loadSnapshots();
		return view;
	}

	@Override
	public void onFile(final File file) {
		if (listView == null) {
			return;
		}
		// The search and removal run on the list's UI thread, where the adapter reads both lists;
		// only the first snapshot with that file name is removed, together with the picture at the
		// same index, to keep the lists aligned.
		listView.post(new Runnable() {
			public void run() {
				for (int i = 0; i < snapshots.size(); i++) {
					if (file.getName().equals(snapshots.get(i).getFileName())) {
						snapshots.remove(i);
						pictures.remove(i);
						adapter.notifyDataSetChanged();
						updateEmptyState();
						return;
					}
				}
			}
		});
	}

	@Override
	public void onRecording(Video video) {
	}

	@Override
	public void onFileMoved(File targetFile, File videoFile) {
	}
}
