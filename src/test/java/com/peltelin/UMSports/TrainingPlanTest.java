/*
 * Robolectric tests that drive the login screen through to the training plan screen. They cover
 * each way in: a member number, a username and password, and a card tag read from an attached USB
 * reader. They also check the messages for an empty field, an unknown number and a member without
 * a plan. Every successful path ends in planScreenAfter.
 */
package com.peltelin.UMSports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

public class TrainingPlanTest extends AppTestSupport {

    /**
     * Compares an item by its String.valueOf text, so the assertions check the exact multi-line
     * text each row renders.
     */
    private static String row(ListView list, int i) {
        return String.valueOf(list.getAdapter().getItem(i));
    }

    /**
     * A successful login must both open the plan screen and finish the login screen; a login that
     * opens the plan but stays open fails the isFinishing assertion.
     */
    private VirtualGymListExercisesActivity planScreenAfter(VirtualGymLoginActivity login) {
        VirtualGymListExercisesActivity plan = next(login, VirtualGymListExercisesActivity.class);
        assertTrue(login.isFinishing());
        return plan;
    }

    @Test
    public void memberNumberLoginShowsPlanAAndSwitchesToPlanB() {
        configured();
        VirtualGymLoginActivity login = start(VirtualGymLoginActivity.class);
        type(login, R.id.editTextUsername, "1001");
        login.findViewById(R.id.bt_connect).performClick();

        VirtualGymListExercisesActivity plan = planScreenAfter(login);
        ListView exercises = plan.findViewById(R.id.listViewExercicios);
        // The four rows have three formats: timed cardio as Tempo and Velocidade, weights as sets
        // x reps with Carga, Intervalo and Máquina, and stretches as Séries and Tempo.
        assertEquals(4, exercises.getAdapter().getCount());
        assertTrue(row(exercises, 0).startsWith("Passadeira\nTempo: 10 | Velocidade: 8"));
        assertEquals("Supino\n3 x 12 | Carga: 30 | Intervalo: 60 | Máquina: 5", row(exercises, 1));
        assertTrue(row(exercises, 2).endsWith("Tempo: 2"));
        assertEquals("Alongamento posterior\nSéries: 2 | Tempo: 30", row(exercises, 3));
        assertTrue(String.valueOf(((android.widget.TextView) plan.findViewById(R.id.textViewSocio)).getText()).contains("Ana Silva"));
        assertTrue(String.valueOf(((android.widget.TextView) plan.findViewById(R.id.textViewDadosPlano)).getText()).contains("Programa de Tonificação"));

        clickText(plan, "PLANO B");
        // The same ListView reference is checked again, so plan B must be shown in the existing
        // list, not in a new view.
        assertEquals(2, exercises.getAdapter().getCount());
        assertTrue(row(exercises, 0).startsWith("Remada"));

        shadowOf(exercises).performItemClick(0);
        android.widget.ImageButton image = plan.findViewById(R.id.imageButtonExercicio);
        // Polls because the exercise picture replaces the logo_gym drawable only after a load that
        // does not finish within the item click.
        waitUntil(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.logo_gym);
        assertTrue(String.valueOf(((android.widget.TextView) plan.findViewById(R.id.textViewDetalhe)).getText()).contains("Omoplatas juntas"));
    }

    @Test
    public void usernameAndPasswordLoginReachesThePlan() {
        configured();
        // This preference switches the login screen to username-and-password mode, so the value
        // must match the screen's option text exactly.
        prefs.edit().putString("tipoLogin", "Credências de entrada na aplicação").commit();
        VirtualGymLoginActivity login = start(VirtualGymLoginActivity.class);
        type(login, R.id.editTextUsername, "ana");
        type(login, R.id.editTextPassword, "ana2026");
        login.findViewById(R.id.bt_connect).performClick();
        planScreenAfter(login);
    }

    @Test
    public void cardReadThroughTheUsbReaderLogsIn() throws Exception {
        configured();
        // The stored vendor id must equal the id of the attached device, 1027 here, for the screen
        // to treat it as the card reader.
        prefs.edit().putString("VendorIDRFID", "1027").commit();
        UsbDevice reader = attachCardReader(1027);
        // Built through a controller rather than start so the test can later pause, stop and
        // destroy this same screen.
        ActivityController<VirtualGymLoginActivity> screen = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup();
        VirtualGymLoginActivity login = screen.get();
        grantUsbPermission(login.ACTION_USB_PERMISSION, reader);
        assertNotNull("the reader's serial port is open", login.serialPort);

        // The tag arrives in two reads with the newline only in the second, so the screen must
        // join the chunks before it looks the card up.
        login.mCallback.onReceivedData("0A1B2C".getBytes(StandardCharsets.UTF_8));
        login.mCallback.onReceivedData("3D4E\n".getBytes(StandardCharsets.UTF_8));
        planScreenAfter(login);
        screen.pause().stop().destroy();
        // Reading -1 after destroy shows the screen closed the serial port.
        assertEquals("the closed screen lets the reader go", -1, login.serialPort.read(login.mCallback));
    }

    @Test
    public void wrongNumberNoPlanAndEmptyFieldGiveTheirMessages() {
        configured();
        VirtualGymLoginActivity login = start(VirtualGymLoginActivity.class);
        // An empty field gives a toast, not a dialog.
        login.findViewById(R.id.bt_connect).performClick();
        assertEquals("Introduz o teu número de sócio.", ShadowToast.getTextOfLatestToast());

        type(login, R.id.editTextUsername, "9999");
        login.findViewById(R.id.bt_connect).performClick();
        // Dismissing the dialog leaves the screen ready for the next attempt on the same field.
        dialogSaying("A tua identificação está incorreta.").dismiss();

        type(login, R.id.editTextUsername, "1002");
        login.findViewById(R.id.bt_connect).performClick();
        dialogSaying("não tens plano de treino disponível").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> login.findViewById(R.id.editTextUsername) != null);

        // the next member's card login goes to the plan without the earlier message
        login.mCallback.onReceivedData("0A1B2C3D4E\n".getBytes(StandardCharsets.UTF_8));
        planScreenAfter(login);
        // The earlier no-plan dialog must not still be showing over the new plan.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
