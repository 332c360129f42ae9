/*
 * Handles the scan broadcasts for one BluetoothPrinterHelper: each found device is appended to the
 * helper's list. The finish broadcast of the helper's own scan sends that list once to the
 * helper's handler as message 4, clears the handler and unregisters this receiver.
 */
package com.bririvo.Modules.posPrinter.receipt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

final class DiscoveryReceiver extends BroadcastReceiver {
	private BluetoothPrinterHelper owner;
	
	DiscoveryReceiver(BluetoothPrinterHelper helper)
	{
		this.owner = helper;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			// Any finish broadcast from here on is this discovery's own
			owner.awaitingStart = false;
		} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			DeviceInfo deviceInfo = new DeviceInfo(owner);
			deviceInfo.name=device.getName();
			deviceInfo.address=device.getAddress();
			// Only BOND_BONDED counts as bonded; a device that is still bonding is reported as not
			// bonded.
			deviceInfo.bonded=device.getBondState()==BluetoothDevice.BOND_BONDED;
			this.owner.devices.add(deviceInfo);
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && !owner.awaitingStart) {
			if (owner.handler != null)
			{
				Message message = Message.obtain();
				message.obj = owner.devices;
				message.what = 4;
				owner.handler.sendMessage(message);
				this.owner.handler = null;
			}
			// Unregistering also happens when no handler is set, so each registration made by
			// startDiscovery is undone by exactly one finish.
			context.unregisterReceiver(this.owner.discoveryReceiver);
		}
	}
}
