package com.ralvaro.dmvc.data.model;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class ServerConfig {
	private String host;
	private String path;
	private String name;
	private String address;
	private String password;
	private String encodedPassword;
	private String token;
	private String encodedToken;
	private int port;
	private int priority;
	/**
	 * Defaults used until the matching setter is called.
	 */
	private int maxConnections = 50;
	private int retryCount = 4;
	private int bufferSize = 20;
	private int retryInterval = 4;
	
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
	 * True when address, host, port, token or password differ. Name, path, priority and the limits
	 * are ignored. The other config's address, host, token and password must be non-null.
	 */
	public boolean differsFrom(ServerConfig otherConfig){
		boolean result = !otherConfig.getAddress().equals(address);
		result = otherConfig.getHost().equals(host) ? result : true;
		result = otherConfig.getPort() == port ? result: true;
		result = otherConfig.getToken().equals(token) ? result  :true;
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
	 * Keeps encodedToken in step with token, so the token must be set only here and must be
	 * non-null.
	 */
	public void setToken(String t) {
		token = t;
		encodedToken = toBase64(token);
		
	}

	public void setPriority(int p) {
		priority = p;
	}

	public String getToken() {
		return token;
	}

	public void setMaxConnections(int m) {
		maxConnections = m;
	}

	public String getEncodedToken() {
		return encodedToken;
	}

	public void setHost(String h) {
		host = h;
	}

	public void setRetryCount(int count) {
		retryCount = count;
	}

	/**
	 * Keeps encodedPassword in step with password, so the password must be set only here and must
	 * be non-null.
	 */
	public void setPassword(String password) {
		this.password = password;
		encodedPassword = toBase64(this.password);
	}

	public void setBufferSize(int s) {
		bufferSize = s;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getEncodedPassword() {
		return encodedPassword;
	}

	public void setRetryInterval(int interval) {
		retryInterval = interval;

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

	public String getPath() {
		return path;
	}

	public int getPriority() {
		return priority;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Equal when name, address, host and port match. Token, password and the limits are not
	 * compared. o must be a non-null ServerConfig with non-null name, address and host.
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
