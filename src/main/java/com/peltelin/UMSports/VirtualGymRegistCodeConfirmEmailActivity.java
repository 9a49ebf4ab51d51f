/*
 * Confirms the member's email before a registration code is sent. onCreate reads the member
 * number, email and gym from the extras and shows the email. enviarCodigo posts them to
 * SEND_CODE_TO_CLIENT and disables the button until the reply arrives. On success, pressing Ok
 * replaces this screen with the registration screen.
 */
package com.peltelin.UMSports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.UMSports.library.Constants;
import com.peltelin.UMSports.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the email on file for the member and, when confirmed, has the server send the
 * registration code to it.
 */
public class VirtualGymRegistCodeConfirmEmailActivity extends Activity {

	private String numSocio, email, gymName;
	private Button bt_enviar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_email);
		Bundle extras = getIntent().getExtras();
		// The screen needs extras with numSocio, email and gymName from the screen that starts it.
		numSocio = extras.getString("numSocio");
		email = extras.getString("email");
		gymName = extras.getString("gymName");
		((TextView) findViewById(R.id.textViewEmail)).setText(email);
		bt_enviar = (Button) findViewById(R.id.bt_enviar);
	}

	public void enviarCodigo(View v) throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("gymName", gymName);
		jsonParams.put("numSocio", numSocio);
		jsonParams.put("email", email);
		// The button stays disabled until either callback runs, so one tap sends one request.
		bt_enviar.setEnabled(false);

		RestClient.postJson(this, Constants.SEND_CODE_TO_CLIENT, new StringEntity(jsonParams.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				bt_enviar.setEnabled(true);
				try {
					// Only 1 counts as sent; any other value or an unreadable reply falls through
					// to the failure dialog, and the user stays here to try again.
					if (Integer.parseInt(new JSONObject(new String(response, "UTF-8")).getString("successSendRegisterCodeToClient")) == 1) {
						showAlertDialogMessage("Obter Código", "O código de registo foi enviado para " + email + ".", true);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				showAlertDialogMessage("Obter Código", "Lamentamos, mas não foi possível enviar o código de registo.", false);
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				bt_enviar.setEnabled(true);
				showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.", false);
			}
		});
	}

	public void cancelar(View v) {
		// Returns to the previous screen without sending anything.
		finish();
	}

	/**
	 * With toRegist, the Ok button opens the registration screen.
	 */
	private void showAlertDialogMessage(String title, String message, final boolean toRegist) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (toRegist) {
					startActivity(new Intent(getApplicationContext(), OnVirtualGymRegistActivity.class));
					finish();
				}
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.create().show();
	}
}
