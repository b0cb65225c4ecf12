/*
 * Lists the stored recorders in a RecyclerView with one extra spacer row at the end, and gives
 * each recorder row four actions. Tapping the row shows a read-only details dialog, and the edit
 * button opens RecorderEditDialog. The delete button asks for confirmation, then removes the
 * recorder and its dependent rows from the database and from the shared list. The info button runs
 * SystemInfoTask, which fetches live values from the device through CameraClient. The list passed
 * in is the fragment's query result, and a delete changes it in place.
 */
package com.ralvaro.dmvc.recorder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvaro.dmvc.ConfirmDialog;
import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.camera.CameraClient;
import com.ralvaro.dmvc.camera.NetworkInfoHelper;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider;

import java.util.List;
import java.util.Map;

public class RecorderListAdapter extends RecyclerView.Adapter {

	private Context context;
	private List<ServerConfig> recorders;
	private RecorderListFragment listener;
	/**
	 * Used only to convert the spacer row's height into pixels.
	 */
	private NetworkInfoHelper dimensions;
	private CameraClient statusLoader;

	public RecorderListAdapter(Context context, List<ServerConfig> recorders, RecorderListFragment listener) {
		this.context = context;
		this.recorders = recorders;
		this.listener = listener;
		statusLoader = new CameraClient(context);
		dimensions = new NetworkInfoHelper(this.context);
	}

	/**
	 * Builds a new dialog from the layout on every tap. The only button, OK, has an empty handler
	 * because AlertDialog closes itself after a button click.
	 */
	private void showRecorderDetails(final ServerConfig recorder) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.dialog_view_recorder,null);

		TextView tvRecorderName = (TextView) view.findViewById(R.id.recorder_detail_name_tv);
		TextView tvInternIp = (TextView) view.findViewById(R.id.ip_add_internal_detail_tv);
		TextView tvUsername = (TextView) view.findViewById(R.id.login_name_detail_tv);
		TextView tvServerId = (TextView) view.findViewById(R.id.iphone_server_ip_detail_tv);
		TextView tvServerPort = (TextView) view.findViewById(R.id.iphone_server_port_detail_tv);
		TextView tvWifiQuality = (TextView) view.findViewById(R.id.quality_detail_wifi_tv);
		TextView tvUmtsQuality = (TextView) view.findViewById(R.id.quality_detail_umts_tv);
		TextView tvWifiFps = (TextView) view.findViewById(R.id.fps_detail_wifi_tv);
		TextView tvUmtsFps = (TextView) view.findViewById(R.id.fps_detail_umts_tv);

		tvRecorderName.setText(recorder.getName());
		tvInternIp.setText(recorder.getAddress());
		tvUsername.setText(recorder.getUsername());
		tvServerId.setText(recorder.getHost());
		tvServerPort.setText(recorder.getPort() + "");

		tvWifiQuality.setText(recorder.getWifiQuality()+"");
		tvUmtsQuality.setText(recorder.getUmtsQuality()+"");

		tvWifiFps.setText(recorder.getWifiFps() + "");
		tvUmtsFps.setText(recorder.getUmtsFps() + "");

		builder.setView(view);
		builder.setTitle(recorder.getName());
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	@Override
	public int getItemCount() {
		// The extra item is the spacer. With 3 recorders there are 4 items and position 3 is the
		// spacer; an empty list still yields 1 item.
		return recorders.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == getItemCount() - 1)
			return 1; // spacer view
		else
			return 0; // normal view
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createRecorderViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindRecorder((RecorderViewHolder) holder, position);
	}

	/**
	 * Only normal rows are filled in. A spacer holder has null row views, and its position equals
	 * recorders.size(), so calling recorders.get for it would run past the end of the list.
	 */
	public void bindRecorder(RecorderViewHolder holder, int position) {
		switch (getItemViewType(position)) {
		case 0: // normal view
			// Final so the anonymous listeners can capture it; each rebind replaces all four
			// listeners with ones for the new recorder.
			final ServerConfig recorder = recorders.get(position);

			// Shows the name in bold with a smaller host:port line beneath it, for example
			// "Office" above "server1:3377".
			holder.nameText.setText(Html.fromHtml("<b>"
					+ recorder.getName()
					+ "</b><br/><small>"
					+ recorder.getHost()
					+ ":"
					+ recorder.getPort()
					+ "</small>"));

			holder.editButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					RecorderEditDialog dialog = new RecorderEditDialog(context, listener, recorder);
					dialog.show();
				}
			});

			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Favorites and cameras carrying this recorder_id are deleted first, then the
					// recorder itself.
					new ConfirmDialog(context) {
						@Override
						public void onConfirm() {
							// A single criteria object holding recorder_id is used for all three
							// deletes, and the helper is closed once they are done.
							ReadDatabaseProvider.DatabaseHelper dbHelper = ReadDatabaseProvider.DatabaseHelper.getInstance(context);
							ContentValues criteria = new ContentValues();
							criteria.put("recorder_id", recorder.getId());
							dbHelper.deleteEntities(criteria, ReadDatabaseProvider.DatabaseHelper.FAVORITE_INDEX);
							dbHelper.deleteEntities(criteria, ReadDatabaseProvider.DatabaseHelper.CAMERA_INDEX);
							dbHelper.deleteEntities(criteria, ReadDatabaseProvider.DatabaseHelper.RECORDER_INDEX);
							dbHelper.closeDatabase();

							// List.remove(Object) removes the first element equal to this
							// recorder. notifyDataSetChanged then rebinds every row, and the
							// spacer moves up one position.
							recorders.remove(recorder);
							notifyDataSetChanged();
						}
					}.show();
				}
			});

			holder.infoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					new SystemInfoTask(recorder).execute();
				}
			});

			holder.rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showRecorderDetails(recorder);
				}
			});
		// Case 0 falls through into this empty default, which does nothing.
		default:
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions, so they shift whenever a row above is deleted.
		return position;
	}

	/**
	 * Creates both the recorder row and the spacer on every call but returns only the one matching
	 * viewType. getItemViewType yields only 0 or 1, so this adapter never reaches the final null.
	 */
	public RecorderViewHolder createRecorderViewHolder(ViewGroup parent, int viewType) {
		View recorderRow = LayoutInflater.from(context).inflate(
				R.layout.recorder_item_layout, parent, false);

		LinearLayout spacerView = new LinearLayout(context);
		// The spacer is full width and 70 dp tall, converted to pixels for the screen's density.
		spacerView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dimensions
						.dpToPixels(70.0F)));

		switch (viewType) {
		case 0:
			return new RecorderViewHolder(recorderRow, viewType);
		case 1:
			return new RecorderViewHolder(spacerView, viewType);
		}
		return null;
	}

	/**
	 * Holds either a recorder row's views (type 0) or only the spacer (type 1); the fields for the
	 * other kind stay null.
	 */
	static class RecorderViewHolder extends RecyclerView.ViewHolder {
		TextView nameText;
		ImageView editButton;
		ImageView deleteButton;
		ImageView infoButton;
		View spacerView;
		View rowView;

		public RecorderViewHolder(View itemView, int viewType) {

			super(itemView);

			switch (viewType) {
			case 0:
				rowView = itemView;
				nameText = (TextView) itemView
						.findViewById(R.id.recorder_name_tv);
				editButton = (ImageView) itemView
						.findViewById(R.id.recorder_edit_iv);
				deleteButton = (ImageView) itemView
						.findViewById(R.id.recorder_delete_iv);
				infoButton = (ImageView) itemView
						.findViewById(R.id.recorder_info_iv);
				break;
			case 1:
				spacerView = itemView;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Performs one system-info fetch per execute call. onPreExecute shows a progress dialog on the
	 * UI thread, doInBackground queries the recorder away from the UI thread and builds an HTML
	 * string, and onPostExecute shows the result and closes the progress dialog. An AsyncTask
	 * instance can be executed only once, so sb is empty when the fetch starts.
	 */
	class SystemInfoTask extends AsyncTask<Void, Void, String> {

		private Map<String, String> settingsMap;
		private StringBuilder sb = new StringBuilder("");
		private ProgressDialog progressDialog;
		private ServerConfig recorder;

		public SystemInfoTask(ServerConfig recorder) {
			this.recorder = recorder;
			progressDialog = new ProgressDialog(context);
		}

		/**
		 * Appends the localized label and value for each entry whose key matches; a missing key
		 * adds nothing. The output order follows the calls below, not the map's order.
		 */
		private void appendSetting(String key, int resId) {
			for (Map.Entry<String, String> entry : settingsMap.entrySet()) {
				if (entry.getKey().equals(key)) {
					sb.append(context.getString(resId) + ":\n"
							+ entry.getValue() + "<br>");
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			SystemInfo systemInfo = statusLoader.getSystemInfo(recorder);
			// A null result becomes a single "no system info" line in place of the settings list.
			if (systemInfo == null) {
				sb.append(context.getResources().getString(R.string.no_system_info)
						+ "<br>");
			} else {
				settingsMap = systemInfo.getValues();

				appendSetting("cpu_temperature", R.string.cpu_temperature);
				appendSetting("intern_temperature", R.string.intern_temperature);
				appendSetting("extern_temperature", R.string.extern_temperature);
				appendSetting("fan_in", R.string.fan_in);
				appendSetting("fan_out", R.string.fan_out);
				appendSetting("recorder_ip", R.string.recorder_ip);
				appendSetting("recorder_timeout", R.string.recorder_timeout);
				appendSetting("recorder_connection",
						R.string.recorder_connection);
			}
			return sb.toString();
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setTitle(R.string.get_system_info);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String text) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(recorder.getName());
			// The text is parsed as HTML so that the <br> separators become line breaks.
			builder.setMessage(Html.fromHtml(text));
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create();
			builder.show();
			// The progress dialog is closed only after the result dialog is on screen.
			progressDialog.dismiss();
		}
	}
}
