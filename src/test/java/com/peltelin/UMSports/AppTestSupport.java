package com.peltelin.UMSports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.peltelin.UMSports.library.ConstantsNew;

import gymserver.GymServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Starts a fresh stand-in gym server for every test and points the app at it (gym.server); helpers
 * to follow the app from screen to screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected GymServer server;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = new GymServer(0);
        System.setProperty("gym.server", "http://127.0.0.1:" + server.port());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.onvirtualgym.tablet", 0);
        ConstantsNew.allOptions.clear();
        ConstantsNew.allOptionsIds.clear();
        ConstantsNew.LOGIN_FUNCIONARIO_AULAS = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The tablet as the start screen leaves it for the UMSports gym, behind a passed licence check. */
    protected void configured() {
        prefs.edit().putString("gymName", "UMSports").putInt("ModusOperandi", -1).putBoolean("use_printer", false)
                .putString("TipoRFID", "HEX").putString("preResStart", "-1440").putString("preResEnd", "-1440")
                .putString("resStart", "-1440").putString("resEnd", "1440").putString("MAC", "sim").commit();
        ConstantsNew.allOptionsIds.addAll(Arrays.asList("1", "2", "3", "4"));
        ConstantsNew.allOptions.addAll(Arrays.asList("Planos de Treino", "Aulas de Grupo", "Sessões de PT", "Avaliação Física"));
    }

    /** Runs the main looper until the condition holds; answers from the server arrive there. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Waits for the screen to open the next one, then creates it as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return start(screen, started[0]);
    }

    /** Waits for a dialog whose message contains the text. */
    protected static AlertDialog dialogSaying(String text) {
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void clickText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Attaches a USB card reader of that vendor and grants the permission the screen asks for, as
     * the system would through the screen's permission broadcast.
     */
    protected static UsbDevice attachCardReader(int vendorId) throws Exception {
        Constructor<UsbDevice> c = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class, int.class, int.class, int.class,
                String.class, String.class, String.class, UsbConfiguration[].class, IUsbSerialReader.class,
                boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
        c.setAccessible(true);
        UsbDevice reader = c.newInstance("/dev/bus/usb/001/002", vendorId, 1, 0, 0, 0, "RFID", "Leitor", "1.0",
                new UsbConfiguration[0], new IUsbSerialReader.Default(), false, false, false, false, false);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(reader, true);
        return reader;
    }

    protected static void grantUsbPermission(String action, UsbDevice reader) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)
                .putExtra(UsbManager.EXTRA_DEVICE, reader).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pairs a Bluetooth printer; what the app prints arrives on the returned stream. */
    protected static InputStream pairedPrinter() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
        return shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
    }

    /** Reads what reaches the printer until the text is there; returns all of it as the printer decodes it. */
    protected static String printed(InputStream sink, String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        waitUntil(() -> {
            try {
                while (sink.available() > 0)
                    bytes.write(sink.read());
            } catch (IOException e) {
                return true;
            }
            return new String(bytes.toByteArray(), Charset.forName("windows-1252")).contains(text);
        });
        return new String(bytes.toByteArray(), Charset.forName("windows-1252"));
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }
}
