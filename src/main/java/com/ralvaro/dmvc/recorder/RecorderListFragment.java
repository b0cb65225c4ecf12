/*
 * Shows the saved recorders in a RecyclerView and rebuilds the list from the database each time it
 * is asked to. onAttach stores the activity as context, and onCreateView wires up the list and the
 * add button and then loads the recorders. RecorderEditDialog calls refreshRecorders after each
 * save. The add button opens RecorderEditDialog with a null recorder, which means a new entry.
 */
package com.ralvaro.dmvc.recorder;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider;
import com.ralvaro.dmvc.fab.FloatingActionButton;

import java.util.List;

public class RecorderListFragment extends Fragment {

	public static final String TAG = "RecorderListFragment";
	private RecorderListAdapter adapter;
	private Context context;
	private RecyclerView recyclerView;
	private FloatingActionButton addButton;

	/**
	 * Reloads all recorders (empty criteria) and installs a new adapter. Needs context
	 * from onAttach and recyclerView from onCreateView before it is called.
	 */
	public void refreshRecorders() {
		ReadDatabaseProvider.DatabaseHelper dbHelper = ReadDatabaseProvider.DatabaseHelper.getInstance(context);
        // The result is cast through a raw List because queryEntities does not return a List of
        // ServerConfig at compile time; the adapter then uses each element as a ServerConfig.
        List<ServerConfig> recorderList = (List<ServerConfig>) (List) dbHelper.queryEntities(new ContentValues(), ReadDatabaseProvider.DatabaseHelper.RECORDER_INDEX);
        dbHelper.closeDatabase();

		// A new adapter over the fresh list replaces the old one instead of the old one being
		// updated.
		adapter = new RecorderListAdapter(context, recorderList, this);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.recorder_fragment_layout, container, false);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recorder_lv);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));

		recyclerView.setItemAnimator(new DefaultItemAnimator());

		addButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment passes itself so that the dialog can call refreshRecorders after
				// saving.
				RecorderEditDialog dialog = new RecorderEditDialog(context, RecorderListFragment.this, null);
				dialog.show();
			}
		});

		refreshRecorders();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
