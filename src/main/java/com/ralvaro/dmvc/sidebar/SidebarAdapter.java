package com.ralvaro.dmvc.sidebar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvaro.dmvc.R;

/**
 * Adapter to show sidebar item, switch between 2 array of sidebar item.
 */
public class SidebarAdapter extends BaseAdapter {

    // Context
    private Context context;
    // Icons array
    private TypedArray icons;
    // Text label array
    private String[] labels;
    // Flag decided to load playing button set or not
    private boolean playing = false;

    // Constructor
    public SidebarAdapter(Context context) {
        // The adapter starts with the non-playing button set; playing stays false until setPlaying
        // is called.
        this.context = context;
        // Load icons
        icons = context.getResources().obtainTypedArray(R.array.buttons_sidebar_icon_no_playing);
        // Load text labels
        labels = context.getResources().getStringArray(R.array.buttons_sidebar_label_no_playing);
    }

    /**
     * Swaps icons and labels together for the chosen set, then refreshes the list. Each icon array
     * is read by the same index as its label array, so the two arrays of a set need matching
     * lengths.
     */
    public void setPlaying(boolean p) {
        this.playing = p;
        Resources res = context.getResources();
        TypedArray iconRes;
        int labelRes;
        // Pick resources for the current state
        if (playing) {
            iconRes = res.obtainTypedArray(R.array.buttons_sidebar_icon);
            labelRes = R.array.buttons_sidebar_label;
        } else {
            iconRes = res.obtainTypedArray(R.array.buttons_sidebar_icon_no_playing);
            labelRes = R.array.buttons_sidebar_label_no_playing;
        }
        // Load icons; the previous array goes back to the system
        icons.recycle();
        icons = iconRes;
        // Load text labels
        labels = res.getStringArray(labelRes);
        // Notify change to refresh
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own current array, which is replaced on every setPlaying call.
     */
    public String[] getLabels() {
        return labels;
    }

    // Check if playing or not
    public boolean isPlaying() {
        return playing;
    }

    // Number of buttons
    @Override
    public int getCount() {
        // The count follows the labels, so the icon array must have at least this many entries.
        return labels.length;
    }

    // Label of buttons
    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    // ID of buttons
    @Override
    public long getItemId(int position) {
        // IDs are positions, so the same ID names a different button after the set switches.
        return position;
    }

    // Implementation getView(int, View, ViewGroup)
    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // UI widgets
        ImageView buttonIcon;
        TextView buttonTitle;

        // Prepare view for buttons
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        // A new row is inflated on every call; the passed-in view is not reused.
        itemView = mLayoutInflater.inflate(R.layout.drawer_list_item, null);

        // Find widgets
        buttonIcon = (ImageView) itemView.findViewById(R.id.buttonIcon);
        buttonTitle = (TextView) itemView.findViewById(R.id.buttonTitle);
        // Set label text
        buttonTitle.setText(labels[position]);
        // Set icon
        int iconResource = icons.getResourceId(position, 0);
        // An entry with no resource gives 0, and the icon then keeps whatever the layout sets.
        if (iconResource != 0) {
            buttonIcon.setImageResource(iconResource);
        }

        return itemView;
    }

}
