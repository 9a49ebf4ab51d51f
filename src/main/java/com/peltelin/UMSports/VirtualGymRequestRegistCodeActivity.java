/*
 * Lets a member ask for a registration code by entering a member number. onCreate binds the
 * layout's views, and the send handler posts the number and the stored gym name as JSON to the
 * client-state endpoint. The asynchronous reply then leads either to an alert or to the
 * email-confirmation screen. While the request runs, the send button is disabled and the progress
 * bar is shown, and both callbacks restore them before doing anything else. Every message to the
 * user goes through one modal dialog helper.
 */
package com.peltelin.UMSports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.UMSports.library.Constants;
import com.peltelin.UMSports.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRequestRegistCodeActivity extends Activity {
	
	
	private EditText editTextCustomerNumber;
	private Button bt_sendRegistCode;
	private ProgressBar progressSendRegistCode;
	private String numSocio;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_code);
        // This must run right after setContentView, because the view fields stay null until it
        // does and every other method uses them.
        importarAssets();
    }
	
	/**
	 * The View argument matches the signature used for layout click handlers and is not read. An
	 * empty field is rejected locally, so no request is sent.
	 */
	public void sendRegistCode(View v) throws UnsupportedEncodingException, JSONException{
		hideKeyboard();
		
		if(editTextCustomerNumber.length()==0){			
	        Toast.makeText(this,"Por favor, indica o teu número de sócio.",Toast.LENGTH_SHORT).show();
		}else{
	    	sendRegistCode();
		}
		
	}
	
	public void sendRegistCode() throws JSONException{		
		JSONObject jsonParams = new JSONObject();

		SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
		
		String gymName = settings.getString("gymName","");
		
		// Keeps the text after the last "- ", including the leading space. For "Gym - North", "- "
		// is at index 4, so substring(5) gives " North". When "- " is absent, lastIndexOf returns
		// -1 and the whole name is sent; an unset preference sends an empty string.
		String resultGymName = gymName.substring(gymName.lastIndexOf("- ") + 1);
		
		jsonParams.put("gymName",resultGymName);
		
		// Disabling the button stops repeat taps from firing overlapping requests until one of the
		// callbacks re-enables it.
		bt_sendRegistCode.setEnabled(false);
		progressSendRegistCode.setVisibility(View.VISIBLE);
		// Stored in a field so the callback forwards the number that was read at send time.
		numSocio = editTextCustomerNumber.getText().toString();		
		jsonParams.put("numSocio",numSocio);		
				
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        Log.d("teste", jsonParams.toString());
        
        RestClient.postJson(this,Constants.BASE_URL,Constants.VERIFY_STATE_OF_CLIENT, entity, new AsyncHttpResponseHandler() {
			
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {            	
        		String stringResponse = "";
        		try {
        			stringResponse = new String(response, "UTF-8");
        		} catch (UnsupportedEncodingException e) {
        			e.printStackTrace();
        		}   
    			// Controls are restored before parsing, so a malformed body still leaves the
    			// screen usable, though no message is shown in that case.
    			progressSendRegistCode.setVisibility(View.GONE);
            	bt_sendRegistCode.setEnabled(true);
        		Log.d("teste", stringResponse);            	
				try {					
				    	
			    	// Codes 0 to 3 each map to one branch; any other value leaves the screen
			    	// without a message.
			    	Integer res = new JSONObject(stringResponse).getInt("successVerifyStateOfClient");				    	
			    	if(res==0){
			    		showAlertDialogMessage("Obter Código","Lamentamos, mas este número de sócio não se encontra registado.");
			    	}else if(res==1){
			    		Log.d("teste", res+"");
			    		JSONArray verifyStateOfClient = new JSONObject(stringResponse).getJSONArray("verifyStateOfClient");
			    		String email = "";
			    		// Only the last element's email survives the loop. An empty array leaves
			    		// email as "" and falls into the no-email message.
			    		for (int i = 0; i < verifyStateOfClient.length(); i++) {				    			
				    		email=verifyStateOfClient.getJSONObject(i).getString("email");
			    		}
			    		
			    		if(email.equals("")){
			    			showAlertDialogMessage("Obter Código","Lamentamos, mas este número de sócio não tem nenhum email associado.\n\nPor favor, diriga-se à receção para registar o seu email e obter o código de registo.");			    			
			    		}else{
			    			Log.d("teste", email);
			    			
					    	Intent confirmEmail = new Intent(getApplicationContext(), VirtualGymRegistCodeConfirmEmailActivity.class);
					    	confirmEmail.putExtra("numSocio",numSocio);
					    	confirmEmail.putExtra("email",email);
					    	// The full stored name is passed on, not the trimmed one that was sent
					    	// to the server.
					    	confirmEmail.putExtra("gymName",gymName);
				            startActivity(confirmEmail);
			    		}
			    	}else if(res==2){
			    		showAlertDialogMessage("Obter Código","Lamentamos, mas este número de sócio encontra-se inativo.");
			    	}else if(res==3){
			    		showAlertDialogMessage("Obter Código","Lamentamos, mas este número de sócio não tem nenhum email associado.\n\nPor favor, diriga-se à receção para registar o seu email e obter o código de registo.");
			    	}
            	} catch (JSONException e) {
            		e.printStackTrace();
				}    			
            }
			
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
    			progressSendRegistCode.setVisibility(View.GONE);
            	bt_sendRegistCode.setEnabled(true);
            	showAlertDialogMessage("Falha de Comunicação","Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
            }
			
        });
	}
	
	
    /**
     * Every menu selection closes this screen and returns true, so the event counts as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {        
    	this.finish();
        return true;
    }
    
    private void importarAssets(){
    	
		editTextCustomerNumber = (EditText)findViewById(R.id.editTextCustomerNumber);
		bt_sendRegistCode = (Button) findViewById(R.id.bt_sendRegistCode);
		
		progressSendRegistCode = (ProgressBar)findViewById(R.id.progressSendRegistCode);
    }
    
	private void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// add the buttons
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			// The empty listener is enough, because a dialog's positive button dismisses the
			// dialog after the click.
			public void onClick(DialogInterface dialog, int id) {
				

			}
		});

		// add an icon to the title
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// create the dialog and show it
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
    
	private void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE); 
 
		try{
			// getCurrentFocus returns null when no view has focus; the resulting exception is
			// caught and logged, so the send still goes ahead.
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
