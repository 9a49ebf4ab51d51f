/*
 * Registers a member's username and password with the code sent to their email. registar checks
 * that all four fields are filled, posts them with the stored gymName to REGIST_URL and disables
 * the button until a reply arrives. The reply code chooses the dialog, and only a successful
 * registration sends the user back to the login screen on Ok. obterCodigo opens the screen that
 * requests a code.
 */
package com.peltelin.UMSports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.UMSports.library.Constants;
import com.peltelin.UMSports.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member registers a username and password for the app with the code that was emailed to them.
 */
public class OnVirtualGymRegistActivity extends Activity {

	private EditText editTextNumSocio, editTextCodigo, editTextUsername, editTextPassword;
	private Button bt_regist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);
		editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
		editTextCodigo = (EditText) findViewById(R.id.editTextCodigo);
		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		bt_regist = (Button) findViewById(R.id.bt_regist);
	}

	public void registar(View v) throws JSONException {
		// length() is the length of each field's text, so any blank field stops the request before
		// anything is sent.
		if (editTextNumSocio.length() == 0 || editTextCodigo.length() == 0 || editTextUsername.length() == 0 || editTextPassword.length() == 0) {
			Toast.makeText(this, "Por favor, preencha todos os campos.", Toast.LENGTH_SHORT).show();
			return;
		}
		SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("gymName", settings.getString("gymName", ""));
		jsonParams.put("numSocio", editTextNumSocio.getText().toString());
		// Only the code is trimmed; the other fields are sent as typed.
		jsonParams.put("codigo", editTextCodigo.getText().toString().trim());
		jsonParams.put("username", editTextUsername.getText().toString());
		jsonParams.put("password", editTextPassword.getText().toString());
		// The button is disabled while the request runs, so repeated taps cannot send the form
		// twice; both callbacks enable it again.
		bt_regist.setEnabled(false);

		RestClient.postJson(this, Constants.REGIST_URL, new StringEntity(jsonParams.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				bt_regist.setEnabled(true);
				try {
					// 1 means registered, 2 means the username is taken and any other number means
					// a wrong member number or code. A reply that cannot be parsed gets the
					// generic failure message.
					int res = Integer.parseInt(new JSONObject(new String(response, "UTF-8")).getString("successRegistClient"));
					if (res == 1) {
						showAlertDialogMessage("Registo", "O seu registo foi efetuado com sucesso.\n\nJá pode entrar com o seu nome de utilizador e password.", true);
					} else if (res == 2) {
						showAlertDialogMessage("Registo", "Lamentamos, mas este nome de utilizador já existe.\n\nPor favor, escolha outro.", false);
					} else {
						showAlertDialogMessage("Registo", "Lamentamos, mas o número de sócio ou o código de registo estão incorretos.", false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showAlertDialogMessage("Registo", "Lamentamos, mas não foi possível efetuar o registo.", false);
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				bt_regist.setEnabled(true);
				showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.", false);
			}
		});
	}

	public void obterCodigo(View v) {
		// This screen is not finished, so going back from the code request returns here with the
		// fields intact.
		startActivity(new Intent(getApplicationContext(), VirtualGymRequestRegistCodeActivity.class));
	}

	/**
	 * Opens a new login screen and finishes this one; the view is not used, so the dialog calls
	 * this with null.
	 */
	public void voltar(View v) {
		startActivity(new Intent(getApplicationContext(), VirtualGymLoginActivity.class));
		finish();
	}

	/**
	 * With toLogin, the Ok button returns to the login screen.
	 */
	private void showAlertDialogMessage(String title, String message, final boolean toLogin) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (toLogin)
					voltar(null);
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.create().show();
	}
}
