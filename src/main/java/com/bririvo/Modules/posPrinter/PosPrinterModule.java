/*
 * Exposes three script calls over Bluetooth: searchDevices starts the helper's discovery and
 * answers from a main-looper Handler, selectDevice stores an address on the module's helper, and
 * printReceipt builds ESC/POS bytes from a template and writes them over an RFCOMM socket to that
 * address. selectDevice must come before printReceipt, and every answer goes through answer with a
 * status flag.
 */
package com.bririvo.Modules.posPrinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bririvo.Modules.posPrinter.receipt.BluetoothPrinterHelper;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The posPrinter module: finds Bluetooth printers and prints receipt templates on the selected one.
 */
public class PosPrinterModule extends UZModule {
	/** The context that receipts are drawn with. */
	public static Context staticContext;
	/**
	 * Service record UUID that createRfcommSocketToServiceRecord connects to; the tests build
	 * their sockets with the same value.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * One helper per module: selectDevice writes its selectedAddress and printReceipt reads it, so
	 * a selection lasts as long as the module.
	 */
	private final BluetoothPrinterHelper helper = new BluetoothPrinterHelper();

	public PosPrinterModule(UZWebView webView) {
		super(webView);
		// The field is static, so the most recently constructed module's context is the one every
		// instance uses.
		staticContext = webView.getContext();
	}

	/**
	 * Answers once discovery finishes, with every device found; with Bluetooth off or missing, the
	 * helper's message.
	 */
	public void jsmethod_searchDevices(final UZModuleContext moduleContext) {
		// Bound to the main looper, so the helper's messages are handled on the UI thread whatever
		// thread called; only a message whose what is 4 answers, with its obj as the list of found
		// devices, and all others are ignored.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 4) {
					try {
						// Parsed into a JSONArray so the devices key holds an array, as in
						// {"status":true,"devices":[...]}.
						answer(moduleContext, true, "devices", new JSONArray(BluetoothPrinterHelper.devicesToJson((List) msg.obj)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		try {
			// With Bluetooth off or missing this throws before any broadcast, and the catch
			// answers status false with the exception's message.
			helper.startDiscovery(staticContext, handler);
		} catch (Exception e) {
			answer(moduleContext, false, "msg", e.getMessage());
		}
	}

	public void jsmethod_selectDevice(UZModuleContext moduleContext) {
		// optString gives an empty string when address is absent, which printReceipt then treats
		// as no selection through TextUtils.isEmpty.
		helper.selectedAddress = moduleContext.optString("address");
		answer(moduleContext, true, null, null);
	}

	/**
	 * Draws the template and sends it over a serial port (SPP) socket to the selected printer.
	 */
	public void jsmethod_printReceipt(UZModuleContext moduleContext) {
		BluetoothSocket socket = null;
		try {
			// Checked first, so a missing selection fails before the template is built or any
			// socket is opened.
			if (TextUtils.isEmpty(helper.selectedAddress)) {
				throw new Exception("no printer selected");
			}
			// Defaults are 80 mm paper, 40 lines and no header; a template that fails to build
			// throws and is answered false below, as the bad-template test expects.
			byte[] data = BluetoothPrinterHelper.buildReceipt(moduleContext.optInt("paperSize", 80),
					moduleContext.optInt("maxLines", 40), moduleContext.optInt("headerHeight", 0),
					moduleContext.optString("template"));
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(helper.selectedAddress)
					.createRfcommSocketToServiceRecord(SPP_UUID);
			// connect blocks until the printer accepts or fails; on failure the catch answers
			// false, and finally still closes the socket.
			socket.connect();
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
			answer(moduleContext, true, null, null);
		} catch (Exception e) {
			answer(moduleContext, false, "msg", e.getMessage());
		} finally {
			// Runs after success and after failure; an error on close is only logged, so it never
			// replaces the answer already sent.
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds {"status":status} and adds key:value only when key is non-null, then hands it to
	 * success with deleteCallback true.
	 */
	private static void answer(UZModuleContext moduleContext, boolean status, String key, Object value) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", status);
			if (key != null) {
				ret.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret, true);
	}
}
