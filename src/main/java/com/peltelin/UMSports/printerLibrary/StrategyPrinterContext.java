package com.peltelin.UMSports.printerLibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.UUID;

/**
 * ESC/POS over an RFCOMM (SPP) socket to the first paired Bluetooth printer.
 */
public class StrategyPrinterContext {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** ESC t 16: code page WPC1252, in which the text is written */
	private static final byte[] CODE_PAGE = {0x1B, 0x74, 16};

	private BluetoothSocket socket;
	private OutputStream out;

	/**
	 * True when connected to the paired printer; false with no adapter, no paired device or a
	 * failed connection.
	 */
	public boolean openSocket() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return false;
		Iterator<BluetoothDevice> paired = adapter.getBondedDevices().iterator();
		if (!paired.hasNext())
			return false;
		try {
			socket = paired.next().createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			out = socket.getOutputStream();
			out.write(new byte[]{0x1B, 0x40});
			out.write(CODE_PAGE);
			return true;
		} catch (IOException e) {
			closeSocket();
			return false;
		}
	}

	/**
	 * Align "left" or "center" (anything else prints left); style "large", "largenotbold", "bold",
	 * "small" or "" for plain text.
	 */
	public void printString(String text, String align, String style) throws IOException {
		int size = 0, bold = 0, font = 0;
		if (style.equals("large")) {
			size = 0x11;
			bold = 1;
		} else if (style.equals("largenotbold")) {
			size = 0x11;
		} else if (style.equals("bold")) {
			bold = 1;
		} else if (style.equals("small")) {
			font = 1;
		}
		out.write(new byte[]{0x1B, 0x61, (byte) (align.equals("center") ? 1 : 0)});
		out.write(new byte[]{0x1D, 0x21, (byte) size});
		out.write(new byte[]{0x1B, 0x45, (byte) bold});
		out.write(new byte[]{0x1B, 0x4D, (byte) font});
		out.write(text.getBytes("windows-1252"));
	}

	/** Feeds past the cutter and cuts the paper. */
	public void cut() throws IOException {
		out.write(new byte[]{0x1D, 0x56, 0x42, 0x00});
		out.flush();
	}

	public void closeSocket() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
		out = null;
	}
}
