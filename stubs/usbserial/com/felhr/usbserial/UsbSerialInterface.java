/*
 * Stand-in for the USB serial library com.felhr.usbserial, which no registry here serves: only the
 * members the login screens call. The card reader itself is the device; tests play it by handing
 * bytes to the screen's read callback.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {

	int DATA_BITS_8 = 8;
	int STOP_BITS_1 = 1;
	int PARITY_NONE = 0;
	int FLOW_CONTROL_OFF = 0;

	interface UsbReadCallback {
		void onReceivedData(byte[] data);
	}
}
