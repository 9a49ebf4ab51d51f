/*
 * Tests the PT-session flow: a member-number login leads to a grid of session tiles for the
 * member's trainer. A booking changes what the fake server records. loginWithNumber handles the
 * shared setup and tile finds a duration tile by its text. The tests cover a paid pack, a member
 * booking by duration who changes trainer and gets a ticket, a used-up pack and an unknown number.
 */
package com.peltelin.UMSports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;

public class PtSessionTest extends AppTestSupport {

    /**
     * Configures the kiosk for member-number login, types the number and presses connect; it
     * returns the login screen so callers can follow with next() or check dialogs.
     */
    private OnVirtualGymPTSessionLogin loginWithNumber(String numSocio) {
        configured();
        prefs.edit().putString("tipoLogin3", "Número de Sócio").commit();
        OnVirtualGymPTSessionLogin login = start(OnVirtualGymPTSessionLogin.class);
        type(login, R.id.editTextNumSocio, numSocio);
        login.findViewById(R.id.bt_connect).performClick();
        return login;
    }

    /**
     * Returns the first grid child whose text view matches exactly; if none matches, it throws
     * AssertionError so the test fails with the missing label.
     */
    private static View tile(OnVirtualGymPtSession screen, String text) {
        GridLayout tiles = screen.findViewById(R.id.mainGridLayout);
        for (int i = 0; i < tiles.getChildCount(); i++)
            if (((TextView) tiles.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(text))
                return tiles.getChildAt(i);
        throw new AssertionError("no tile " + text);
    }

    @Test
    public void memberWithAPaidPackBooksASessionAndThePackHasOneFewer() throws Exception {
        OnVirtualGymPTSessionLogin login = loginWithNumber("1001");
        OnVirtualGymPtSession session = next(login, OnVirtualGymPtSession.class);
        // Member 1001's pack gives two tiles.
        assertEquals(2, ((GridLayout) session.findViewById(R.id.mainGridLayout)).getChildCount());
        assertEquals("Rui PT", ((TextView) session.findViewById(R.id.textViewNomeProf)).getText().toString());

        tile(session, "60 min").performClick();
        // Accepting the booking confirmation leaves the server with 2 sessions in pack 501, and
        // the app goes back to the PT login.
        dialogSaying("Sessão de PT de 60 min reservada com Rui PT.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, server.ptSessionsLeft("1001", "501"));
        next(session, OnVirtualGymPTSessionLogin.class);
    }

    @Test
    public void memberOnDurationsPicksAnotherTrainerAndGetsATicket() throws Exception {
        OnVirtualGymPTSessionLogin login = loginWithNumber("1002");
        prefs.edit().putBoolean("use_printer", true).commit();
        // The printer is paired before the session screen opens so the ticket has somewhere to go.
        InputStream printer = pairedPrinter();
        OnVirtualGymPtSession session = next(login, OnVirtualGymPtSession.class);
        assertEquals(3, ((GridLayout) session.findViewById(R.id.mainGridLayout)).getChildCount());

        // For this member the change-trainer button shows, and item 1 in its dialog selects Tiago
        // PT.
        View change = session.findViewById(R.id.imageButtonChangeEmp);
        assertEquals(View.VISIBLE, change.getVisibility());
        change.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Tiago PT", ((TextView) session.findViewById(R.id.textViewNomeProf)).getText().toString());

        tile(session, "45 min").performClick();
        // The printer output is read up to the member line and must name the session, the trainer
        // and the duration.
        String ticket = printed(printer, "Socio N.: 1002");
        assertTrue(ticket, ticket.contains("Sessão de PT") && ticket.contains("Tiago PT") && ticket.contains("45 min"));
        // The server's first recorded booking carries employee number 13 for the trainer chosen
        // above.
        assertEquals("13", server.ptBookings.get(0).getString("numFuncionario"));
    }

    @Test
    public void usedUpPackAndWrongLoginGiveTheirMessages() {
        // Member 1006 has used up every session in the pack.
        loginWithNumber("1006");
        dialogSaying("Você já esgotou todas as sessões de PT disponíveis");

        OnVirtualGymPTSessionLogin wrong = loginWithNumber("9999");
        dialogSaying("Por favor, tente novamente.");
        // A failed login keeps the screen open for another try.
        assertTrue(!wrong.isFinishing());
    }
}
