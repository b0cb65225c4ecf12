package com.ralvaro.dmvc.data.model;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class ServerConfig {
	private String host;
	private String protocol;
	private String name;
	private String address;
	private String password;
	private String encodedPassword;
	private String username;
	private String encodedUsername;
	private int port;
	private int updateStatus;
	/**
	 * Defaults used until the matching setter is called.
	 */
	private int wifiQuality = 50;
	private int wifiFps = 4;
	private int umtsQuality = 20;
	private int umtsFps = 4;
	
	private int id = -1;
	
	/**
	 * s must be non-null. Encodes the UTF-8 bytes as Base64 without line breaks, for example "ab"
	 * becomes "YWI=".
	 */
	private String toBase64(String s){
		byte[] data = null;
		try {
			data = s.getBytes("UTF-8");
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return Base64.encodeToString(data, Base64.NO_WRAP);

	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setName(String n) {
		name = n;
	}
	/**
	 * True when address, host, port, username or password differ. Name, protocol, update status and
	 * the stream settings are ignored. The other config's address, host, username and password must
	 * be non-null.
	 */
	public boolean differsFrom(ServerConfig otherConfig){
		boolean result = !otherConfig.getAddress().equals(address);
		result = otherConfig.getHost().equals(host) ? result : true;
		result = otherConfig.getPort() == port ? result: true;
		result = otherConfig.getUsername().equals(username) ? result  :true;
		result = otherConfig.getPassword().equals(password) ? result : true;
		return result;
	}
	public String getName() {
		return name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPort(int p) {
		port = p;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Keeps encodedUsername in step with username, so the username must be set only here and must
	 * be non-null.
	 */
	public void setUsername(String u) {
		username = u;
		encodedUsername = toBase64(username);
		
	}

	public void setUpdateStatus(int s) {
		updateStatus = s;
	}

	public String getUsername() {
		return username;
	}

	public void setWifiQuality(int q) {
		wifiQuality = q;
	}

	public String getEncodedUsername() {
		return encodedUsername;
	}

	public void setHost(String h) {
		host = h;
	}

	public void setWifiFps(int fps) {
		wifiFps = fps;
	}

	/**
	 * Keeps encodedPassword in step with password, so the password must be set only here and must
	 * be non-null.
	 */
	public void setPassword(String password) {
		this.password = password;
		encodedPassword = toBase64(this.password);
	}

	public void setUmtsQuality(int q) {
		umtsQuality = q;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getEncodedPassword() {
		return encodedPassword;
	}

	public void setUmtsFps(int fps) {
		umtsFps = fps;

	}

	public String getHost() {
		return host;
	}

	/**
	 * Needs non-null address and host. Configs that are equal share both values, so this stays
	 * consistent with equals.
	 */
	@Override
	public int hashCode() {
		return address.hashCode() + host.hashCode();
	}
	
	public int getPort() {
		return port;
	}

	public String getProtocol() {
		return protocol;
	}

	public int getUpdateStatus() {
		return updateStatus;
	}

	public int getWifiQuality() {
		return wifiQuality;
	}

	public int getWifiFps() {
		return wifiFps;
	}

	public int getUmtsQuality() {
		return umtsQuality;
	}

	public int getUmtsFps() {
		return umtsFps;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Equal when name, address, host and port match. Username, password and the stream settings are
	 * not compared. o must be a non-null ServerConfig with non-null name, address and host.
	 */
	@Override
	public boolean equals(Object o) {
		ServerConfig c = (ServerConfig) o;
		boolean result = c.getName().equals(name);
		result = !c.getAddress().equals(address) ? false: result;
		result = !c.getHost().equals(host) ? false : result;
		result = c.getPort() != port ? false: result;
		return result;
	}
}
