/*
 * UZModuleContext for tests: it takes the params as a JSON string and, instead of printing, keeps
 * every answer passed to success in order so a test can compare them; deleteCallback is ignored,
 * so repeated answers all stay.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A script's call whose answers a test reads. */
public class ScriptCall extends UZModuleContext {
	public final List<JSONObject> answers = new ArrayList<JSONObject>();

	public ScriptCall(String params) throws JSONException {
		super("test", new JSONObject(params));
	}

	@Override
	public void success(JSONObject ret, boolean deleteCallback) {
		answers.add(ret);
	}
}
