package com.bririvo.Modules.posPrinter.receipt;

/**
 * One device that the helper's discovery found.
 */
public class DeviceInfo {
	public String name;
	public String address;
	public boolean bonded;

	DeviceInfo(BluetoothPrinterHelper helper) {
	}
}
