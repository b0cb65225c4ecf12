/*
 * Entry screen that asks once for acceptance of a licence text and then hands over to
 * MainActivity. The "PrefEula" preference records acceptance; once it is set, the dialog is
 * skipped. Before leaving, registerDevice fixes the device id in preferences and
 * ServerCredentials, and storeVersionName copies the app version there, so later code can read
 * both. Declining, cancelling or pressing back ends the activity without opening the main screen.
 */
package com.ralvaro.dmvc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.WindowManager;

import com.ralvaro.common.RequestBuilder;
import com.ralvaro.common.device.UuidContract;
import com.ralvaro.dmvc.camera.NetworkInfoHelper;
import com.ralvaro.dmvc.camera.StorageHelper;
import com.ralvaro.dmvc.url.ServerCredentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Locale;
import java.util.UUID;

public class StartupActivity extends Activity {

	/**
	 * Set in onCreate before showEulaDialog, which uses authHelper and deviceInfo through
	 * registerDevice.
	 */
	StorageHelper dataManager;
	UuidContract authHelper;
	NetworkInfoHelper deviceInfo;

	private void showEulaDialog() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		Boolean eulaPrefs = prefs
				.getBoolean("PrefEula", false);
		if (eulaPrefs == true) {
			registerDevice();
			storeVersionName();
			finish();
			openMainActivity();
		} else {
			String title = getResources().getString(R.string.eula_title);
			String message = "";
			// The raw text is read line by line and joined with <br> so Html.fromHtml keeps its
			// line breaks; a read error stops reading, and the text read so far is shown.
			InputStream inputStream = getResources().openRawResource(R.raw.eula);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					inputStream));
			String line;
			try {
				while ((line = in.readLine()) != null)
					message += line + "<br>";
			} catch (IOException e) {
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

			final SharedPreferences prefsPrivate = prefs;
			new AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).setTitle(title)
					.setMessage(Html.fromHtml(message))
					.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							finish();
						}
					})
					.setPositiveButton(getResources().getString(R.string.i_agree),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// commit writes synchronously, so acceptance is saved before
									// the next screen starts.
									Editor edit = prefsPrivate.edit();
									edit.putBoolean("PrefEula", true);
									edit.commit();
									registerDevice();
									storeVersionName();
									finish();
									openMainActivity();
								}
							})
					.setNegativeButton(getResources().getString(R.string.i_disagree),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create().show();
		}
	}

	private void openMainActivity() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		// NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, removing any activities
		// left in the old one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void registerDevice() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = sharedPrefs.edit();
		String appId = sharedPrefs.getString(
				"PrefId", null);

		// A stored id is reused as is; a new one is derived only when none is stored.
		if (appId == null) { // register device
				appId = authHelper.getDeviceId();

				if (appId == null) {
					// generate id for devices that return null as
					// device id
					appId = UUID.randomUUID().toString();
				}
				// Upper-casing uses the default locale, so the lowercase hex letters of a random
				// UUID become upper-case before the id is stored.
				appId = appId.toUpperCase(Locale.getDefault());
				ServerCredentials.deviceId = appId;
				edit.putString("PrefId", appId);
				edit.commit();

				
				URI server = URI.create("https://www.device-registry.example");
				String fileName = "/cps/p/";

				String networkType = deviceInfo.getNetworkType();
				String networkOperator = deviceInfo.getCarrierName();

				RequestBuilder rb = new RequestBuilder();
				// Query parameters: i carries the id, nt the network type and no the carrier name,
				// the last only when the carrier is neither null nor empty.
				rb = rb.setScheme(server.getScheme())
						.setHost(server.getHost())
						.setPort(server.getPort())
						.setPath(fileName)
						.addParam("i", appId)
						.addParam("nt", networkType);

				if (networkOperator != null && !networkOperator.equals("")) {
					rb = rb.addParam("no", networkOperator);
				}
		}
		// This runs on every call, so the device id is also set from a stored id.
		ServerCredentials.deviceId = appId;
	}

	private void storeVersionName() {
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			// Flag 0 asks for the basic package info, which includes versionName.
			info = manager.getPackageInfo(this.getPackageName(), 0);
			// If the package is not found, appVersion keeps its previous value.
			ServerCredentials.appVersion = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataManager = new StorageHelper(this);
		dataManager.initLog(this);
		authHelper = new UuidContract(this);
		deviceInfo = new NetworkInfoHelper((this));

		// Remove notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		showEulaDialog();
	}

}
