/*
 * Lists saved favorites. On attach it creates a FavoriteAdapter with whatever listener is set at
 * that moment. Each time its view is created, it loads favorites, their previews and all recorders
 * from the database on a background thread. The adapter is attached to the RecyclerView on the
 * first load and refreshed on later loads. An empty-state label replaces the list when there are
 * no rows.
 */
package com.ralvaro.dmvc.favorite;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvaro.dmvc.R;
import com.ralvaro.dmvc.data.model.Marker;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider;

import java.util.List;

public class FavoriteFragment extends Fragment {

    public static final String TAG = "FavoriteFragment";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;

    private FavoriteAdapter adapter;
    private FavoriteAdapter.FavoriteListener listener;
    private Activity activity;

    private List<Marker> favorites;

    /**
     * Must run after onCreateView has set the views and after the adapter has its list, since
     * getItemCount reads that list without a check.
     */
    public void updateEmptyState() {
        if (adapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Takes effect only if called before onAttach, because the listener is passed to the adapter
     * there and not passed again.
     */
    public void setListener(FavoriteAdapter.FavoriteListener listener) {
        this.listener = listener;
    }

    public void loadFavorites() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ReadDatabaseProvider.DatabaseHelper dh = ReadDatabaseProvider.DatabaseHelper.getInstance(activity);
                // The query returns a raw list of entities; the double cast through the raw List
                // type lets it be used as a list of Marker, and the elements are not checked until
                // they are used.
                favorites = (List<Marker>) (List) dh.queryEntities(new ContentValues(), ReadDatabaseProvider.DatabaseHelper.FAVORITE_INDEX);
                for (Marker favorite : favorites) {
                    Bitmap bm = dh.loadPreview(favorite.getRecorderId(), favorite.getCameraId());
                    favorite.setImage(bm);
                }
                // The adapter receives the new list on the background thread; the view only learns
                // of it in onPostExecute.
                adapter.setFavorites(favorites);

                List recorders = dh.queryEntities(new ContentValues(), ReadDatabaseProvider.DatabaseHelper.RECORDER_INDEX);
                adapter.setRecorders(recorders);
                dh.closeDatabase();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressBar.setVisibility(View.GONE);
                // The adapter is attached only once it has data, so getItemCount does not run
                // while the list is still null.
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
        this.activity = activity;
        adapter = new FavoriteAdapter(this.activity, this.listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favorite_fragment_layout, container, false);

        emptyView = (TextView) rootView.findViewById(R.id.favorite_empty_tv);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.favorite_lv);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        progressBar = (ProgressBar) rootView.findViewById(R.id.favorite_pb);
        loadFavorites();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
