/*
 * Robolectric tests that drive the kiosk screens through the helpers inherited from AppTestSupport
 * and then check the stored preferences, toasts, dialogs and started intents. Most tests call
 * configured() first, start a screen, and click or type into it. They then use waitUntil for
 * anything that finishes asynchronously, and idle the main looper for timers. The printer and
 * card-reader tests pair a printer or attach a USB reader before the screen needs it, so that
 * screen can find the device.
 */
package com.peltelin.UMSports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The settings screen, the licence panel, the side menu, card readers and idle time-outs. */
public class KioskTest extends AppTestSupport {

    @Test
    public void licenceRefusalShowsThePanelAndRepeatAsksAgain() {
        // Only the gym name is stored and configured() is not called, so the login screen has to
        // ask for a licence; the rest of the test expects that request to be refused.
        prefs.edit().putString("gymName", "UMSports").commit();
        VirtualGymLoginActivity login = start(VirtualGymLoginActivity.class);
        View repeat = login.findViewById(R.id.linearLayoutRepeatRequest);
        waitUntil(() -> repeat.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.linearLayoutInvalidPlanoTreino).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.linearLayoutValidPlanoTreino).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Uso inválido da app."));
        // The refusal dialog's message is compared with a fixed address string.
        assertEquals("02:00:00:00:00:00", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // Pressing repeat hides the panel at once, and the panel comes back when the second
        // request is also refused; at no point is a MAC key written to the preferences.
        clickText(login, "REPETIR PEDIDO");
        assertEquals(View.GONE, repeat.getVisibility());
        waitUntil(() -> repeat.getVisibility() == View.VISIBLE);
        assertFalse(prefs.contains("MAC"));
    }

    @Test
    public void sideMenuSwitchesModes() {
        configured();
        VirtualGymLoginClassActivity classes = start(VirtualGymLoginClassActivity.class);
        ListView menu = classes.findViewById(R.id.listViewMenu);
        // The class login is the mode at menu index 1, so that row starts out checked.
        assertTrue(menu.isItemChecked(1));
        // Index 1 expects null because clicking the screen's own mode starts nothing; indexes 0, 2
        // and 3 open the training-plan login, the PT login and the generic login.
        String[] screens = {VirtualGymLoginActivity.class.getName(), null, OnVirtualGymPTSessionLogin.class.getName(),
                OnVirtualGymGenericLoginActivity.class.getName()};
        Intent opened = null;
        for (int i = 0; i < 4; i++) {
            shadowOf(menu).performItemClick(i);
            opened = shadowOf(classes).getNextStartedActivity();
            assertEquals(screens[i], opened == null ? null : opened.getComponent().getClassName());
        }
        // After the loop, opened holds the intent from index 3, which passes mode id "4" to the
        // generic screen.
        assertEquals("4", opened.getStringExtra("currentModeId"));
        // Switching to another mode finishes the current screen instead of leaving it underneath.
        assertTrue(classes.isFinishing());
    }

    @Test
    public void settingsOpenWithTheCodeStoreChoicesAndTheLoginFollowsThem() {
        configured();
        VirtualGymLoginActivity login = start(VirtualGymLoginActivity.class);
        // This value in the username field makes the connect button open the settings screen
        // instead of logging in.
        type(login, R.id.editTextUsername, "1234598765");
        login.findViewById(R.id.bt_connect).performClick();
        OnVirtualGymUpdateApp settings = next(login, OnVirtualGymUpdateApp.class);

        // Each button opens a choice dialog, and item 1 is picked every time; the assertions below
        // give the value stored for each.
        int[] buttons = {R.id.botaoSelectLoginType, R.id.butaoSelecionarImpressora, R.id.botaoSelectLoginOutType, R.id.botaoSelectShowName1};
        for (int id : buttons) {
            settings.findViewById(id).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        }
        // For the side menu item 2 is picked, and it is stored as the integer 20 under
        // sideMenuSize.
        clickText(settings, "MENU LATERAL");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Idling runs any work still pending from the dialog clicks before the preferences are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Credências de entrada na aplicação", prefs.getString("tipoLogin", ""));
        assertEquals("58mm", prefs.getString("tipoImpresora", ""));
        assertEquals("Primeiro ecrã", prefs.getString("logOutMode", ""));
        assertEquals("Não", prefs.getString("showName", ""));
        assertEquals(20, prefs.getInt("sideMenuSize", 0));

        // A new login screen reads the stored login type: in credentials mode the password field
        // shows and the username hint changes.
        VirtualGymLoginActivity again = start(VirtualGymLoginActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.editTextPassword).getVisibility());
        assertEquals("Nome de utilizador", String.valueOf(((TextView) again.findViewById(R.id.editTextUsername)).getHint()));
    }

    @Test
    public void usbDialogListsTheReaderAndTheLicenceServerGivesNoVendorId() throws Exception {
        configured();
        // The stored vendor id matches the vendor id of the reader attached next.
        prefs.edit().putString("VendorIDRFID", "1027").commit();
        attachCardReader(1027);
        OnVirtualGymUpdateApp settings = start(OnVirtualGymUpdateApp.class);
        settings.findViewById(R.id.botaoObterVendorID).performClick();
        String text = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The dialog lists how many USB devices are attached and each vendor id.
        assertTrue(text, text.contains("NÚMERO DE DISPOSITIVOS: 1") && text.contains("VENDORID: 1027"));
        // Confirming sends a request that is shown by a progress dialog. Once that dialog closes,
        // the stored VendorIDRFID is still 1027 and no VendorID key has been written.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("1027", prefs.getString("VendorIDRFID", ""));
        assertFalse(prefs.contains("VendorID"));
    }

    @Test
    public void testTicketRetriesUntilThePrinterIsThere() throws Exception {
        configured();
        // use_printer turns on ticket printing for the test-ticket button.
        prefs.edit().putBoolean("use_printer", true).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        OnVirtualGymUpdateApp settings = start(OnVirtualGymUpdateApp.class);
        clickText(settings, "RETIRAR SENHA");
        // The wait ends only once the screen itself has switched the adapter off after the click.
        waitUntil(() -> !adapter.isEnabled());

        // The printer is paired only after the first attempt, so the ticket can come out only on a
        // later attempt within the 8 seconds idled below.
        InputStream printer = pairedPrinter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The text read from the printer stream must contain the room label and the class name.
        String ticket = printed(printer, "SALA TESTE");
        assertTrue(ticket, ticket.contains("CYCLING"));
        waitUntil(() -> "Retire o ticket.".equals(ShadowToast.getTextOfLatestToast()));
        // A printed ticket shows the toast and closes the settings screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void testTicketWithBluetoothOffEndsInAnErrorAndCanBeTriedAgain() {
        configured();
        prefs.edit().putBoolean("use_printer", true).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth stays off and no printer is paired, so the attempt has to end in the error
        // toast.
        shadowOf(adapter).setEnabled(false);
        OnVirtualGymUpdateApp settings = start(OnVirtualGymUpdateApp.class);
        clickText(settings, "RETIRAR SENHA");
        waitUntil(() -> "Erro ao imprimir a senha de teste.".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is closed after the error, so the button can be pressed again.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With Bluetooth on, a second press starts a new attempt, seen when the screen switches
        // the adapter off again.
        shadowOf(adapter).setEnabled(true);
        clickText(settings, "RETIRAR SENHA");
        waitUntil(() -> !adapter.isEnabled());
    }

    @Test
    public void cardReadersLogInOnTheOtherLoginScreensInHexAndDecimal() throws Exception {
        configured();
        // Member-number login on the PT screen, and a vendor id that matches the reader attached
        // below.
        prefs.edit().putString("VendorIDRFID", "1027").putString("tipoLogin3", "Número de Sócio").commit();
        UsbDevice reader = attachCardReader(1027);

        ActivityController<OnVirtualGymPTSessionLogin> ptScreen = Robolectric.buildActivity(OnVirtualGymPTSessionLogin.class).setup();
        OnVirtualGymPTSessionLogin pt = ptScreen.get();
        // Permission is granted with each screen's own action string so that the screen opens the
        // reader.
        grantUsbPermission(pt.ACTION_USB_PERMISSION, reader);
        pt.mCallbackPtSession.onReceivedData("0A1B2C3D4E\n".getBytes(StandardCharsets.UTF_8));
        next(pt, OnVirtualGymPtSession.class);
        // The screen goes through pause, stop and destroy; afterwards a read on its port returns
        // -1.
        ptScreen.pause().stop().destroy();
        assertEquals("the closed screen lets the reader go", -1, pt.serialPort.read(pt.mCallbackPtSession));

        // DECIMAL mode converts the hex card read to decimal before the lookup; the test then
        // expects member 1002 and a member name to be stored.
        prefs.edit().putString("TipoRFID", "DECIMAL").commit();
        VirtualGymLoginClassActivity classes = start(VirtualGymLoginClassActivity.class);
        grantUsbPermission(VirtualGymLoginClassActivity.ACTION_USB_PERMISSION, reader);
        classes.mCallbackGroupClasses.onReceivedData("00FF12AB34\n".getBytes(StandardCharsets.UTF_8));
        OnVirtualGymChooseClasses today = next(classes, OnVirtualGymChooseClasses.class);
        // Member number and name reach the preferences asynchronously, so the test polls for them.
        waitUntil(() -> "1002".equals(prefs.getString("numSocio", "")) && prefs.contains("nomeSocio"));

        // The generic screen is given mode id "4", the same extra the side menu sends from index
        // 3.
        OnVirtualGymGenericLoginActivity generic = start(OnVirtualGymGenericLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnVirtualGymGenericLoginActivity.class).putExtra("currentModeId", "4"));
        grantUsbPermission(generic.ACTION_USB_PERMISSION, reader);
        generic.mCallbackGeneric.onReceivedData("00FF12AB34\n".getBytes(StandardCharsets.UTF_8));
        next(generic, OnVirtualGymGenericActivity.class);
    }

    @Test
    public void decimalCardReadsWithAnythingButHexDigitsAreRefused() {
        // The trailing comma is not a hex digit, so each screen's hex2decimal throws
        // NumberFormatException instead of ignoring it.
        String read = "00FF12AB34,";
        assertThrows(NumberFormatException.class, () -> VirtualGymLoginActivity.hex2decimal(read));
        assertThrows(NumberFormatException.class, () -> VirtualGymLoginClassActivity.hex2decimal(read));
        assertThrows(NumberFormatException.class, () -> OnVirtualGymPTSessionLogin.hex2decimal(read));
        assertThrows(NumberFormatException.class, () -> OnVirtualGymGenericLoginActivity.hex2decimal(read));
    }

    @Test
    public void idleScreensCloseByThemselves() {
        configured();
        OnVirtualGymUpdateApp settings = start(OnVirtualGymUpdateApp.class);
        // Settings stay open after 39 idle seconds and are finishing after 41, so the time-out
        // falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertFalse(settings.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(settings.isFinishing());

        OnVirtualGymClassActivity pilates = start(OnVirtualGymClassActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnVirtualGymClassActivity.class).putExtra("NomeDaAula", "Pilates"));
        waitUntil(() -> ((ListView) pilates.findViewById(R.id.listViewAulas)).getAdapter() != null);
        // The screen is touched once its list has loaded; it then survives 14 idle seconds but is
        // finishing after 16.
        pilates.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(pilates.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(pilates.isFinishing());
    }
}
