/*
 * Stand-in for the USB serial library com.felhr.usbserial, which no registry here serves: a serial
 * port over an opened USB device that keeps its settings and hands the read callback to the
 * device's data.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class UsbSerialDevice implements UsbSerialInterface {

	private final UsbDevice device;
	private boolean open;
	private int baudRate, dataBits, stopBits, parity, flowControl;
	private UsbReadCallback callback;

	private UsbSerialDevice(UsbDevice device) {
		this.device = device;
	}

	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
		return device == null ? null : new UsbSerialDevice(device);
	}

	public boolean open() {
		open = true;
		return true;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public void setFlowControl(int flowControl) {
		this.flowControl = flowControl;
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
