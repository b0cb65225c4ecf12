/*
 * Lets the user view and reset the network data counter kept by the main activity's camera view,
 * and set a limit for it. On Save the limit goes to the camera view, and both the current count
 * and the limit are written to NetworkDataPrefs. The menu item's icon switches to a highlighted
 * one when the count exceeds the limit. Each button decides for itself whether the dialog closes,
 * since the plain dismiss() is disabled.
 */
package com.ralvaro.dmvc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvaro.dmvc.camera.StorageHelper;
import com.ralvaro.dmvc.usage.NetworkDataPrefs;

public class NetworkDataDialog extends AlertDialog implements DialogInterface.OnClickListener {

	TextView	downloadDataLabel;
	TextView	dataLimitLabel;
	EditText	dataLimitInput;

	private MainActivity mainActivity;

	private NetworkDataPrefs networkDataStore;
	private StorageHelper dataManager;

    public NetworkDataDialog(Context context) {
        super(context);
        
        // The context must be a MainActivity; any other context fails this cast.
        mainActivity = (MainActivity) context;
        networkDataStore = new NetworkDataPrefs(this.mainActivity);
        dataManager = new StorageHelper(this.mainActivity);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Reset returns without dismissing, so the dialog stays open.
            case DialogInterface.BUTTON_NEUTRAL: {
                // Reset zeroes both the shown value and the camera view's counter and restores the
                // normal icon; nothing is written to NetworkDataPrefs until Save.
                this.downloadDataLabel.setText("0");
                this.mainActivity.getCameraView().setNetworkData(0);
                this.mainActivity.getNetworkStatisticItem().setIcon(R.drawable.download);
                return;
            }
            // Cancel only closes the dialog.
            case DialogInterface.BUTTON_NEGATIVE: {
                break;
            }
            // Save.
            case DialogInterface.BUTTON_POSITIVE: {
            	if (this.validateDataLimit()) {
            		// The raw count is scaled down by 1048576, the same factor the label uses; for
            		// example 3145728 becomes 3, and any remainder is dropped.
            		long prevNetworkData = (long)(this.mainActivity.getCameraView().getNetworkData() / 1048576);
            		long dataLimit = Long.parseLong(this.dataLimitInput.getText().toString());
                    this.mainActivity.getCameraView().setNetworkDataLimit(dataLimit);
            		
                    this.networkDataStore.setNetworkData(prevNetworkData);
                    this.networkDataStore.setNetworkDataLimit(dataLimit);
                    
            		// Example: a count of 5 against a limit of 4 highlights the icon; equal values
            		// keep the normal one.
            		if (prevNetworkData > dataLimit) {
            			this.mainActivity.getNetworkStatisticItem().setIcon(R.drawable.highlight_download);
            		}
                    else {
            			this.mainActivity.getNetworkStatisticItem().setIcon(R.drawable.download);
            		}
            	}
            	else {
                    return;
                }
            	break;
            }
            // Any other button id leaves the dialog open.
            default: {
                return;
            }
        }
        super.dismiss();
    }
    
    // buttons close the dialog explicitly via super.dismiss()
    @Override
    public void dismiss() {
    }
    
    private boolean validateDataLimit() {
		boolean valid = true;
		// Only blank input is rejected here; on failure the label turns red and a toast explains
		// why.
		if (this.dataManager.isBlank(this.dataLimitInput.getText().toString())) {
			this.dataLimitLabel.setTextColor(this.mainActivity.getResources().getColor(R.color.Red));
			
			valid = false;
			Toast.makeText(mainActivity, mainActivity.getString(R.string.invalid_limit), Toast.LENGTH_SHORT).show();
		}
		else {
			this.dataLimitLabel.setTextColor(this.mainActivity.getResources().getColor(R.color.White));
		}
		
		return valid;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		View layout = inflater.inflate(R.layout.dialog_network_data, null);
		this.downloadDataLabel = (TextView) layout.findViewById(R.id.download_data_number_tv);
		this.downloadDataLabel.setText("" + this.mainActivity.getCameraView().getNetworkData() / 1048576);
		this.dataLimitInput = (EditText) layout.findViewById(R.id.data_limit_et);
		this.dataLimitInput.setText("" + this.mainActivity.getCameraView().getNetworkDataLimit());
		this.dataLimitLabel = (TextView) layout.findViewById(R.id.data_limit_tv);
		
		this.setView(layout);
		this.setTitle(this.getContext().getString(R.string.network_statistic));
		this.setButton(DialogInterface.BUTTON_NEGATIVE, this.getContext().getString(R.string.cancel), this);
		this.setButton(DialogInterface.BUTTON_NEUTRAL, this.getContext().getString(R.string.reset), this);
		this.setButton(DialogInterface.BUTTON_POSITIVE, this.getContext().getString(R.string.save), this);
		super.onCreate(savedInstanceState);
	}

}
