/*
 * Tests member registration end to end against the fake server: request a code, confirm the email,
 * register credentials, then log in with them. A second test covers a member with no email and a
 * wrong code. The registration code is read straight from server.registrationCodes.
 */
package com.peltelin.UMSports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;

public class RegistrationTest extends AppTestSupport {

    @Test
    public void memberGetsACodeRegistersAndLogsInWithTheNewCredentials() {
        configured();
        VirtualGymRequestRegistCodeActivity request = start(VirtualGymRequestRegistCodeActivity.class);
        type(request, R.id.editTextCustomerNumber, "1002");
        request.findViewById(R.id.bt_sendRegistCode).performClick();

        // The confirm screen shows the email the server holds for member 1002.
        VirtualGymRegistCodeConfirmEmailActivity confirm = next(request, VirtualGymRegistCodeConfirmEmailActivity.class);
        assertEquals("bruno.costa@example.com", ((android.widget.TextView) confirm.findViewById(R.id.textViewEmail)).getText().toString());
        confirm.findViewById(R.id.bt_enviar).performClick();
        dialogSaying("enviado para bruno.costa@example.com").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The code the server generated is read back from the fake server.
        String code = server.registrationCodes.get("1002");
        assertNotNull(code);
        OnVirtualGymRegistActivity regist = next(confirm, OnVirtualGymRegistActivity.class);
        type(regist, R.id.editTextNumSocio, "1002");
        type(regist, R.id.editTextCodigo, code);
        type(regist, R.id.editTextUsername, "bruno");
        type(regist, R.id.editTextPassword, "segredo1");
        regist.findViewById(R.id.bt_regist).performClick();
        dialogSaying("registo foi efetuado").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Credentials login is stored before the login screen opens, so the screen asks for
        // username and password.
        prefs.edit().putString("tipoLogin", "Credências de entrada na aplicação").commit();
        // Closing the success dialog takes the app to the login screen.
        VirtualGymLoginActivity login = next(regist, VirtualGymLoginActivity.class);
        type(login, R.id.editTextUsername, "bruno");
        type(login, R.id.editTextPassword, "segredo1");
        login.findViewById(R.id.bt_connect).performClick();
        // Bruno has no training plan: the server accepted the new credentials and the login says so
        dialogSaying("não tens plano de treino disponível");
    }

    @Test
    public void memberWithoutEmailAndWrongCodeAreRefused() {
        configured();
        VirtualGymRequestRegistCodeActivity request = start(VirtualGymRequestRegistCodeActivity.class);
        // Member 1006 has no email on file, so no code can be sent.
        type(request, R.id.editTextCustomerNumber, "1006");
        request.findViewById(R.id.bt_sendRegistCode).performClick();
        dialogSaying("não tem nenhum email associado");

        OnVirtualGymRegistActivity regist = start(OnVirtualGymRegistActivity.class);
        type(regist, R.id.editTextNumSocio, "1001");
        // The wrong code for member 1001 is refused, and the registration screen stays open.
        type(regist, R.id.editTextCodigo, "000000");
        type(regist, R.id.editTextUsername, "outra");
        type(regist, R.id.editTextPassword, "x");
        regist.findViewById(R.id.bt_regist).performClick();
        dialogSaying("código de registo estão incorretos");
        assertTrue(!regist.isFinishing());
    }
}
