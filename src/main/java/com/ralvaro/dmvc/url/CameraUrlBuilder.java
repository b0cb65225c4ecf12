/*
 * Builds a request URL for a recorder from an action path plus query parameters, added through
 * addParam in the order they should appear. buildQuery joins them and can leave out the user and
 * pw entries. buildUrl prefixes protocol, host and port. When the device has no protocol yet, it
 * probes the server over https and then http, and saves the choice to the database so later builds
 * skip the probe.
 */
package com.ralvaro.dmvc.url;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralvaro.dmvc.data.model.ServerConfig;
import com.ralvaro.dmvc.deviceid.ReadDatabaseProvider.DatabaseHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class CameraUrlBuilder {
 
 private String action;
 private ServerConfig device;
 private List<QueryParam> params = new LinkedList<QueryParam>();

 public CameraUrlBuilder(String action, ServerConfig device) {
  this.action = action;
  this.device = device;
 }

  /**
   * Returns false without opening a connection when no network is connected; otherwise it waits up
   * to 10 seconds each to connect and read, and any IOException counts as unreachable.
   */
  private boolean isReachable(Context context, URL url) {
   boolean valid = false;
   ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
   NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
   if (networkInfo != null && networkInfo.isConnected()) {
    try {
     HttpURLConnection connection = (HttpURLConnection) url.openConnection();
     connection.setConnectTimeout(10000); 
     connection.setReadTimeout(10000);
     connection.connect();
     // any answer shows that the scheme is spoken; the probe carries no login to pass
     valid = connection.getResponseCode() != -1;
     connection.disconnect();
    } catch (IOException e) {
     valid = false;
    }
   }
   return valid;
  }

 public String buildQuery(boolean mask) {
  String result = action + "?";
  for (int x = 0; x < params.size(); x++) {
   QueryParam param = params.get(x);
   // when masking, credentials are left out of the query
   if (!mask || !((param.getName().equals("user") || param.getName().equals("pw") ))) {
    // Every parameter but the one at the last index gets a trailing ampersand; e.g. a=1 and b=2
    // give "action?a=1&b=2".
    result = x == params.size() - 1 ? result + param.getName() + "=" + param.getValue() : result + param.getName() + "=" + param.getValue()+"&";
   }
  }
  return result;
 }
 
 public String buildUrl(boolean mask, Context context) throws MalformedURLException {
  final DatabaseHelper db = DatabaseHelper.getInstance(context);
  if (device.getProtocol() == null) {
   // probe https first, fall back to plain http only when https is not
   // reachable but http is, and store the result; the plain probe leaves the login out
   if (isReachable(context, new URL("https://" + device.getHost() + ":" + device.getPort() + "/" + buildQuery(mask)))) {
    device.setProtocol("https://");
   } else if (isReachable(context, new URL("http://" + device.getHost() + ":" + device.getPort() + "/" + buildQuery(true)))) {
    device.setProtocol("http://");
   } else {
    // When neither probe answers, https is still chosen and saved.
    device.setProtocol("https://");
   }
   
   // Saving the protocol means that later calls for this device skip both probes.
   db.updateEntity(device, DatabaseHelper.RECORDER_INDEX);
   db.closeDatabase();
  }
  // The stored protocol already includes "://".
  return device.getProtocol()+device.getHost() + ":" + device.getPort() + "/" + buildQuery(mask);
 }
 
 public void addParam(QueryParam param) {
  this.params.add(param);
 }
 
 
}
