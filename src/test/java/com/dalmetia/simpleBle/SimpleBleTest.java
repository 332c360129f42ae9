/*
 * Robolectric tests of SimpleBle's script calls: support check, on and off state, opening the
 * system Bluetooth settings, and a state listener fed by ACTION_STATE_CHANGED broadcasts. Answers
 * are read from ScriptCall lists, and stateChanged sends the broadcast and idles the main looper
 * so receivers run before the assertions.
 */
package com.dalmetia.simpleBle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ScriptCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleBleTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SimpleBle simpleBle = new SimpleBle(new UZWebView(app));

	@Test
	public void isSupportAnswersTrueWithAnAdapter() throws Exception {
		ScriptCall call = new ScriptCall("{}");
		simpleBle.jsmethod_isSupport(call);
		assertEquals("{\"isSupport\":true}", call.answers.get(0).toString());
	}

	@Test
	public void openAndCloseTurnBluetoothOnAndOff() throws Exception {
		ScriptCall call = new ScriptCall("{}");
		// One ScriptCall is reused for all three isOpen calls, so its list records false, true,
		// false in call order; open and close change the adapter at once.
		simpleBle.jsmethod_isOpen(call);
		simpleBle.jsmethod_open(new ScriptCall("{}"));
		simpleBle.jsmethod_isOpen(call);
		simpleBle.jsmethod_close(new ScriptCall("{}"));
		simpleBle.jsmethod_isOpen(call);
		assertEquals("[{\"isOpen\":false}, {\"isOpen\":true}, {\"isOpen\":false}]", call.answers.toString());
	}

	@Test
	public void openBleSettingStartsTheBluetoothSettings() throws Exception {
		simpleBle.jsmethod_openBleSetting(new ScriptCall("{}"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.getAction());
		// The activity is started from the application context, which Android only allows with
		// FLAG_ACTIVITY_NEW_TASK set.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void stateListenerAnswersNowAndOnEachSettledChange() throws Exception {
		ScriptCall listener = new ScriptCall("{}");
		// The listener answers at once with the current state (off), then once for ON and once for
		// OFF; TURNING_ON and a broadcast with no state extra add nothing.
		simpleBle.jsmethod_setStateListener(listener);
		stateChanged(BluetoothAdapter.STATE_TURNING_ON);
		stateChanged(BluetoothAdapter.STATE_ON);
		stateChanged(BluetoothAdapter.STATE_OFF);
		stateChanged(null);
		assertEquals("[{\"status\":false}, {\"status\":true}, {\"status\":false}]", listener.answers.toString());
	}

	@Test
	public void cleanedModuleNoLongerHearsStateChanges() throws Exception {
		ScriptCall listener = new ScriptCall("{}");
		simpleBle.jsmethod_setStateListener(listener);
		simpleBle.onClean();
		// After onClean the receiver is gone, so this broadcast adds nothing and only the first
		// answer remains.
		stateChanged(BluetoothAdapter.STATE_ON);
		assertEquals("[{\"status\":false}]", listener.answers.toString());
	}

	private void stateChanged(Integer state) {
		Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
		// A null state leaves EXTRA_STATE off the intent, which covers the missing-extra case.
		if (state != null) {
			intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
		}
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
