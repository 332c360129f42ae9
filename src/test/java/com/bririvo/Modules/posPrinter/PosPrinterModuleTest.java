/*
 * Robolectric tests that drive PosPrinterModule through ScriptCall and read back its answers.
 * Discovery is simulated by broadcasting found and finished intents and idling the main looper so
 * the module's Handler runs. Printing is checked by piping the Bluetooth socket's output into a
 * buffer and searching the ESC/POS bytes. JUnit makes a new instance for each test, so each test
 * gets a fresh module and helper.
 */
package com.bririvo.Modules.posPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ScriptCall;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosPrinterModuleTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final PosPrinterModule module = new PosPrinterModule(new UZWebView(app));

	@Test
	public void searchDevicesAnswersEachFoundDevice() throws Exception {
		// Discovery needs the adapter enabled; without it the helper throws, as the Bluetooth-off
		// test shows.
		adapter.enable();
		ScriptCall call = new ScriptCall("{}");
		module.jsmethod_searchDevices(call);
		// Devices appear in broadcast order, with BOND_BONDED giving isBonded true and BOND_NONE
		// false.
		found("00:11:22:33:44:55", "Shop", BluetoothDevice.BOND_BONDED);
		found("66:77:88:99:AA:BB", "Kitchen", BluetoothDevice.BOND_NONE);
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Exactly one answer arrives, only after the finished broadcast, and it carries both
		// devices.
		assertEquals("[{\"status\":true,\"devices\":[{\"name\":\"Shop\",\"address\":\"00:11:22:33:44:55\",\"isBonded\":true},"
				+ "{\"name\":\"Kitchen\",\"address\":\"66:77:88:99:AA:BB\",\"isBonded\":false}]}]", call.answers.toString());
	}

	@Test
	public void searchDevicesDuringARunningScanSkipsTheCancelledScansFinish() throws Exception {
		adapter.enable();
		// A scan is already running when searchDevices is called: the first finished broadcast
		// belongs to that scan and must not answer; only the finish that follows the new start
		// does.
		adapter.startDiscovery();
		ScriptCall call = new ScriptCall("{}");
		module.jsmethod_searchDevices(call);
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		found("00:11:22:33:44:55", "Shop", BluetoothDevice.BOND_BONDED);
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals("[{\"status\":true,\"devices\":[{\"name\":\"Shop\",\"address\":\"00:11:22:33:44:55\",\"isBonded\":true}]}]",
				call.answers.toString());
	}

	@Test
	public void searchDevicesWithBluetoothOffAnswersWhy() throws Exception {
		// Bluetooth is never enabled here, so the helper refuses and the answer is status false
		// with its message.
		ScriptCall call = new ScriptCall("{}");
		module.jsmethod_searchDevices(call);
		JSONObject answer = call.answers.get(0);
		assertEquals(false, answer.get("status"));
		// Compared against the helper's exact message text.
		assertEquals("该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能", answer.get("msg"));
	}

	@Test
	public void printReceiptSendsEscPosToTheSelectedPrinter() throws Exception {
		String address = "00:11:22:33:44:55";
		// Built with the same address and UUID the module uses; the test relies on the module's
		// writes reaching the pipe set below.
		BluetoothSocket socket = adapter.getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// A 1 MiB pipe buffer lets the whole receipt fit without blocking, since the writer and
		// the reader run on one thread.
		PipedInputStream sink = new PipedInputStream(1 << 20);
		shadowOf(socket).setOutputStream(new PipedOutputStream(sink));
		module.jsmethod_selectDevice(new ScriptCall("{\"address\":\"" + address + "\"}"));
		ScriptCall call = new ScriptCall("{\"template\":\"<receipt><text>Hello</text></receipt>\"}");
		module.jsmethod_printReceipt(call);
		assertEquals("{\"status\":true}", call.answers.get(0).toString());
		byte[] received = new byte[sink.available()];
		sink.read(received);
		String bytes = new String(received, "ISO-8859-1");
		// ISO-8859-1 maps each byte to one char, so these checks match bytes exactly: ESC @ opens
		// each copy and GS v 0 opens a raster.
		assertTrue(bytes.startsWith("\u001b@"));
		assertTrue(bytes.contains("\u001dv0"));
	}

	@Test
	public void printReceiptAnswersFalseWithoutPrinterOrTemplate() throws Exception {
		// Called before any selectDevice, so no address is set yet and the answer is the
		// no-printer message.
		ScriptCall noPrinter = new ScriptCall("{\"template\":\"<receipt/>\"}");
		module.jsmethod_printReceipt(noPrinter);
		module.jsmethod_selectDevice(new ScriptCall("{\"address\":\"00:11:22:33:44:55\"}"));
		// The text element is not closed before </receipt>, so building fails even with a printer
		// selected, and the answer is status false.
		ScriptCall badTemplate = new ScriptCall("{\"template\":\"<receipt><text>Hi</receipt>\"}");
		module.jsmethod_printReceipt(badTemplate);
		assertEquals("{\"status\":false,\"msg\":\"no printer selected\"}", noPrinter.answers.get(0).toString());
		assertEquals(false, badTemplate.answers.get(0).get("status"));
	}

	private void found(String address, String name, int bondState) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	private void broadcast(Intent intent) {
		// sendBroadcast only queues delivery; idling the main looper runs the receivers and any
		// Handler messages they post before the next step.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
