/*
 * Carries a name and a map from key to text of device values; SystemInfoTask reads only the map,
 * looking up fixed keys.
 */
package com.ralvaro.dmvc.recorder;

import java.util.Map;

public class SystemInfo {

	public String name;
	public Map<String, String> values;

	public Map<String, String> getValues() {
		return values;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}
}
