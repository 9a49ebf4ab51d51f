/*
 * Tests first-time setup on the configure screen. A gym name is checked with the server, and the
 * gym's modes fill ConstantsNew and the menu list. Default preferences are stored at the same
 * time. A stored name reloads by itself, and a gym with one mode goes straight to that mode's
 * login. The tests also cover empty and unknown names and the reconfigure button, which clears the
 * stored settings.
 */
package com.peltelin.UMSports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.peltelin.UMSports.library.ConstantsNew;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class StartAndConfigureTest extends AppTestSupport {

    @Test
    public void firstStartConfiguresTheGymAndListsItsModes() {
        // With no stored gym name, the configure panel is shown first.
        OnVirtualGymConfigureTablet screen = start(OnVirtualGymConfigureTablet.class);
        type(screen, R.id.editTextGymName, "UMSports");
        screen.findViewById(R.id.bt_configure).performClick();

        ListView modes = screen.findViewById(R.id.listViewMenu);
        waitUntil(() -> modes.getVisibility() == View.VISIBLE);
        // The ids of the gym's four modes are kept in the static ConstantsNew lists.
        assertEquals(Arrays.asList("1", "2", "3", "4"), ConstantsNew.allOptionsIds);
        assertEquals(4, modes.getAdapter().getCount());
        assertEquals("Aulas de Grupo", modes.getAdapter().getItem(1));
        assertEquals("UMSports", prefs.getString("gymName", ""));
        // Configuring also stores defaults: a reservation start of -60 and printing turned on.
        assertEquals("-60", prefs.getString("resStart", ""));
        assertTrue(prefs.getBoolean("use_printer", false));

        // Choosing Aulas de Grupo at index 1 opens the class login, and the chooser screen stays
        // open underneath.
        shadowOf(modes).performItemClick(1);
        assertEquals(VirtualGymLoginClassActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse("the chooser stays below", screen.isFinishing());
    }

    @Test
    public void storedGymReloadsByItselfAndASingleModeOpensItsScreen() {
        // With a name already stored, the modes load without a button press.
        prefs.edit().putString("gymName", "UMSports").commit();
        OnVirtualGymConfigureTablet screen = start(OnVirtualGymConfigureTablet.class);
        waitUntil(() -> ConstantsNew.allOptions.size() == 4);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.listViewMenu).getVisibility());

        // This gym has just one mode, so the screen opens its login at once and finishes itself.
        prefs.edit().putString("gymName", "UMSports Treino").commit();
        OnVirtualGymConfigureTablet again = start(OnVirtualGymConfigureTablet.class);
        next(again, VirtualGymLoginActivity.class);
        assertTrue(again.isFinishing());
        assertEquals(Arrays.asList("Planos de Treino"), ConstantsNew.allOptions);
    }

    @Test
    public void emptyAndUnknownGymNamesAreRefused() {
        OnVirtualGymConfigureTablet screen = start(OnVirtualGymConfigureTablet.class);
        screen.findViewById(R.id.bt_configure).performClick();
        assertEquals("Por favor, indique o nome do ginásio.", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.editTextGymName, "Outro Ginásio");
        screen.findViewById(R.id.bt_configure).performClick();
        // The unknown-name toast arrives asynchronously; afterwards the panel is still shown and
        // no name is stored.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("não é conhecido"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutConfigure).getVisibility());
        assertFalse(prefs.contains("gymName"));
    }

    @Test
    public void reconfigureClearsThePreferencesAndComesBackToTheStart() {
        configured();
        OnVirtualGymUpdateApp settings = start(OnVirtualGymUpdateApp.class);
        // Reconfigure removes gymName and MAC and returns to the configure screen with its panel
        // shown.
        clickText(settings, "RECONFIGURAR");
        assertFalse(prefs.contains("gymName"));
        assertFalse(prefs.contains("MAC"));
        OnVirtualGymConfigureTablet start = next(settings, OnVirtualGymConfigureTablet.class);
        assertEquals(View.VISIBLE, start.findViewById(R.id.linearLayoutConfigure).getVisibility());
    }
}
