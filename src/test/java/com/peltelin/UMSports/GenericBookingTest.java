/*
 * Drives the generic booking screens against the gym server that AppTestSupport starts. A member
 * number is typed on the login opened for a mode id, and each test follows what the app shows,
 * what it books on the server and what it prints to a paired Bluetooth printer. Mode 4 leads to an
 * options screen with an employee to choose, while mode 5 books and prints straight from the
 * login.
 */
package com.peltelin.UMSports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;

public class GenericBookingTest extends AppTestSupport {

    /**
     * Opens the generic login for a mode id through the currentModeId extra, the same extra the
     * side menu passes, then submits the member number; callers wait for whatever the login does
     * next.
     */
    private OnVirtualGymGenericLoginActivity login(String type, String numSocio) {
        OnVirtualGymGenericLoginActivity login = start(OnVirtualGymGenericLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnVirtualGymGenericLoginActivity.class).putExtra("currentModeId", type));
        type(login, R.id.editTextNumSocio, numSocio);
        login.findViewById(R.id.bt_connect).performClick();
        return login;
    }

    @Test
    public void memberChoosesAnOptionAndBooksIt() throws Exception {
        configured();
        OnVirtualGymGenericLoginActivity login = login("4", "1001");
        assertEquals("Avaliação Física", ((TextView) login.findViewById(R.id.textPageTitle)).getText().toString());
        OnVirtualGymGenericActivity options = next(login, OnVirtualGymGenericActivity.class);
        GridLayout tiles = options.findViewById(R.id.mainGridLayout);
        assertEquals(2, tiles.getChildCount());
        assertEquals("Marta", ((TextView) options.findViewById(R.id.textViewNomeProf)).getText().toString());

        tiles.getChildAt(1).performClick();
        dialogSaying("Reserva efetuada com sucesso.");
        assertTrue(server.hasGenericBooking("1001", "4", "2"));

        // the ticket names the employee chosen in the dialog
        prefs.edit().putBoolean("use_printer", true).commit();
        // Pairs the printer before the booking so the app finds a bonded device when it opens its
        // socket; the bytes it writes are read back from this stream.
        InputStream printer = pairedPrinter();
        OnVirtualGymGenericActivity again = next(login("4", "1001"), OnVirtualGymGenericActivity.class);
        again.findViewById(R.id.imageButtonChangeEmp).performClick();
        // Picks the second employee in the change dialog, so the ticket must name that one instead
        // of the employee the screen showed at first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((GridLayout) again.findViewById(R.id.mainGridLayout)).getChildAt(0).performClick();
        String ticket = printed(printer, "Socio N.: 1001");
        assertTrue(ticket, ticket.contains("(Prof: Sara PT)"));

        // The first login screen is still open, and its registration button still leads to the
        // registration screen.
        login.findViewById(R.id.bt_regist).performClick();
        next(login, OnVirtualGymRegistActivity.class);
    }

    @Test
    public void oneOptionTypeBooksAtOnceWithATicketAndRefusesASecondBooking() throws Exception {
        configured();
        prefs.edit().putBoolean("use_printer", true).commit();
        InputStream printer = pairedPrinter();
        login("5", "1002");
        String ticket = printed(printer, "Socio N.: 1002");
        // With a single option there is no employee choice, so the ticket has no Prof line.
        assertFalse(ticket.contains("Prof"));
        assertTrue(server.hasGenericBooking("1002", "5", "3"));

        // The same member and mode again on the same day gets a refusal dialog instead of a second
        // booking.
        login("5", "1002");
        dialogSaying("Já tem uma reserva desta opção para hoje.");
    }
}
