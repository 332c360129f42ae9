/*
 * Runs both modules end to end in one Robolectric test, in the order an app script would call
 * them. SimpleBle checks support and state and sets a state listener, then the printer search is
 * answered by simulated broadcasts, the bonded device is selected, and a template file read from
 * disk is printed. Finally it opens the settings and turns Bluetooth off. UZModuleContext.success
 * prints each answer, the first 16 bytes the printer received are shown in hex, and nothing is
 * asserted.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.bririvo.Modules.posPrinter.PosPrinterModule;
import com.dalmetia.simpleBle.SimpleBle;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app engine: creates both modules, calls their jsmethods as the app's script would, sends
 * the broadcasts Android would, and prints every answer and what the printer received.
 * Run: mvn -q test -Dtest=HostExample -Dtemplate=example/receipt.xml
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		UZWebView webView = new UZWebView(app);
		// Both modules share one web view and so one context; PosPrinterModule's constructor also
		// sets its static context from it.
		SimpleBle simpleBle = new SimpleBle(webView);
		PosPrinterModule posPrinter = new PosPrinterModule(webView);

		simpleBle.jsmethod_isSupport(call("isSupport", "{}"));
		simpleBle.jsmethod_isOpen(call("isOpen", "{}"));
		simpleBle.jsmethod_setStateListener(call("setStateListener", "{}"));
		simpleBle.jsmethod_open(call("open", "{}"));
		// open turns the adapter on; the STATE_ON broadcast is sent by hand so the listener set
		// above answers.
		stateChanged(BluetoothAdapter.STATE_ON);
		simpleBle.jsmethod_isOpen(call("isOpen", "{}"));

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is on by now, so discovery starts, and its answer comes only with the finished
		// broadcast below.
		posPrinter.jsmethod_searchDevices(call("searchDevices", "{}"));
		BluetoothDevice printer = found(adapter, "00:11:22:33:44:55", "Shop printer", BluetoothDevice.BOND_BONDED);
		found(adapter, "66:77:88:99:AA:BB", "Kitchen printer", BluetoothDevice.BOND_NONE);
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		posPrinter.jsmethod_selectDevice(call("selectDevice", "{\"address\":\"00:11:22:33:44:55\"}"));
		// Uses the module's address and UUID; its output is piped so the bytes the module writes
		// can be read back here.
		BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Large buffer because the module writes and this thread reads on the same thread, so a
		// full pipe would block.
		PipedInputStream sink = new PipedInputStream(1 << 20);
		shadowOf(socket).setOutputStream(new PipedOutputStream(sink));
		String template = new String(Files.readAllBytes(Paths.get(System.getProperty("template", "example/receipt.xml"))), StandardCharsets.UTF_8);
		// headerHeight is left out, so printReceipt uses its default of 0.
		JSONObject params = new JSONObject().put("template", template).put("paperSize", 80).put("maxLines", 40);
		posPrinter.jsmethod_printReceipt(new UZModuleContext("printReceipt", params));
		byte[] received = new byte[sink.available()];
		sink.read(received);
		StringBuilder hex = new StringBuilder();
		// Shows at most 16 bytes, and fewer when the printer received less.
		for (int i = 0; i < Math.min(16, received.length); i++) {
			hex.append(String.format("%02x ", received[i]));
		}
		System.out.println("printer received " + received.length + " bytes: " + hex + "...");

		simpleBle.jsmethod_openBleSetting(call("openBleSetting", "{}"));
		System.out.println("started: " + shadowOf(app).getNextStartedActivity().getAction());
		simpleBle.jsmethod_close(call("close", "{}"));
		// Sent by hand after close so the listener answers with the off state.
		stateChanged(BluetoothAdapter.STATE_OFF);
	}

	private static UZModuleContext call(String method, String params) throws Exception {
		return new UZModuleContext(method, new JSONObject(params));
	}

	private BluetoothDevice found(BluetoothAdapter adapter, String address, String name, int bondState) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		return device;
	}

	private void stateChanged(int state) {
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling runs the queued receivers and the Handler messages they post before the caller
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
