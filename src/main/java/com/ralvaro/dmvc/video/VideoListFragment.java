package com.ralvaro.dmvc.video;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.data.dao.VideoDao;
import com.ralvaro.dmvc.data.dao.sqlite.VideoSqliteDao;
import com.ralvaro.dmvc.data.model.Video;
import com.ralvaro.dmvc.event.EventDispatcher;

import java.io.File;
import java.util.List;

/**
 * Shows the stored videos and switches between list and thumbnail display.
 */
public class VideoListFragment extends Fragment implements EventDispatcher.Listener {

	public static final String TAG = "VideoListFragment";
	private RecyclerView recyclerView;
	private TextView emptyView;
	private ProgressBar progressBar;
	private Context context;
	private VideoListAdapter adapter;
	private List<Video> videos;
	private VideoDao repository;
	private VideoListAdapter.EditListener listener;
	/**
	 * Defines the display mode. Videos are shown either as a list or as thumbnails.
	 */
	private String viewMode = "list_mode";

	/**
	 * Registers with the shared dispatcher on construction so recording events reach this
	 * fragment, until it is detached.
	 */
	public VideoListFragment() {
		// Receive events.
		EventDispatcher.getInstance().addListener(this);
	}

	/**
	 * Creates a new layout manager based on the current display mode. 
	 * @return A new {@link android.support.v7.widget.RecyclerView.LayoutManager} instance that is compatible with the current display
	 * mode setting, or null for an unknown mode.
	 */
	private RecyclerView.LayoutManager createLayoutManager () {
		// With an unknown mode, the RecyclerView receives no layout manager.
		RecyclerView.LayoutManager layoutManager = null;
		switch (viewMode) {
			case "thumb_mode":
				layoutManager = new GridLayoutManager(context, 3);
				break;
			case "list_mode":
				layoutManager = new LinearLayoutManager(context);
				break;
			default:
				layoutManager = null;
		}
		
		return layoutManager;
	}
	
	public void updateEmptyState () {
		// Requires the adapter's list to be set, which happens when loadVideos runs.
		if (adapter.getItemCount() == 0) {
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onRecording(final Video video) {
		// A clip cleaned up before this screen was first shown has no list to leave.
		if (recyclerView == null) {
			return;
		}
		// Posted so the adapter is changed on the UI thread regardless of which thread raised the
		// event.
		recyclerView.post(new Runnable() {
			public void run() {
				adapter.removeVideo(video);
				adapter.notifyDataSetChanged();
				updateEmptyState();
			}
		});
	}
	
	/**
	 * Must be set before onAttach, because the adapter is created there with whatever listener is
	 * current.
	 */
	public void setListener (VideoListAdapter.EditListener listener) {
		this.listener = listener;
	}

	@Override
	public void onFile(File file) {
		
	}

	@Override
	public void onFileMoved(File file, File path) {
	}

	/**
	 * Switches the display mode between list and thumbnail mode. The method creates a new layout manager to apply to
	 * the {@link android.support.v7.widget.RecyclerView} instance used for displaying the user's clips.
	 * Also changes the {@link VideoListAdapter} instance's display mode and invalidates the options menu of the
	 * {@link Activity} so that it shows the current view mode icon.
	 *
	 * @see android.app.Activity#invalidateOptionsMenu()
	 */
	public void setViewMode(String mode) {
		viewMode = mode;
		recyclerView.setLayoutManager(createLayoutManager());
		adapter.setViewMode(mode);
		// Invalidating the menu rebuilds it, so onCreateOptionsMenu picks the icon for the new
		// mode.
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Loads all videos on a background thread. When finished, the video list is applied to the
	 * {@link android.support.v7.widget.RecyclerView} instance of this fragment.
	 */
	public void loadVideos() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The list is loaded off the main thread and handed to the adapter in
				// onPostExecute, where the adapter is notified.
				videos = repository.findAll();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				adapter.setVideos(videos);
				progressBar.setVisibility(View.GONE);
				// The first load attaches the adapter, and later loads only notify it.
				if (recyclerView.getAdapter() == null) {
					recyclerView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				updateEmptyState();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		MainActivity mainActivity = (MainActivity) activity;
		adapter = new VideoListAdapter(mainActivity, listener);
		repository = new VideoSqliteDao(context);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		EventDispatcher.getInstance().removeListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.findItem(R.id.view_mode);
		item.setVisible(true);
		
		// The icon shows the mode a tap switches to: a list icon in thumbnail mode and a grid icon
		// in list mode.
		int iconResource = 0;
		switch (viewMode) {
			case "thumb_mode":
				iconResource = R.drawable.ic_format_list_bulleted_white;
				item.setIcon(iconResource);
				break;
			case "list_mode":
				iconResource = R.drawable.ic_apps_white;
				item.setIcon(iconResource);
				break;
			default:
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video, container, false);
		
		recyclerView = (RecyclerView) view.findViewById(R.id.video_lv);
		recyclerView.setLayoutManager(createLayoutManager());
		emptyView = (TextView) view.findViewById(R.id.video_empty_tv);
		progressBar = (ProgressBar) view.findViewById(R.id.video_pb);
		
		loadVideos();
		
		return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.view_mode) {
			// Detach the fragment while the display mode is switched, then attach it again.
			getFragmentManager().beginTransaction().detach(this).commit();
			switch (viewMode) {
				case "thumb_mode":
					setViewMode("list_mode");
					item.setIcon(R.drawable.ic_format_list_bulleted_white);
					break;
				case "list_mode":
					setViewMode("thumb_mode");
					item.setIcon(R.drawable.ic_apps_white);
					break;
				default:
			}
			getFragmentManager().beginTransaction().attach(this).commit();
		}
		return super.onOptionsItemSelected(item);
	}
}
