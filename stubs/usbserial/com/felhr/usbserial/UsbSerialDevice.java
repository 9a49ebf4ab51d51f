/*
 * Stand-in for the USB serial library com.felhr.usbserial, which no registry here serves: a serial
 * port over an opened USB device that hands the data the device reads to the read callback. The
 * card reader is the device; its line settings have nothing to configure here.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class UsbSerialDevice implements UsbSerialInterface {

	private boolean open;
	private UsbReadCallback callback;

	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
		return device == null ? null : new UsbSerialDevice();
	}

	public boolean open() {
		open = true;
		return true;
	}

	public void setBaudRate(int baudRate) {
	}

	public void setDataBits(int dataBits) {
	}

	public void setStopBits(int stopBits) {
	}

	public void setParity(int parity) {
	}

	public void setFlowControl(int flowControl) {
	}

	public int read(UsbReadCallback callback) {
		if (!open)
			return -1;
		this.callback = callback;
		return 0;
	}

	public void close() {
		open = false;
		callback = null;
	}
}
