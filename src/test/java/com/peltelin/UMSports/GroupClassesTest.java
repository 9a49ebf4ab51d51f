/*
 * Walks the group-class flow end to end against the gym server from AppTestSupport: logging in on
 * the class login, choosing one of today's class cards, then booking or printing from the class's
 * list of sessions. The helpers chain these steps, and each one waits on the main looper because
 * server answers arrive there. The tests check both what the screens show and what the server
 * recorded. Booking windows come from the minute offsets that configured() stores in preferences,
 * which some tests rewrite before they open a screen.
 */
package com.peltelin.UMSports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltelin.UMSports.library.ConstantsNew;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GroupClassesTest extends AppTestSupport {

    /** Logs in on the class login with a member number (or the staff code) and waits for it to open today's classes. */
    private VirtualGymLoginClassActivity classLogin(String numSocio, String staffCode) {
        VirtualGymLoginClassActivity login = start(VirtualGymLoginClassActivity.class);
        type(login, R.id.editTextNumSocio, numSocio);
        type(login, R.id.editTextPassword, staffCode);
        login.findViewById(R.id.bt_connectClass).performClick();
        // Peeks at the started intent without taking it, so it stays queued for next() or for a
        // controller the caller builds itself.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    private OnVirtualGymChooseClasses todaysClasses(String numSocio, String staffCode) {
        return next(classLogin(numSocio, staffCode), OnVirtualGymChooseClasses.class);
    }

    private OnVirtualGymClassActivity openClass(OnVirtualGymChooseClasses classes, String name) {
        GridLayout grid = classes.findViewById(R.id.mainGridLayout);
        // The grid fills only after the server answers, so at least two cards must be drawn before
        // the search.
        waitUntil(() -> grid.getChildCount() >= 2);
        // Clicks every card with that name; next() then takes the first screen that was started.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(name))
                grid.getChildAt(i).performClick();
        OnVirtualGymClassActivity screen = next(classes, OnVirtualGymClassActivity.class);
        ListView sessions = screen.findViewById(R.id.listViewAulas);
        // The session list gets its adapter only after its own server answer, so no row can be
        // built before this.
        waitUntil(() -> sessions.getAdapter() != null);
        return screen;
    }

    private static View session(OnVirtualGymClassActivity screen, int i) {
        ListView sessions = screen.findViewById(R.id.listViewAulas);
        // Builds a row from the adapter with no view to reuse, so each call returns a fresh row
        // rather than one already on screen.
        return sessions.getAdapter().getView(i, null, sessions);
    }

    private static void ok(String message) {
        // Presses OK on the dialog, then runs the main looper once so whatever the button starts
        // has happened before the next step.
        dialogSaying(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void memberSeesTodaysCardsBooksASessionAndCanNotBookItTwice() {
        configured();
        // An empty staff code makes this a plain member login.
        OnVirtualGymChooseClasses classes = todaysClasses("1001", "");
        GridLayout grid = classes.findViewById(R.id.mainGridLayout);
        waitUntil(() -> grid.getChildCount() >= 2);
        assertEquals("Pilates", ((TextView) grid.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertTrue(((TextView) grid.getChildAt(0).findViewById(R.id.textNextGroupClasse)).getText().toString().startsWith("PRÓXIMA AULA: "));

        OnVirtualGymClassActivity pilates = openClass(classes, "Pilates");
        assertEquals(2, ((ListView) pilates.findViewById(R.id.listViewAulas)).getAdapter().getCount());
        assertEquals("Ana Silva - 1001", ((TextView) pilates.findViewById(R.id.textViewSocio)).getText().toString());
        session(pilates, 0).findViewById(R.id.botaoMarcacao).performClick();
        // A successful booking closes the class screen, and the server then holds exactly one
        // booking for that session's id.
        ok("Reserva efectuada com sucesso.");
        assertTrue(pilates.isFinishing());
        assertEquals(1, server.classBookingCount("101"));

        // A fresh login and screen for the same member: the server still has the first booking, so
        // this try is refused and the count stays at one.
        OnVirtualGymClassActivity again = openClass(todaysClasses("1001", ""), "Pilates");
        session(again, 0).findViewById(R.id.botaoMarcacao).performClick();
        dialogSaying("Já fez uma reserva com este número de sócio.");
        assertEquals(1, server.classBookingCount("101"));
    }

    @Test
    public void leavingTodaysClassesStopsTheCardsImageRefresh() throws Exception {
        configured();
        VirtualGymLoginClassActivity login = classLogin("1001", "");
        ActivityController<OnVirtualGymChooseClasses> screen =
                Robolectric.buildActivity(OnVirtualGymChooseClasses.class, shadowOf(login).getNextStartedActivity()).setup();
        GridLayout grid = screen.get().findViewById(R.id.mainGridLayout);
        waitUntil(() -> grid.getChildCount() >= 2);
        ImageView image = grid.getChildAt(0).findViewById(R.id.image);

        // Tearing the screen down must stop its repeating image refresh; the image is cleared
        // afterwards, and after a 1.5 second wait and another looper run nothing may have set a
        // drawable again.
        screen.pause().stop().destroy();
        // Runs whatever the teardown posted before the image is cleared, so only a refresh that is
        // still running could set it again.
        shadowOf(Looper.getMainLooper()).idle();
        image.setImageDrawable(null);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(image.getDrawable());
    }

    @Test
    public void rowsShowTheirOwnBookingWindowWhenReusedOrBetweenWindows() {
        configured();
        Calendar now = Calendar.getInstance();
        // 08:00's window ended a minute ago; 18:30's is still open
        String offsetFrom0800ToAMinuteAgo = String.valueOf(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - 481);
        prefs.edit().putString("resEnd", offsetFrom0800ToAMinuteAgo).commit();
        OnVirtualGymClassActivity pilates = openClass(todaysClasses("1001", ""), "Pilates");
        ListView sessions = pilates.findViewById(R.id.listViewAulas);
        View closed = session(pilates, 0);
        assertEquals(View.GONE, closed.findViewById(R.id.itemMarcacao).getVisibility());
        // Row 0 is handed back as the view to reuse for row 1, so row 1 must set its own
        // visibility instead of keeping the closed row's hidden state.
        View reused = sessions.getAdapter().getView(1, closed, sessions);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.itemMarcacao).getVisibility());

        // 18:30's window now opens later today: no state of its own, and none of the closed row's
        prefs.edit().putString("resStart", offsetFrom0800ToAMinuteAgo).commit();
        // Row 0 is rebuilt just before row 1, and row 1, whose window has not opened yet, must
        // still show its booking item.
        session(pilates, 0);
        assertEquals(View.VISIBLE, session(pilates, 1).findViewById(R.id.itemMarcacao).getVisibility());
    }

    @Test
    public void fullClassAndAWindowNotYetOpenAreRefused() {
        configured();
        OnVirtualGymClassActivity spinning = openClass(todaysClasses("1001", ""), "Spinning");
        session(spinning, 0).findViewById(R.id.botaoMarcacao).performClick();
        // After this one booking the Spinning session is full for the next member.
        ok("Reserva efectuada com sucesso.");

        // A different member on the same session gets the full-class dialog, matched by its title,
        // and the server stores no second booking.
        OnVirtualGymClassActivity full = openClass(todaysClasses("1002", ""), "Spinning");
        session(full, 0).findViewById(R.id.botaoMarcacao).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Lotação Esgotada".equals(String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(1, server.classBookingCount("201"));

        // Setting all four window offsets to 1000 and 1100 minutes puts Pilates outside its
        // booking window; the refusal quotes the 1000 back, and no booking reaches the server.
        prefs.edit().putString("preResStart", "1000").putString("resStart", "1000").putString("preResEnd", "1100").putString("resEnd", "1100").commit();
        OnVirtualGymClassActivity early = openClass(todaysClasses("1002", ""), "Pilates");
        session(early, 0).findViewById(R.id.botaoMarcacao).performClick();
        dialogSaying("para esta aula só abrem 1000 minutos antes");
        assertEquals(0, server.classBookingCount("101"));
    }

    @Test
    public void guestBookingPrintsItsTicket() throws Exception {
        configured();
        prefs.edit().putBoolean("use_printer", true).commit();
        InputStream printer = pairedPrinter();
        OnVirtualGymClassActivity pilates = openClass(todaysClasses("1001", ""), "Pilates");
        // The guest button on the 18:30 session row makes the booking; the ticket must carry the
        // class, the guest label and the time.
        session(pilates, 1).findViewById(R.id.botaoMarcacaoConvidado).performClick();
        // Reads printer bytes until the booking number appears, so the checks below see everything
        // printed up to that point.
        String ticket = printed(printer, "N.Reserva - 1");
        assertTrue(ticket, ticket.contains("Pilates") && ticket.contains("SOCIO CONVIDADO") && ticket.contains("18:30"));
        assertEquals(1, server.classBookingCount("102"));
    }

    @Test
    public void ticketWithBluetoothOffEndsInAPrintErrorAfterTheBooking() {
        configured();
        prefs.edit().putBoolean("use_printer", true).commit();
        // With Bluetooth off the booking still goes through and only the ticket fails, so the
        // server count is one and the dialog reports the print error.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        OnVirtualGymClassActivity pilates = openClass(todaysClasses("1001", ""), "Pilates");
        session(pilates, 0).findViewById(R.id.botaoMarcacao).performClick();
        dialogSaying("Reserva efectuada, mas ocorreu um erro na impressão do ticket.");
        assertEquals(1, server.classBookingCount("101"));
    }

    @Test
    public void staffCodePrintsTheBookingList() throws Exception {
        configured();
        OnVirtualGymClassActivity booking = openClass(todaysClasses("1001", ""), "Pilates");
        session(booking, 0).findViewById(R.id.botaoMarcacao).performClick();
        ok("Reserva efectuada com sucesso.");

        // Gives the staff code a value, as a passed licence check does, so the code typed below
        // can match it.
        ConstantsNew.LOGIN_FUNCIONARIO_AULAS = "4321";
        prefs.edit().putBoolean("use_printer", true).commit();
        InputStream printer = pairedPrinter();
        VirtualGymLoginClassActivity staff = classLogin("", "4321");
        // A staff login stores a fixed member number in preferences instead of a typed one.
        assertEquals("1000000", prefs.getString("numSocio", ""));
        // classLogin only peeks, so next() takes the started screen here.
        OnVirtualGymClassActivity print = openClass(next(staff, OnVirtualGymChooseClasses.class), "Pilates");
        View row = session(print, 0);
        // For staff the session row's booking button becomes a print button, which prints the
        // session's booking list, including the member booked above.
        assertEquals("IMPRIMIR", ((TextView) row.findViewById(R.id.botaoMarcacao)).getText().toString());
        row.findViewById(R.id.botaoMarcacao).performClick();
        String list = printed(printer, "Ana Silva");
        assertTrue(list, list.contains("LISTA DE RESERVAS"));
    }

    @Test
    public void inactiveUnknownAndHolidayGetTheirMessages() throws Exception {
        configured();
        // Each refused member number still goes through the login and then gets a dialog naming
        // its reason: inactive, pending, or not found.
        todaysClasses("1003", "");
        dialogSaying("não se encontra como cliente ativo");
        todaysClasses("1004", "");
        dialogSaying("se encontra como pendente");
        todaysClasses("9999", "");
        dialogSaying("Por favor verifique o número de sócio inserido");

        // A holiday entry for today with opening hours still lets the classes be listed, and the
        // class screen shows those hours.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        server.addHoliday(today, "10:00", "14:00");
        openClass(todaysClasses("1001", ""), "Pilates");
        dialogSaying("Hoje o ginásio abre às 10:00 e encerra às 14:00.");

        // A second holiday entry for today, this one without opening hours, makes the login report
        // that no group classes are available.
        server.addHoliday(today, "", "");
        todaysClasses("1001", "");
        dialogSaying("o ginásio não possui aulas de grupo disponíveis");
    }
}
