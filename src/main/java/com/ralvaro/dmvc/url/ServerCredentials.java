package com.ralvaro.dmvc.url;

public class ServerCredentials {
	
	public static String username;
	public static String password;

}
