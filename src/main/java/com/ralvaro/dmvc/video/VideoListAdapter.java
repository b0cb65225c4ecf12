/*
 * Shows a list of Video records in a RecyclerView, inflating a list row or a card depending on the
 * view mode that setViewMode sets. Tapping a row hands the video id to the EditListener, and the
 * edit and delete buttons, or the same entries in an overflow menu, open a rename dialog or a
 * confirmation. A rename is saved through VideoDao and redrawn at once. A delete stops a running
 * camera, removes each frame file through StorageHelper, deletes the video and frame rows, drops
 * the item from the list and asks the playback fragment to reload. setVideos must be called before
 * the RecyclerView asks for a count, since the list starts out null.
 */
package com.ralvaro.dmvc.video;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvaro.dmvc.ConfirmDialog;
import com.ralvaro.dmvc.MainActivity;
import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.camera.NetworkInfoHelper;
import com.ralvaro.dmvc.camera.StorageHelper;
import com.ralvaro.dmvc.data.dao.FrameDao;
import com.ralvaro.dmvc.data.dao.VideoDao;
import com.ralvaro.dmvc.data.dao.sqlite.FrameSqliteDao;
import com.ralvaro.dmvc.data.dao.sqlite.VideoSqliteDao;
import com.ralvaro.dmvc.data.model.Frame;
import com.ralvaro.dmvc.data.model.Video;

import java.util.List;

@SuppressLint("NewApi")
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {
	
	/**
	 * Caches the child views of one row; the edit, delete and overflow buttons may be absent from
	 * a layout, so bindVideo checks each for null before wiring it.
	 */
	static class VideoViewHolder extends RecyclerView.ViewHolder {

		View rootView;
		TextView titleView;
		ImageView previewView;
		TextView timestampView;
		ImageView editButton;
		ImageView deleteButton;
		ImageView overflowButton;
		/**
		 * 0 for the list row layout and 1 for the card layout, as returned by getItemViewType.
		 */
		int viewType;

		public VideoViewHolder(View itemView, int viewType) {
			super(itemView);

			rootView = itemView;
			titleView = (TextView) itemView.findViewById(R.id.video_title_tv);
			previewView = (ImageView) itemView.findViewById(R.id.video_preview_iv);
			timestampView = (TextView) itemView.findViewById(R.id.video_timestamp_tv);
			editButton = (ImageView) itemView.findViewById(R.id.video_edit_iv);
			deleteButton = (ImageView) itemView.findViewById(R.id.video_delete_iv);
			overflowButton = (ImageView) itemView.findViewById(R.id.video_item_overflow_btn);
			this.viewType = viewType;
		}
	}

	public static interface EditListener {
		
		public void onPlayRequested (int videoId);
		
	}
	
	private List<Video> videos;
	private StorageHelper storage;

	private MainActivity        activity;
	private VideoDao videoRepository;
	private FrameDao    frameRepository;
	private NetworkInfoHelper fileHelper;
	/**
	 * Either list_mode or thumb_mode; getItemViewType treats any other string as list_mode.
	 */
	private String viewMode = "list_mode";
	private EditListener listener;

	public VideoListAdapter(MainActivity context, EditListener listener) {
		activity = context;
		storage = new StorageHelper(context);
		this.listener = listener;
		fileHelper = new NetworkInfoHelper(activity);
		videoRepository = new VideoSqliteDao(activity);
		frameRepository = new FrameSqliteDao(activity);
	}

	/**
	 * Renames one video in place: the positive button writes the edited name into the same Video
	 * object that the list holds, persists it and redraws all rows.
	 */
	private class EditNameDialog extends AlertDialog {

		private Video video;
		
		protected EditNameDialog(Context context, Video video) {
			super(context);
			
			this.video = video;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			View v = getLayoutInflater().inflate(R.layout.edit_name_layout, null);
			final EditText nameEdit = (EditText) v.findViewById(R.id.edit_name);
			// The filter cuts off input longer than 128 characters.
			nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
			nameEdit.setText(video.getName());
			nameEdit.clearFocus();
			setView(v);
			setTitle(getContext().getString(R.string.video_title));
			setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.save), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					video.setName(nameEdit.getText().toString());
					videoRepository.update(video);
					VideoListAdapter.this.notifyDataSetChanged();
				}
			});
			setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			});

			// The view, title and buttons are set before super.onCreate so that the alert layout
			// is built with them.
			super.onCreate(savedInstanceState);
		}
	}

	private void deleteVideo(Video video) {
		// Frame files are deleted before their rows, because the file names come from the frame
		// table; StorageHelper resolves each location inside DMVC/VIDEO.
		for (Frame frame : frameRepository.findByVideoId(video.getVideoId())) {
			storage.deleteVideo(frame.getLocation());
		}
		videoRepository.delete(video);
		frameRepository.deleteByVideoId(video.getVideoId());

		// Update the adapter first.
		removeVideo(video);
		notifyDataSetChanged();
		// Asks the activity's playback fragment to reload its videos once the rows are gone.
		activity.getPlaybackFragment().loadVideos();
	}

	@Override
	public int getItemCount() {
		return videos.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Every row gets the same type because it depends only on the adapter-wide mode:
		// thumb_mode gives 1 (card) and anything else gives 0 (list).
		switch (viewMode) {
			case "thumb_mode":
				return 1;
			case "list_mode":
				return 0;
			default:
				return 0;
		}
	}

	@Override
	public VideoViewHolder onCreateViewHolder(ViewGroup parent, int position) {
		// RecyclerView passes the value from getItemViewType here, and inflateViewHolder picks the
		// layout from it.
		return inflateViewHolder(parent, position);
	}

	@Override
	public void onBindViewHolder(VideoViewHolder viewHolder, int position) {
		bindVideo(viewHolder, position);
	}

	public void removeVideo(Video video) {
		// List.remove matches by equals on Video and leaves the list unchanged when nothing
		// matches; callers notify the adapter themselves.
		videos.remove(video);
	}

	public void onViewHolderRecycled(VideoViewHolder viewHolder) {
	}

	public void bindVideo(VideoViewHolder viewHolder, final int position) {
		// The Video is captured when the row is bound, so the title, edit and delete handlers act
		// on that object even if the list shifts later.
		final Video      video     = videos.get(position);
		
		viewHolder.titleView.setText(video.getName());
		viewHolder.previewView.setImageBitmap(video.getPreview());
		viewHolder.timestampView.setText(video.getTimestamp());

		if (viewHolder.editButton != null) {
			viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new EditNameDialog(activity, video).show();
				}
			});
		}

		if (viewHolder.deleteButton != null) {
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new ConfirmDialog(activity) {
						@Override
						public void onConfirm() {
							// A running camera view is stopped before any frame files are removed.
							if (activity.getCameraView().isRunning()) {
								activity.getCameraView().stop();
							}
							deleteVideo(video);
						}
					}.show();
					
				}
			});
		}
		
		viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int videoId = video.getVideoId();

				if (listener != null) {
					listener.onPlayRequested(videoId);
				}
			}
		});
		
		if (viewHolder.overflowButton != null) {
			viewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the other handlers, the overflow menu looks the video up again when
					// clicked, using the position captured at bind time.
					final Video video = videos.get(position);
					PopupMenu popup = new PopupMenu(activity, v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.video_overflow_list_function_btn, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								case R.id.video_edit_function_btn:
									new EditNameDialog(activity, video).show();
									
									// Returning true marks the item as handled; other ids return
									// false.
									return true;
								case R.id.video_delete_function_btn:
									new ConfirmDialog(activity) {
										@Override
										public void onConfirm() {
												if (activity.getCameraView().isRunning()) {
													activity.getCameraView().stop();
												}
												deleteVideo(video);
										}
									}.show();
									
									return true;
								default:
									return false;
							}
						}
					});
					popup.show();
				}
			});
		}
	}

	public void setViewMode(String mode) {
		// A mode change alters every row's view type, so all rows are rebound.
		viewMode = mode;
		notifyDataSetChanged();
	}
	
	public void setVideos(List<Video> videos) {
		// The list is kept by reference, so removeVideo later removes from the same list object
		// that the caller passed in.
		this.videos = videos;
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when earlier items are removed.
		return position;
	}

	public VideoViewHolder inflateViewHolder(ViewGroup parent, int position) {
		View view = null;
		// Type 1 inflates the card layout and type 0 the list row; getItemViewType returns no
		// other values.
		switch (position) {
			case 1:
				view = LayoutInflater.from(activity).inflate(R.layout.video_item_card_layout, parent, false);
				break;
			case 0:
				view = LayoutInflater.from(activity).inflate(R.layout.video_item_list_layout, parent, false);
				break;
		}
		
		return new VideoViewHolder(view, position);
	}
	
	@Override
	public void onViewRecycled(VideoViewHolder vh) {
		onViewHolderRecycled(vh);
	}
}
