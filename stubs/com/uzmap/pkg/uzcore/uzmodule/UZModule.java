// Stand-in for the app engine's module base class (the engine can't be had here): only what the modules call.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
	private final UZWebView webView;

	public UZModule(UZWebView webView) {
		this.webView = webView;
	}

	public void startActivity(Intent intent) {
		webView.getContext().startActivity(intent);
	}

	/** The engine calls this when the page that owns the module closes or reloads. */
	protected void onClean() {
	}
}
