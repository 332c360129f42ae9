// Stand-in for the app engine's context of one script call (the engine can't be had here): the call's
// params and success, which hands the answer to the script's callback; here it prints it.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
	private final String method;
	private final JSONObject params;

	public UZModuleContext(String method, JSONObject params) {
		this.method = method;
		this.params = params;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public int optInt(String name, int defaultValue) {
		return params.optInt(name, defaultValue);
	}

	public void success(JSONObject ret, boolean deleteCallback) {
		System.out.println(method + " -> " + ret);
	}
}
