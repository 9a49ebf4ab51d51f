/*
 * Login screen for personal-trainer session booking on a tablet, where a member signs in with
 * username and password, a member number, or an RFID card read over USB serial. The mode is chosen
 * from flags in the shared preferences file (onlyCard, cardAndLogin, visibleLogin, tipoLogin3,
 * VendorIDRFID), and onCreate and onResume show or hide the matching fields. Every accepted
 * submission ends in goToPtReservation, which posts gymName, the credentials or card tag and the
 * device MAC to getLoginPt and, on success, starts OnVirtualGymPtSession with the member, manager
 * and session-duration extras. When no "MAC" key is stored, validateMacAdress first checks the
 * tablet licence and toggles the valid and invalid panels. Card bytes reach mCallbackPtSession
 * after broadcastReceiverPtLogin opens the reader, and tvAppend triggers the login once a comma or
 * newline arrives.
 */
package com.peltelin.UMSports;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.UMSports.library.Constants;
import com.peltelin.UMSports.library.ConstantsNew;
import com.peltelin.UMSports.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnVirtualGymPTSessionLogin extends Activity {
    
	private Button buttonLogin;
	private TextView textViewPasseCartao;
	private LinearLayout linearLayoutLoginFuncionario;
	private LinearLayout linearLayoutRepeatRequest;
	private LinearLayout linearLayoutMain;
	private LinearLayout valid;
	private LinearLayout invalid;
	private EditText editTextUsername;
	private EditText editTextPassword;
	private EditText editTextUsernameRFID;
	private Button bt_regist;
	private EditText editTextNumSocio;
	private Button bt_connect;
	private ProgressDialog progressDialog;
	private ProgressBar progressBar;
	/**
	 * USB state for the card reader. usbManager is assigned only when VendorIDRFID is stored.
	 * device is overwritten by each device onClickStart inspects, so it ends on the match or on
	 * the last one checked. serialPort is opened in broadcastReceiverPtLogin and closed in
	 * onDestroy.
	 */
	UsbDevice device;
	UsbManager usbManager;
	UsbSerialDevice serialPort;

	
	/**
	 * Holds the last address read by getMacAddr, getMacAddress or getMacAddressEthernet. It is
	 * sent to the server and shown as the message of the licence error dialog.
	 */
	private String macAdressWiFi;
	
	
	private TextView versionName;

	private LinearLayout linearLayoutSessaoPt;
	/**
	 * Read from prefs key tipoLogin3, with the credentials label as the default. Only that label
	 * and "Número de Sócio" are compared against elsewhere; any other value shows the
	 * member-number field, but goToPtReservation then sends neither credentials nor numSocio.
	 */
	private String tipoLogin;
	
	/**
	 * Static, so other screens can read them and they outlive this activity. onSuccess fills them
	 * in parallel from getOtherPtEmployees: the entry at index i in otherEmpIDs (numFuncionario)
	 * belongs with the entry at index i in otherEmpDescs (nickname).
	 */
	public static ArrayList<String> otherEmpIDs;
	public static ArrayList<String> otherEmpDescs; 
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_trainer_session_login);
		// Taken after setContentView has installed the window decor, so the layout listener below
		// has a view to observe and measure.
		final View decorView = getWindow().peekDecorView();
		
		versionName = (TextView) findViewById(R.id.versionName);
		
		// Some other emp
		otherEmpIDs = new ArrayList<String>();
		otherEmpDescs = new ArrayList<String>();
		// If the package lookup fails, the error is only logged and the label keeps whatever text
		// the layout gave it.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName.setText("VERSÃO ATUAL - "+pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		editTextUsername = (EditText)findViewById(R.id.editTextUsername);
		editTextUsernameRFID = (EditText)findViewById(R.id.editTextUsernameRFID);
		editTextNumSocio = (EditText)findViewById(R.id.editTextNumSocio);
		valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
		invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
		linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		textViewPasseCartao = (TextView) findViewById(R.id.textViewPasseCartao);
		bt_connect = (Button) findViewById(R.id.bt_connect);
		linearLayoutSessaoPt = (LinearLayout) findViewById(R.id.linearLayoutSessaoPt);
		final  SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
		bt_regist = (Button) findViewById(R.id.bt_regist);
		hideKeyboard();

		tipoLogin = prefs.getString("tipoLogin3", "Credências de entrada na aplicação");
		// A missing key gives -1; only the value 6 is acted on, and it hides the choose-class
		// button.
		Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);
		
		if(ModusOperandi == 6)
		{
			//esconder choose class
			findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
		}
		
		// "Activity" = 1 marks this screen as current; onBackPressed removes it and onResume sets
		// it again. loginUser is removed because mCallbackPtSession and tvAppend drop card data
		// while that key exists.
		prefs.edit().putInt("Activity", 1).commit();
		prefs.edit().remove("loginUser").commit();
		editTextPassword.setText("");
		editTextUsername.setText("");
		editTextUsernameRFID.setText("");
		editTextNumSocio.setText("");
		// Extras can prefill username and password; the "MACADRESS" extra is read again in the
		// licence check below.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String myStringPassword = bundle.getString("password");
			editTextPassword.setText(myStringPassword);
			bundle.remove("password");
			String myStringUsername = bundle.getString("username");
			editTextUsername.setText(myStringUsername);
			bundle.remove("username");
		}        
		
		// The licence request runs only while no "MAC" key is stored and the intent does not carry
		// MACADRESS "sim". makeValid(false) hides the main panel until the server confirms. Both
		// checked exceptions are only logged.
		try {
			if (!prefs.contains("MAC"))
			{
				if (bundle!=null)
				{
					if (!"sim".equals(bundle.getString("MACADRESS")))
					{
						makeValid(false);
						validateMacAdress();
					}
				}
				else
				{
					makeValid(false);
					validateMacAdress();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}			

		// With a card reader configured, registration is hidden and all four fields are emptied
		// again, so credentials prefilled from the extras do not survive in that mode.
		if (prefs.contains("VendorIDRFID"))
		{
			bt_regist.setVisibility(View.GONE);
			prefs.edit().remove("loginUser").commit();
			editTextUsername.setText("");
			editTextPassword.setText("");
			editTextUsernameRFID.setText("");
			editTextNumSocio.setText("");
		}
		else
			bt_regist.setVisibility(View.VISIBLE);
		// Detects the soft keyboard by how far the visible frame ends above the root view's
		// bottom. Example: root height 1200 and r.bottom 700 give keypadHeight 500, which exceeds
		// 0.15 × 1200 = 180, so the keyboard counts as open. While it is open, the staff panel and
		// version label are hidden. When it closes the label returns, and the staff panel returns
		// only in cardAndLogin mode without visibleLogin. With neither mode flag set, nothing
		// changes.
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
			public void onGlobalLayout() {
					Rect r = new Rect();
					decorView.getWindowVisibleDisplayFrame(r);
					int screenHeight = decorView.getRootView().getHeight();
					int keypadHeight = screenHeight - r.bottom;
					if (keypadHeight > screenHeight * 0.15) {
						 if (prefs.contains("onlyCard"))
				        {
							linearLayoutLoginFuncionario.setVisibility(View.GONE);
							versionName.setVisibility(View.GONE);			        	
				        }
				        else if (prefs.contains("cardAndLogin"))
				        {
				        	if (prefs.contains("visibleLogin"))
				        	{
				        		linearLayoutLoginFuncionario.setVisibility(View.GONE);
				        		versionName.setVisibility(View.GONE);
				        	}
				        	else
				        	{
				        		linearLayoutLoginFuncionario.setVisibility(View.GONE);	
				        		versionName.setVisibility(View.GONE);
				        	}
				        }
		                // keyboard is opened
		            } else {
		            	if (prefs.contains("onlyCard"))
				        {
							linearLayoutLoginFuncionario.setVisibility(View.GONE);
							versionName.setVisibility(View.VISIBLE);			        	
				        }
				        else if (prefs.contains("cardAndLogin"))
				        {
				        	if (prefs.contains("visibleLogin"))
				        	{
				        		linearLayoutLoginFuncionario.setVisibility(View.GONE);
				        		versionName.setVisibility(View.VISIBLE);	
				        	}
				        	else
				        	{
				        		linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);	
				        		versionName.setVisibility(View.VISIBLE);
				        	}
				        }
		                // keyboard is closed
		            }
					
				}
		 });			
        // First layout pass. onlyCard shows username, password and connect. cardAndLogin with
        // visibleLogin shows either the credential fields or the member-number field, depending on
        // tipoLogin. cardAndLogin without visibleLogin shows the card prompt and the staff panel.
        // With neither flag, the layout defaults stay. The same decision is made again after the
        // listeners and in onResume.
        if (prefs.contains("onlyCard"))
        {
        	linearLayoutSessaoPt.setVisibility(View.GONE);
        	textViewPasseCartao.setVisibility(View.GONE);
        	bt_connect.setVisibility(View.VISIBLE);
        	editTextUsername.setVisibility(View.VISIBLE);
        	editTextUsernameRFID.setVisibility(View.GONE);
        	editTextPassword.setVisibility(View.VISIBLE);
        	linearLayoutLoginFuncionario.setVisibility(View.GONE);
        }
        else if (prefs.contains("cardAndLogin"))
        {
        	if (prefs.contains("visibleLogin"))
        	{
                	linearLayoutSessaoPt.setVisibility(View.GONE);
                	textViewPasseCartao.setVisibility(View.GONE);
                	bt_connect.setVisibility(View.VISIBLE);
                	editTextUsername.setVisibility(View.VISIBLE);
                	editTextUsernameRFID.setVisibility(View.GONE);
                	editTextPassword.setVisibility(View.VISIBLE);
                	linearLayoutLoginFuncionario.setVisibility(View.GONE);

    			    if (tipoLogin.equals("Credências de entrada na aplicação"))
    				  {
                		editTextPassword.setVisibility(View.VISIBLE);
    					editTextUsername.setVisibility(View.VISIBLE);
    				  	editTextNumSocio.setVisibility(View.GONE);
    				  	bt_regist.setVisibility(View.VISIBLE);				                		
    				  }
    				  else
    				  {
    					  editTextPassword.setVisibility(View.GONE);
    					  editTextUsername.setVisibility(View.GONE);
    					  editTextNumSocio.setVisibility(View.VISIBLE);
    					  bt_regist.setVisibility(View.GONE);				                		
    				  }	                
        	}
        	else
        	{
                	linearLayoutSessaoPt.setVisibility(View.GONE);
                	textViewPasseCartao.setVisibility(View.VISIBLE);
                	bt_connect.setVisibility(View.GONE);
                	editTextUsername.setVisibility(View.GONE);
                	editTextPassword.setVisibility(View.GONE);
                	linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);        		
        	}

        }		
 		
 		
		
		// Tapping the staff panel switches to username and password entry and sets onlyCode. While
		// onlyCode is set, the next submit that is not the fixed update code sends no request: it
		// restores the card prompt, clears the fields and removes onlyCode.
		linearLayoutLoginFuncionario.setOnClickListener(new LinearLayout.OnClickListener() {
			public void onClick(View view) {
				linearLayoutSessaoPt.setVisibility(View.GONE);
				bt_connect.setVisibility(View.VISIBLE);
				editTextUsername.setVisibility(View.VISIBLE);
				editTextUsernameRFID.setVisibility(View.GONE);
				editTextPassword.setVisibility(View.VISIBLE);
				linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
				prefs.edit().putString("onlyCode","YES").apply();
			 }
		});
		linearLayoutMain = (LinearLayout) findViewById(R.id.ll1);
		// Same view id as bt_connect. It is disabled while a login request or dialog is pending
		// and re-enabled by the response handlers and dialogs.
		buttonLogin = (Button) findViewById(R.id.bt_connect);
		// go to password
		editTextPassword.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
						hideKeyboard();
						if (editTextPassword.getText().toString().equals("1234598765"))
						{
							editTextPassword.setText("");
							Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
							mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainScreen);
							return true;							
						}
						else if(prefs.contains("onlyCode"))
						{
							if (editTextPassword.getText().toString().equals("1234598765"))
							{
								editTextPassword.setText("");
								prefs.edit().remove("loginUser").commit();
								Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
								mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(mainScreen);
								return true;
							}
							else
							{
								linearLayoutSessaoPt.setVisibility(View.GONE);
								textViewPasseCartao.setVisibility(View.VISIBLE);
								bt_connect.setVisibility(View.GONE);
								editTextUsername.setVisibility(View.GONE);
								editTextPassword.setVisibility(View.GONE);
								linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
								editTextPassword.setText("");
								editTextUsername.setText("");
								editTextUsernameRFID.setText("");
								prefs.edit().remove("onlyCode").commit();
								return true;								
							}
						}
						else if (editTextPassword.getText().toString().equals("1234598765"))
						{
							editTextPassword.setText("");
							prefs.edit().remove("loginUser").commit();
							Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
							mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainScreen);
							return true;							
						}
						else if ((editTextUsername.length()!=0) && (prefs.contains("VendorIDRFID")))
						{				
							goToPtReservation(2);	
							return true;
						}
						else if ((editTextPassword.length()!=0) && (prefs.contains("VendorIDRFID")))
						{				
							goToPtReservation(2);	
							return true;
						}					
						else if (editTextPassword.length()==0)
						{
							Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz a tua password.", Toast.LENGTH_SHORT).show();
							return false;
						}
						else if (editTextUsername.length()==0)
						{
							Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
							return false;
						}
						// regular behavior
						else {
							progressBar.setVisibility(View.VISIBLE);
							goToPtReservation(1);
							return true;
						}
					}						
				}
				return false;
			}
		});					
		// The username field gets the same Enter handling only when a reader is configured;
		// otherwise Enter there triggers nothing from this class.
		if (prefs.contains("VendorIDRFID"))
		{
			bt_regist.setVisibility(View.GONE);
			editTextUsername.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
							hideKeyboard();
							if (editTextPassword.getText().toString().equals("1234598765"))
							{
								editTextPassword.setText("");
								Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
								mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(mainScreen);
								return true;							
							}
							else if(prefs.contains("onlyCode"))
							{
								if (editTextPassword.getText().toString().equals("1234598765"))
								{
									editTextPassword.setText("");
									prefs.edit().remove("loginUser").commit();
									Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
									mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(mainScreen);
									return true;
								}
								else
								{
									linearLayoutSessaoPt.setVisibility(View.GONE);
									textViewPasseCartao.setVisibility(View.VISIBLE);
									bt_connect.setVisibility(View.GONE);
									editTextUsername.setVisibility(View.GONE);
									editTextPassword.setVisibility(View.GONE);
									linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
									editTextPassword.setText("");
									editTextUsername.setText("");
									editTextUsernameRFID.setText("");
									prefs.edit().remove("onlyCode").commit();
									return true;								
								}
							}
							else if (editTextPassword.getText().toString().equals("1234598765"))
							{
								editTextPassword.setText("");
								prefs.edit().remove("loginUser").commit();
								Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
								mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(mainScreen);
								return true;							
							}
							else if ((editTextUsername.length()!=0) && (prefs.contains("VendorIDRFID")))
							{				
								goToPtReservation(2);	
								return true;
							}
							else if ((editTextPassword.length()!=0) && (prefs.contains("VendorIDRFID")))
							{				
								goToPtReservation(2);	
								return true;
							}					
							else if (editTextPassword.length()==0)
							{
								Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz a tua password.", Toast.LENGTH_SHORT).show();
								return false;
							}
							else if (editTextUsername.length()==0)
							{
								Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
								return false;
							}
							// regular behavior
							else {
								progressBar.setVisibility(View.VISIBLE);
								goToPtReservation(1);
								return true;
							}
						}						
					}
					return false;
				}
			});			
		}
		
		// Enter on the card field covers card codes typed or keyed in with a final Enter. It
		// checks the fixed code and onlyCode the same way, warns when the field is empty, and
		// otherwise logs in as a card (mode 2). Reads over USB serial arrive through tvAppend
		// instead.
		editTextUsernameRFID.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
						hideKeyboard();
						if (editTextUsernameRFID.getText().toString().equals("1234598765"))
						{
							editTextUsernameRFID.setText("");
							Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
							mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainScreen);
							return true;							
						}
						else if(prefs.contains("onlyCode"))
						{
							if (editTextUsernameRFID.getText().toString().equals("1234598765"))
							{
								editTextUsernameRFID.setText("");
								prefs.edit().remove("loginUser").commit();
								Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
								mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(mainScreen);
								return true;
							}
							else
							{
								linearLayoutSessaoPt.setVisibility(View.GONE);
								textViewPasseCartao.setVisibility(View.VISIBLE);
								bt_connect.setVisibility(View.GONE);
								editTextUsername.setVisibility(View.GONE);
								editTextPassword.setVisibility(View.GONE);
								linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
								editTextPassword.setText("");
								editTextUsername.setText("");
								editTextUsernameRFID.setText("");
								prefs.edit().remove("onlyCode").commit();
								return true;								
							}
						}
						else if (editTextUsernameRFID.getText().toString().equals("1234598765"))
						{
							editTextUsernameRFID.setText("");
							prefs.edit().remove("loginUser").commit();
							Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
							mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainScreen);
							return true;							
						}
						else if (editTextUsernameRFID.length()==0)
						{
							Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
							return false;
						}
						// regular behavior
						else {
							progressBar.setVisibility(View.VISIBLE);
							goToPtReservation(2);
							return true;
						}
					}						
				}
				return false;
			}
		});					
		
        // Second layout pass, after the listeners are attached. Unlike the first, cardAndLogin
        // without visibleLogin here also hides the soft keyboard, sets the card prompt text, shows
        // the card field and hides connect and the member-number field. The onlyCard branch leaves
        // the staff panel as the first pass set it.
        if (prefs.contains("onlyCard"))
        {
        	linearLayoutSessaoPt.setVisibility(View.GONE);
        	textViewPasseCartao.setVisibility(View.GONE);
        	bt_connect.setVisibility(View.VISIBLE);
        	editTextUsername.setVisibility(View.VISIBLE);
        	editTextUsernameRFID.setVisibility(View.GONE);
        	editTextPassword.setVisibility(View.VISIBLE);
        }
        else if (prefs.contains("cardAndLogin"))
        {
        	if (prefs.contains("visibleLogin"))
        	{
                	linearLayoutSessaoPt.setVisibility(View.GONE);
                	textViewPasseCartao.setVisibility(View.GONE);
                	bt_connect.setVisibility(View.VISIBLE);
                	editTextUsername.setVisibility(View.VISIBLE);
                	editTextUsernameRFID.setVisibility(View.GONE);
                	editTextPassword.setVisibility(View.VISIBLE);

    			    if (tipoLogin.equals("Credências de entrada na aplicação"))
    				  {
                		editTextPassword.setVisibility(View.VISIBLE);
    					editTextUsername.setVisibility(View.VISIBLE);
    				  	editTextNumSocio.setVisibility(View.GONE);
    				  	bt_regist.setVisibility(View.VISIBLE);				                		
    				  }
    				  else
    				  {
    					  editTextPassword.setVisibility(View.GONE);
    					  editTextUsername.setVisibility(View.GONE);
    					  editTextNumSocio.setVisibility(View.VISIBLE);
    					  bt_regist.setVisibility(View.GONE);				                		
    				  }	 	                
        		
        	}
        	else
        	{
            	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            	linearLayoutSessaoPt.setVisibility(View.GONE);
            	textViewPasseCartao.setVisibility(View.VISIBLE);
            	textViewPasseCartao.setText("Passe o seu cartão no leitor de cartões.");
            	editTextUsernameRFID.setVisibility(View.VISIBLE);
				bt_regist.setVisibility(View.GONE);          	
            	bt_connect.setVisibility(View.GONE);
            	editTextUsername.setVisibility(View.GONE);
            	editTextPassword.setVisibility(View.GONE);
            	editTextNumSocio.setVisibility(View.GONE);
        	}

        }		
		// usbManager must be assigned before onClickStart, which reads its device list. The
		// receiver is registered for the permission action and for attach and detach, but it only
		// acts on the permission result.
		if (prefs.contains("VendorIDRFID"))
		{
			usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			  IntentFilter filter = new IntentFilter();
			  filter.addAction(ACTION_USB_PERMISSION);
			  filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			  filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			  registerReceiver(broadcastReceiverPtLogin, filter);
			  onClickStart();
		}	

		// The side menu is set up through ConstantsNew with this screen's context and list view.
		// onResume later sizes the panels from ConstantsNew.allOptions.
		ListView listViewMenu = (ListView) findViewById(R.id.listViewMenu);
		ConstantsNew.configSideMenu(prefs, getApplicationContext(), OnVirtualGymPTSessionLogin.this, listViewMenu,"3");
	}
	
    /**
     * super.onBackPressed finishes the screen, and the marker and pending loginUser are then
     * cleared so other screens do not see this one as current.
     */
    @Override
    public void onBackPressed() {
          super.onBackPressed();
          SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
          prefs.edit().remove("Activity").commit();
			if(prefs.contains("loginUser")){
				prefs.edit().remove("loginUser").commit();
			}
    }
	
	/**
	 * Runs on every return to the screen. onlyCode is dropped so an unfinished staff attempt does
	 * not carry over, and tipoLogin is re-read because another screen may have changed it. The
	 * fields are emptied and the mode layout is applied again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		hideKeyboard();
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		prefs.edit().putInt("Activity", 1).commit();
		prefs.edit().remove("onlyCode").commit();
		
		tipoLogin = prefs.getString("tipoLogin3", "Credências de entrada na aplicação");
		// Percentage of the width given to the side menu; 30 when unset.
		int sideMenuSize = prefs.getInt("sideMenuSize",30);		
		editTextUsername.setText("");
		editTextPassword.setText("");
		editTextUsernameRFID.setText("");
		editTextNumSocio.setText("");
		if (prefs.contains("onlyCard"))
        {
        	linearLayoutSessaoPt.setVisibility(View.GONE);
        	textViewPasseCartao.setVisibility(View.GONE);
        	bt_connect.setVisibility(View.VISIBLE);
        	editTextUsername.setVisibility(View.VISIBLE);
        	editTextUsernameRFID.setVisibility(View.GONE);
        	editTextPassword.setVisibility(View.VISIBLE);
        }
        else if (prefs.contains("cardAndLogin"))
        {
        	if (prefs.contains("visibleLogin"))
        	{
                	linearLayoutSessaoPt.setVisibility(View.GONE);
                	textViewPasseCartao.setVisibility(View.GONE);
                	bt_connect.setVisibility(View.VISIBLE);
                	editTextUsername.setVisibility(View.VISIBLE);
                	editTextUsernameRFID.setVisibility(View.GONE);
                	editTextPassword.setVisibility(View.VISIBLE);
                	
                	 if (tipoLogin.equals("Credências de entrada na aplicação"))
       			  {
                		editTextPassword.setVisibility(View.VISIBLE);
                		editTextUsername.setVisibility(View.VISIBLE);
     				  	editTextNumSocio.setVisibility(View.GONE);
     				  	bt_regist.setVisibility(View.VISIBLE);				                		
       			  }
       			  else
       			  {
						editTextPassword.setVisibility(View.GONE);
						editTextUsername.setVisibility(View.GONE);
       				  	editTextNumSocio.setVisibility(View.VISIBLE);
       				 	bt_regist.setVisibility(View.GONE);				                		
       			  }	                
        		
        	}
        	else
        	{
            	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            	linearLayoutSessaoPt.setVisibility(View.GONE);
            	textViewPasseCartao.setVisibility(View.VISIBLE);
            	textViewPasseCartao.setText("Passe o seu cartão no leitor de cartões.");
				bt_regist.setVisibility(View.GONE);         	
            	editTextUsernameRFID.setVisibility(View.VISIBLE);
            	bt_connect.setVisibility(View.GONE);
            	editTextUsername.setVisibility(View.GONE);
            	editTextPassword.setVisibility(View.GONE);
            	editTextNumSocio.setVisibility(View.GONE);
        	}

        }		
		//configurar o menu lateral
		LinearLayout left = (LinearLayout) findViewById(R.id.linearLayoutLeft);
		LinearLayout right = (LinearLayout) findViewById(R.id.linearLayoutRight);
		// The weights split the row by sideMenuSize. Example: 30 gives the left panel 1.0 - 0.30 =
		// 0.7 and the right panel 0.3. With at most one menu option, the right panel is hidden and
		// the left takes the full weight.
		if(ConstantsNew.allOptions.size()>1){
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) left.getLayoutParams();
			paramsLeft.weight = 1.0f - (sideMenuSize/100.0f);
			left.setLayoutParams(paramsLeft);

			LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) right.getLayoutParams();
			paramsRight.weight=sideMenuSize/100.0f;
			right.setLayoutParams(paramsRight);
		}
		else{
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) left.getLayoutParams();
			paramsLeft.weight = 1.0f;
			left.setLayoutParams(paramsLeft);
			right.setVisibility(View.GONE);
		}
		// Runs after the visibility changes so focus lands on a field that is shown.
		correctFocus();
	}

	/**
	 * With visibleLogin set, focus goes to the username field, or to the member-number field when
	 * tipoLogin is not the credentials label. Without it, focus goes to the card field that
	 * receives reader data. The response handlers also call this so the next entry goes to the
	 * right field.
	 */
	private void correctFocus() {
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		if(prefs.contains("visibleLogin")) {
			if (tipoLogin.equals("Credências de entrada na aplicação")) {
				editTextUsername.requestFocus();
			} else editTextNumSocio.requestFocus();
		} else editTextUsernameRFID.requestFocus();
	}

	/**
	 * The receiver is registered only when VendorIDRFID is stored, and unregistering one that was
	 * never registered throws IllegalArgumentException, which is swallowed here. Closing
	 * serialPort releases the reader.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			if(broadcastReceiverPtLogin!=null)
				unregisterReceiver(broadcastReceiverPtLogin);
		}
		catch(Exception e)
		{
			
		}
		if (serialPort != null)
			serialPort.close();
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	/**
	 * Click target from the layout; the keyboard is hidden before the normal back handling runs.
	 */
	public void backToChooseMode(View view)
	{
		hideKeyboard();
		onBackPressed();
	}
	
	/**
	 * buttonOrCard 2 sends tagRFID, taken from the username field or, if that is empty, from the
	 * card field, then trimmed. Otherwise it sends username and password, or numSocio, depending
	 * on tipoLogin. gymName and macAddress are always added.
	 */
	public void goToPtReservation(final int buttonOrCard) 
	{
		JSONObject jsonParams = new JSONObject();
		StringEntity entity = null;
		progressBar.setVisibility(View.VISIBLE);
		String valorEditText="";
		final  SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		// If showing the progress dialog throws, no request is sent. loginUser and the fields are
		// cleared and the check helpers decide whether to restart VirtualGymLoginClassActivity,
		// VirtualGymLoginActivity or this screen with CLEAR_TOP before finishing; if none match,
		// it simply returns.
		try{
			progressDialog = ProgressDialog.show(OnVirtualGymPTSessionLogin.this, "", "A carregar treinos disponíveis.\n\nPor favor aguarde...");
		}
		catch(RuntimeException e)
		{
			prefs.edit().remove("loginUser").commit();
			editTextPassword.setText("");
			editTextUsername.setText("");
			editTextUsernameRFID.setText("");
			if(checkIfExistLoginClassActivityOnStack())
			{
				Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
				Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
				mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainScreen);
				this.finish();
				return;
				
			}
			else if(checkIfExistLoginUserActivityOnStack())
			{
				Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
				Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
				mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainScreen);
				this.finish();
				return;				
				
			}
			else if(checkIfExistPtLoginActivityOnStack())
			{
				Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
				Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
				mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainScreen);
				this.finish();
				return;				
				
			}
			
			return;
		}

		try {

			// This builds a body from the still-empty object and dismisses the dialog. The body is
			// rebuilt at the end of the next block once the fields are added; if that block throws
			// first, the request carries the body as built so far.
			entity = new StringEntity(jsonParams.toString(),"UTF-8");
			if(progressDialog!=null)
				progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Disabled to stop a second submit; onSuccess, onFailure and the dialogs turn it back on.
		buttonLogin.setEnabled(false);
		try 
		{
		    jsonParams.put("gymName", prefs.getString("gymName",""));	
			if (buttonOrCard==2)
			{
				valorEditText = editTextUsername.getText().toString();
				if (valorEditText.length()==0)
					valorEditText = editTextUsernameRFID.getText().toString();
							
				jsonParams.put("tagRFID", valorEditText.trim());
			}
			else if (tipoLogin.equals("Credências de entrada na aplicação"))
			{
				jsonParams.put("username", editTextUsername.getText().toString());
				jsonParams.put("password", editTextPassword.getText().toString());
			}
			else if (tipoLogin.equals("Número de Sócio"))
				jsonParams.put("numSocio", editTextNumSocio.getText().toString());

			// On API 23 and up, getMacAddr reads the wlan0 interface and never returns null. Below
			// API 23, WifiManager reports a MAC only while connected, and a null result falls back
			// to eth0, so the ethernet path only applies there.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				macAdressWiFi = getMacAddr();
			else macAdressWiFi = getMacAddress(getBaseContext());
			// The address is also kept in prefs under valorMacAdress, overwritten by the ethernet
			// value when that fallback is taken.
			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
			if (macAdressWiFi==null)
			{
				macAdressWiFi = getMacAddressEthernet();
				prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
			}
			jsonParams.put("macAddress", macAdressWiFi);
			entity = new StringEntity(jsonParams.toString(),"UTF-8");
		} catch (Exception e) 
		{
			e.printStackTrace();
		}

		// POSTs the JSON body to getLoginPt. The handlers touch views directly, relying on the
		// async HTTP library delivering callbacks on the thread that created the handler, here the
		// UI thread.
		RestClient.postJson(getBaseContext(), "https://api.gymservice.example/tablet/", "apiPTServices.php?method=getLoginPt", entity, new AsyncHttpResponseHandler() {

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// A decoding failure leaves stringResponse empty, which JSONObject rejects, so the
				// JSONException branch below reports it.
				correctFocus();
				buttonLogin.setEnabled(true);
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
				progressBar.setVisibility(View.GONE);
				// Both collections are recreated per response so earlier durations are not sent
				// again.
				duracaoAulaPt = new HashMap<String, String>();
				duracaoAulaPtList = new ArrayList<String>();
				SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
				try 
				{
					JSONObject json = new JSONObject(stringResponse);
					// The returned token is stored as accessToken, even when the login itself
					// failed.
					if (json.has("token"))
					   prefs.edit().putString("accessToken",json.getString("token")).apply();
					// successGetLoginPt decides the outcome: 0 shows a failure dialog, 1 continues
					// to the session screen, 6 means the session pack is used up. Any other value
					// shows the server's "message" if present, or a generic failure.
					if (Integer.parseInt(json.getString("successGetLoginPt"))==0)
					{
						showAlertDialogMessage("Falha ao realizar o login.", "Por favor, tente novamente.");
					}
					else if (Integer.parseInt(json.getString("successGetLoginPt"))==1)
					{
						// Each loop keeps only the last row. Example: two getUserTablet rows leave
						// nomeUser and numeroSocio from the second row.
						JSONArray json_arrayData = new JSONObject(stringResponse).getJSONArray("getUserTablet");
						for (int i = 0; i < json_arrayData.length(); i++) 
    				    {
							JSONObject json_data = json_arrayData.getJSONObject(i);
							nomeUser = json_data.getString("nome");
							numeroSocio = json_data.getString("numSocio");
    					}
						JSONArray json_arrayData_client_manager = new JSONObject(stringResponse).getJSONArray("getClientManagerTablet");
						for (int i = 0; i < json_arrayData_client_manager.length(); i++) 
    				    {
							JSONObject json_data_client_manager = json_arrayData_client_manager.getJSONObject(i);
							numeroFuncinario = json_data_client_manager.getString("numFuncionario");
							nickName = json_data_client_manager.getString("nickname");
						}
							// getSessionOfUser starts the session screen with versionOfPt "1" and
							// an idPagamentoSessoes→duracao map. Example: rows (12, 60) and (15,
							// 30) give {12=60, 15=30}, and a repeated id keeps its last duracao.
							// Failing that, getPtTablet starts it with versionOfPt "0" and a plain
							// duration list. If neither key is present, no screen is started.
							if (new JSONObject(stringResponse).has("getSessionOfUser"))
							{
								JSONArray json_arrayData_session_of_user = new JSONObject(stringResponse).getJSONArray("getSessionOfUser");
								for (int i = 0; i < json_arrayData_session_of_user.length(); i++) 
		    				    {
									JSONObject json_data_Session_of_user = json_arrayData_session_of_user.getJSONObject(i);
									idPagamentoSessoes = json_data_Session_of_user.getString("idPagamentoSessoes");
									duracao = json_data_Session_of_user.getString("duracao");
									duracaoAulaPt.put(idPagamentoSessoes, duracao);
								}
								Intent myIntent = new Intent(OnVirtualGymPTSessionLogin.this, OnVirtualGymPtSession.class);
					 			myIntent.putExtra("versionOfPt", "1"); //Optional parameters
					 			myIntent.putExtra("nomeUser", nomeUser); //Optional parameters
					 			myIntent.putExtra("numeroSocio", numeroSocio);
					 			myIntent.putExtra("numeroFuncinario", numeroFuncinario);
					 			myIntent.putExtra("nickName", nickName);
					 			myIntent.putExtra("mylist", duracaoAulaPt);
					 			OnVirtualGymPTSessionLogin.this.startActivity(myIntent);
					 			OnVirtualGymPTSessionLogin.this.finish();	

							}
							else if (new JSONObject(stringResponse).has("getPtTablet"))
							{
								JSONArray json_arrayData_Pt = new JSONObject(stringResponse).getJSONArray("getPtTablet");
								for (int i = 0; i < json_arrayData_Pt.length(); i++) 
		    				    {
									JSONObject json_data_pt = json_arrayData_Pt.getJSONObject(i);
									duracaoAulaPtList.add(json_data_pt.getString("duracao"));
								}
								Intent myIntent = new Intent(OnVirtualGymPTSessionLogin.this, OnVirtualGymPtSession.class);
					 			myIntent.putExtra("versionOfPt", "0"); //Optional parameters
					 			myIntent.putExtra("nomeUser", nomeUser); //Optional parameters
					 			myIntent.putExtra("numeroSocio", numeroSocio);
					 			myIntent.putExtra("numeroFuncinario", numeroFuncinario);
					 			myIntent.putExtra("nickName", nickName);
					 			myIntent.putExtra("mylist", duracaoAulaPtList);
					 			OnVirtualGymPTSessionLogin.this.startActivity(myIntent);
					 			OnVirtualGymPTSessionLogin.this.finish();														
							}
							
					}
					else if (Integer.parseInt(json.getString("successGetLoginPt"))==6)
					{
						// Code 6 shows a plain message unless "UMSports" is listed in
						// Constants.VERIFY_GYM_PT. In that case askOnDialog offers to book anyway,
						// and the button stays disabled with progress shown until the dialog is
						// answered.
						boolean verificaGinasio = false;
	    				for (int i = 0; i < Constants.VERIFY_GYM_PT.length; i++) {
							if (Constants.VERIFY_GYM_PT[i].equals("UMSports"))
							{
								verificaGinasio = true;
								break;
							}
						}
						if (!verificaGinasio)
							showAlertDialogMessage("Pack de sessões esgotadas.", "Você já esgotou todas as sessões de PT disponíveis para reserva.\n\nPor favor dirija-se ao seu Personal Trainer para mais informações.");
						else
						{
							progressBar.setVisibility(View.VISIBLE);
							buttonLogin.setEnabled(false);
	    					askOnDialog("Pack de sessões esgotadas.", "Você já esgotou todas as sessões de PT disponíveis para reserva.\n\nMesmo assim deseja retirar uma reserva de sessão de PT?",json);
						}

					}
					else if (new JSONObject(stringResponse).has("message"))
					{
						showAlertDialogMessage("Falha ao realizar o login.", new JSONObject(stringResponse).getString("message"));				
					}
					else
					{
						showAlertDialogMessage("Falha ao realizar o login.", "Lamentamos, mas não foi possivel efectuar o login.\nPor favor, tente novamente!");
					}
					
					// Parse some other employees info
					if (Integer.parseInt(json.getString("successGetLoginPt"))!=0 && new JSONObject(stringResponse).has("getOtherPtEmployees")) {
						otherEmpIDs.clear();
						otherEmpDescs.clear();
						JSONArray getOtherPtEmployees = new JSONObject(stringResponse).getJSONArray("getOtherPtEmployees");
						for (int i = 0; i < getOtherPtEmployees.length(); i++) {
							JSONObject row = getOtherPtEmployees.getJSONObject(i);
							otherEmpIDs.add(row.getString("numFuncionario"));
							otherEmpDescs.add(row.getString("nickname"));
						}
					}
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
					prefs.edit().putString("ptSession", "SIM").apply();
					Toast.makeText(getBaseContext(), "Falha ao realizar o login.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();			
				}
			}

			// Transport or HTTP error: the UI is restored for another attempt and nothing is
			// stored.
			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				progressBar.setVisibility(View.GONE);
				buttonLogin.setEnabled(true);
				correctFocus();
				Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The dialog cannot be cancelled, so only SIM or NÃO close it. SIM acts only if the response
	 * has getPtTablet: it requires getUserTablet and getClientManagerTablet and rebuilds the same
	 * extras as the success path, with versionOfPt "0" and CLEAR_TOP. A missing array is only
	 * logged and leaves the user here. NÃO clears every field and resets the button and progress.
	 */
	private void askOnDialog(String title, String message, final JSONObject json)
	{
		duracaoAulaPtList = new ArrayList<String>();
		AlertDialog.Builder builder;
		// The Material alert theme is used from API 21; older devices get the default dialog
		// style.
		if(Build.VERSION.SDK_INT >= 21)
			builder = new AlertDialog.Builder(OnVirtualGymPTSessionLogin.this, android.R.style.Theme_Material_Dialog_Alert);
		else builder = new AlertDialog.Builder(OnVirtualGymPTSessionLogin.this);
		builder.setCancelable(false);
		builder.setTitle(title).setMessage(message)
		.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				buttonLogin.setEnabled(true);
				progressBar.setVisibility(View.GONE);
				try {
					if (json.has("getPtTablet"))
					{
						JSONArray json_arrayData = json.getJSONArray("getUserTablet");
						for (int i = 0; i < json_arrayData.length(); i++) 
					    {
							JSONObject json_data = json_arrayData.getJSONObject(i);
							nomeUser = json_data.getString("nome");
							numeroSocio = json_data.getString("numSocio");
						}
						JSONArray json_arrayData_client_manager = json.getJSONArray("getClientManagerTablet");
						for (int i = 0; i < json_arrayData_client_manager.length(); i++) 
					    {
							JSONObject json_data_client_manager = json_arrayData_client_manager.getJSONObject(i);
							numeroFuncinario = json_data_client_manager.getString("numFuncionario");
							nickName = json_data_client_manager.getString("nickname");
						}
						JSONArray json_arrayData_Pt = json.getJSONArray("getPtTablet");
						for (int i = 0; i < json_arrayData_Pt.length(); i++) 
					    {
							JSONObject json_data_pt = json_arrayData_Pt.getJSONObject(i);
							duracaoAulaPtList.add(json_data_pt.getString("duracao"));
						}
						Intent myIntent = new Intent(OnVirtualGymPTSessionLogin.this, OnVirtualGymPtSession.class);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 			myIntent.putExtra("versionOfPt", "0"); //Optional parameters
			 			myIntent.putExtra("nomeUser", nomeUser); //Optional parameters
			 			myIntent.putExtra("numeroSocio", numeroSocio);
			 			myIntent.putExtra("numeroFuncinario", numeroFuncinario);
			 			myIntent.putExtra("nickName", nickName);
			 			myIntent.putExtra("mylist", duracaoAulaPtList);
			 			OnVirtualGymPTSessionLogin.this.startActivity(myIntent);
			 			OnVirtualGymPTSessionLogin.this.finish();														
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}                     		        	
            }
		}).setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editTextPassword.setText("");
				editTextUsername.setText("");
				editTextUsernameRFID.setText("");
				editTextNumSocio.setText("");	    	
				buttonLogin.setEnabled(true);
				progressBar.setVisibility(View.GONE);
            }
		}).setIcon(android.R.drawable.ic_dialog_alert).show();
		
	}
	
	/**
	 * true shows the normal login panel and side menu; false hides both and shows the
	 * invalid-licence panel.
	 */
	public void makeValid(boolean bool)
	{
		ListView listViewMenu = (ListView) findViewById(R.id.listViewMenu);
		if(bool){
			
			valid.setVisibility(View.VISIBLE);
			listViewMenu.setVisibility(View.VISIBLE);
			invalid.setVisibility(View.GONE);
		}else{
			valid.setVisibility(View.GONE);
			listViewMenu.setVisibility(View.GONE);
			invalid.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Retry target for the repeat-request panel. It repeats the same guard onCreate uses, so
	 * nothing is sent once "MAC" is stored or the intent says MACADRESS "sim".
	 */
	public void repetirPedido(View v)
	{
		try {
			SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			if (!prefs.contains("MAC"))
			{
				Bundle getBundle = getIntent().getExtras();
				if (getBundle!=null)
				{
					if (!"sim".equals(getBundle.getString("MACADRESS")))
					{
						makeValid(false);
						validateMacAdress();
					}
				}
				else
				{
					makeValid(false);
					validateMacAdress();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Ok clears loginUser and the fields, re-enables login and writes ClicarOk. After 10 seconds
	 * the timer checks that key: if Ok was not pressed, it clears the same state and dismisses the
	 * dialog. Either way it re-enables login and removes ClicarOk for the next dialog. Example: Ok
	 * at 3 s sets the key, so at 10 s the timer skips the dismiss and only removes the key.
	 * Exceptions from show are ignored and the timer still runs.
	 */
	private void showAlertDialogMessage(String title, String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				OnVirtualGymPTSessionLogin.this);
		final  SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton("Ok",	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
                    {
                        prefs.edit().remove("loginUser").commit();
                        editTextUsername.setText("");
                        editTextPassword.setText("");
                        editTextUsernameRFID.setText("");
                        buttonLogin.setEnabled(true);
                        prefs.edit().putString("ClicarOk","NAO").commit();
					}
				});	
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		final AlertDialog  alertDialog =  builder.create();
		try{
			alertDialog.show();
		}
		catch(Exception e)
		{
			
		}
		@SuppressWarnings("unused")
		CountDownTimer ct = new CountDownTimer(10000, 1000) {

		    public void onTick(long millisUntilFinished) {
		    }

		    public void onFinish() 
		    {
		    	if (!(alertDialog==null))
		    	{
		    		if (!prefs.contains("ClicarOk")) 
		    		{
						prefs.edit().remove("loginUser").commit();
						editTextUsername.setText("");
						editTextPassword.setText("");
						editTextUsernameRFID.setText("");
						alertDialog.dismiss();
	    		}
			}
		    	buttonLogin.setEnabled(true);
		    	prefs.edit().remove("ClicarOk").commit();
		    }
		}.start();
		
		
	}	

	/**
	 * Opens the session screen with CLEAR_TOP and none of the login extras, then finishes this
	 * one.
	 */
	public void startChooseClasses(View view)
	{
		Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPtSession.class);
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainScreen);
		OnVirtualGymPTSessionLogin.this.finish();		
	}
	
	 /**
	  * Acts only while an input method is taking text. getCurrentFocus can be null when nothing
	  * has focus; the resulting exception is caught and logged.
	  */
	 private void hideKeyboard() 
	 {  
	        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        try
	        {
	        	if (inputManager.isAcceptingText())
	        	{
	        		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        	}       	
	        }
	        catch (Exception e) {
				e.printStackTrace();
			}
	}
	 /**
	  * Connect-button handler. The fixed code in the password or member-number field opens the
	  * update screen, and onlyCode resets to the card layout. Otherwise the fields required by
	  * tipoLogin are checked before a mode 1 login. Unlike the Enter handlers it never sends a
	  * card tag.
	  */
	 public void connectToServer_DataBasePT(View v) throws UnsupportedEncodingException,JSONException  
	 {   
		 hideKeyboard();
		 SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		 if (editTextPassword.getText().toString().equals("1234598765"))
			{		
			 editTextPassword.setText("");
			 Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
			  mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  startActivity(mainScreen);
			}
			else if (editTextNumSocio.getText().toString().equals("1234598765")) 
			{		
			  editTextNumSocio.setText("");
			  Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
			  mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  startActivity(mainScreen);
			}
			else if (prefs.contains("onlyCode"))
			{
				if (editTextPassword.getText().toString().equals("1234598765"))
				{
					editTextPassword.setText("");
					prefs.edit().remove("loginUser").commit();
					Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
					mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainScreen);
				}
				else
				{
					linearLayoutSessaoPt.setVisibility(View.GONE);
					textViewPasseCartao.setVisibility(View.VISIBLE);
					bt_connect.setVisibility(View.GONE);
					editTextUsername.setVisibility(View.GONE);
					editTextPassword.setVisibility(View.GONE);
					linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
					editTextPassword.setText("");
					editTextUsername.setText("");
					editTextUsernameRFID.setText("");
					prefs.edit().remove("onlyCode").commit();
				}
			}
		    else if (editTextPassword.getText().toString().equals("1234598765"))
			{
				editTextPassword.setText("");
				prefs.edit().remove("loginUser").commit();
				Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
				mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainScreen);
			}
			else
		 	{				
				if (tipoLogin.equals("Credências de entrada na aplicação"))
				{
					if (editTextPassword.length()==0)
					{
						Toast.makeText(this, "Introduza a sua password.", Toast.LENGTH_SHORT).show();
						return;
					}
					else if (editTextUsername.length()==0)
					{
						Toast.makeText(this, "Introduza o seu username.", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				else
				{
					if (editTextNumSocio.length()==0)
					{
						Toast.makeText(this, "Introduza o seu numero de sócio.", Toast.LENGTH_SHORT).show();
						return;
					}					
				}
	    		progressBar.setVisibility(View.VISIBLE);
	    		goToPtReservation(1);
			}
	}
	 
	/**
	 * Filled from the last row of each response array and passed to OnVirtualGymPtSession as
	 * extras.
	 */
	private String nomeUser;
	private String numeroSocio;
	private String numeroFuncinario;
	private String nickName;
	private String idPagamentoSessoes;
	private String duracao;
	/**
	 * Both the map and the list are HashMap and ArrayList values passed through the Serializable
	 * putExtra overload.
	 */
	HashMap<String, String> duracaoAulaPt;
	ArrayList<String> duracaoAulaPtList;

	/**
	 * GETs checkLicenseTablets with gymName and this device's MAC. successCheckLicenseTablets 1
	 * enables the screen and stores the first row's codigo in
	 * ConstantsNew.LOGIN_FUNCIONARIO_AULAS. Any other result, a parse error or a network failure
	 * keeps the screen invalid, shows the retry panel and a toast, and opens a dialog showing the
	 * MAC that was sent.
	 */
	public void validateMacAdress() throws JSONException, UnsupportedEncodingException
	{
		// The retry panel is hidden while the request is in flight and shown again on any failure.
		linearLayoutRepeatRequest.setVisibility(View.GONE);
		final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			macAdressWiFi = getMacAddr();
		else
		    macAdressWiFi = getMacAddress(getBaseContext());
		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		if (macAdressWiFi==null)
		{
			macAdressWiFi = getMacAddressEthernet();
			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		}	

		RequestParams params = new RequestParams();
		params.put("method", "checkLicenseTablets");
		params.put("gymName", prefs.getString("gymName", ""));
		params.put("macAddress", macAdressWiFi);
		RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
				try {
					JSONObject json = new JSONObject(stringResponse);
					if (Integer.parseInt(json.getString("successCheckLicenseTablets"))==1)
					{
						makeValid(true);
						ConstantsNew.LOGIN_FUNCIONARIO_AULAS = json.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigo");
					}
					else
					{
						makeValid(false);
						Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
						linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
						showAlertDialogMessage("Erro", ""+macAdressWiFi);		
					}
				} catch (JSONException e) {
					e.printStackTrace();
					makeValid(false);
					linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
					Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
					showAlertDialogMessage("Erro", ""+macAdressWiFi);		
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
				Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
				showAlertDialogMessage("Erro", ""+macAdressWiFi);
				makeValid(false);
			}
		});
	}	
	/**
	 * Opens registration and finishes this screen, so coming back creates a new one and runs
	 * onCreate again.
	 */
	public void changeToRegistActivity(View v)
	{
		Intent registScreen = new Intent(getApplicationContext(), OnVirtualGymRegistActivity.class);
		OnVirtualGymPTSessionLogin.this.startActivity(registScreen);
		OnVirtualGymPTSessionLogin.this.finish();		
	}
	
	/**
	 * Returns a MAC only when Wi-Fi is enabled and the supplicant state maps to CONNECTED or
	 * OBTAINING_IPADDR. Otherwise it returns null, which makes the callers fall back to eth0.
	 */
	public String getMacAddress(Context context) 
	{
        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wimanager.isWifiEnabled()) 
        {
            WifiInfo wifiInfo = wimanager.getConnectionInfo();
            if (wifiInfo != null) 
            {
                NetworkInfo.DetailedState state=WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) 
                {
                    return wifiInfo.getMacAddress();
                }
            }
        }
        return null;
    }
	
	/**
	 * Reads the whole file in 1024-char chunks into one string; a missing file throws IOException
	 * to the caller.
	 */
	public static String loadFileAsString(String fileName) throws java.io.IOException 
	 {
	    StringBuffer fileData = new StringBuffer(1000);
	    BufferedReader reader = new BufferedReader(new FileReader(fileName));
	    char[] buf = new char[1024];
	    int numRead = 0;
	    while ((numRead = reader.read(buf)) != -1) {
	        String readData = String.valueOf(buf, 0, numRead);
	        fileData.append(readData);
	    }
	    reader.close();
	    return fileData.toString();
	 }
	
	/**
	 * Reads the eth0 address file, uppercases it and keeps the first 17 characters, the length of
	 * "AA:BB:CC:DD:EE:FF", which drops the trailing newline. If the file cannot be read, the error
	 * is logged and null is returned.
	 */
	public String getMacAddressEthernet()
	{
		String macAddress = null;
		try {
		    String macA =  loadFileAsString("/sys/class/net/eth0/address").toUpperCase();
		    macAddress =  macA.substring (0, 17);
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return macAddress;
			 
	}
	
	/**
	 * Looks only at the interface named wlan0 and returns "" if it has no hardware address. Bytes
	 * are written as lowercase hex without zero padding, so 0x0A, 0x1B gives "a:1b". With no wlan0
	 * or on any exception, it returns the fixed string "02:00:00:00:00:00".
	 */
	public static String getMacAddr() {
	    try {
	        List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface nif : all) {
	            if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

	            byte[] macBytes = nif.getHardwareAddress();
	            if (macBytes == null) {
	                return "";
	            }

	            StringBuilder res1 = new StringBuilder();
	            for (byte b : macBytes) {
	                res1.append(Integer.toHexString(b & 0xFF) + ":");
	            }

	            if (res1.length() > 0) {
	                res1.deleteCharAt(res1.length() - 1);
	            }
	            return res1.toString();
	        }
	    } catch (Exception ex) {
	    }
	    return "02:00:00:00:00:00";
	}
	
	/**
	 * Action of the PendingIntent sent with the permission result; broadcastReceiverPtLogin
	 * matches on it.
	 */
	public final String ACTION_USB_PERMISSION = "com.peltelin.UMSports.OnVirtualGymPTSessionLogin.USB_PERMISSION";

	/**
	 * Requests permission for the first attached device whose vendor id equals VendorIDRFID parsed
	 * as an int, with "0" as the default. The answer arrives later as an ACTION_USB_PERMISSION
	 * broadcast. With no match, no request is made.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void onClickStart() 
	{
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",Context.MODE_PRIVATE);
		HashMap<String, UsbDevice> usbDevices = new HashMap<String, UsbDevice>();
		usbDevices = usbManager.getDeviceList();
		if (!usbDevices.isEmpty()) 
		{
			for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) 
			{
				device = entry.getValue();
				int deviceVID = device.getVendorId();
				if (deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) 
				{
					device = entry.getValue();
		
					PendingIntent pi = PendingIntent.getBroadcast(this, 0,
							new Intent(ACTION_USB_PERMISSION), 0);

					usbManager.requestPermission(device, pi);
					break;
				} 
			}
		}
	}
	 
	 /**
	  * Called by the serial library with each chunk read. While loginUser is set, data is dropped,
	  * and loginUser is cleared once the card field is empty so the next read is accepted.
	  * Otherwise the bytes are decoded as UTF-8 and handed to tvAppend, which moves the work to
	  * the UI thread.
	  */
	 UsbSerialInterface.UsbReadCallback mCallbackPtSession = new UsbSerialInterface.UsbReadCallback() { //Defining a Callback which triggers whenever data is read.
			@Override
			public void onReceivedData(byte[] bytes) {
				SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
				String data;
				
				try {
					if (prefs.contains("loginUser"))
		            {
		            	if (editTextUsernameRFID.getText().toString().length()==0)
		            		prefs.edit().remove("loginUser").commit();
		            }    
					else
					{
						data = new String(bytes, "UTF-8");
						data.concat("/n");
						tvAppend(editTextUsernameRFID, data);	
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
      };
      
	/**
	 * A card number can arrive in several chunks, so each chunk is appended and the login runs
	 * only when a chunk contains a comma or newline. With TipoRFID "DECIMAL", the trimmed field
	 * text is first read as hex. Example: "AB12\n" trims to "AB12", which becomes 43794. A non-hex
	 * character shows the card read error toast instead of logging in.
	 */
	private void tvAppend(EditText tv, CharSequence text) 
    {
        final EditText ftv = tv;
        final CharSequence ftext = text;
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
                if (prefs.contains("loginUser"))
                {
                	if (editTextUsernameRFID.getText().toString().length()==0)
                        prefs.edit().remove("loginUser").commit();
                }    
        		else
        		{
                    ftv.append(ftext);
                    if ((ftext.toString().contains(",")) || ftext.toString().contains("\n"))
                    {
                    	try 
                    	{
                    		if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL"))
                        		{
                        		
                        			long i = OnVirtualGymPTSessionLogin.hex2decimal(editTextUsernameRFID.getText().toString().trim());
                        			editTextUsernameRFID.setText(""+i);
                        		
                        		}
                        		goToPtReservation(2);
						} catch (NumberFormatException e) {
							Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
						}
 
                    }
        		}
            }
        });
    }  
	
	/**
	 * Reads s as unsigned hex, case-insensitive: "1F" gives 1×16 + 15 = 31. An empty string gives
	 * 0, and any non-hex character throws NumberFormatException. More than 16 digits overflow the
	 * long.
	 */
	public static long hex2decimal(String s) {
	    String digits = "0123456789ABCDEF";
	    s = s.toUpperCase();
	    long val = 0;
	    for (int i = 0; i < s.length(); i++) {
	        char c = s.charAt(i);
	        int d = digits.indexOf(c);
	        if (d < 0)
	            throw new NumberFormatException(s);
	        val = 16*val + d;
	    }
	    return val;
	}
	
	/**
	 * Looks only at the top task from getRunningTasks(1), logs its base and top activity, and
	 * returns true if the top's short name contains "VirtualGymLoginClassActivity". Any Throwable
	 * is logged and gives false.
	 */
	public Boolean checkIfExistLoginClassActivityOnStack(){
	    try {
	        ActivityManager mngr = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
	        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(1);

	        for (ActivityManager.RunningTaskInfo aTaskList : taskList){
	            Log.i("login activity =", "===============================");
	            Log.i("login activity =", "aTask.baseActivity: "+aTaskList.baseActivity.flattenToShortString());
	            Log.i("login activity =", "aTask.baseActivity: "+aTaskList.baseActivity.getClassName());
	            Log.i("login activity =", "aTask.topActivity: "+aTaskList.topActivity.flattenToShortString());
	            Log.i("login activity =", "aTask.topActivity: "+aTaskList.topActivity.getClassName());
	            Log.i("login activity =", "===============================");
	            if(aTaskList.topActivity.flattenToShortString().contains("VirtualGymLoginClassActivity"))
	                return true;
	        }
	    } catch (Throwable t) {
	        Log.i("MAINACTIVITY", "Throwable caught: "
	                + t.getMessage(), t);
	    }
	    return false;
	}
	
	/**
	 * Same top-task check as above, but matching "VirtualGymLoginActivity".
	 */
	public Boolean checkIfExistLoginUserActivityOnStack(){
	    try {
	        ActivityManager mngr = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
	        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(1);

	        for (ActivityManager.RunningTaskInfo aTaskList : taskList){
	            Log.i("login activity =", "===============================");
	            Log.i("login activity =", "aTask.baseActivity: "+aTaskList.baseActivity.flattenToShortString());
	            Log.i("login activity =", "aTask.baseActivity: "+aTaskList.baseActivity.getClassName());
	            Log.i("login activity =", "aTask.topActivity: "+aTaskList.topActivity.flattenToShortString());
	            Log.i("login activity =", "aTask.topActivity: "+aTaskList.topActivity.getClassName());
	            Log.i("login activity =", "===============================");
	            if(aTaskList.topActivity.flattenToShortString().contains("VirtualGymLoginActivity"))
	                return true;
	        }
	    } catch (Throwable t) {
	        Log.i("MAINACTIVITY", "Throwable caught: "
	                + t.getMessage(), t);
	    }
	    return false;
	}
	
	/**
	 * Same top-task check as above, but matching this class's name.
	 */
	public Boolean checkIfExistPtLoginActivityOnStack(){
	    try {
	        ActivityManager mngr = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
	        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(1);

	        for (ActivityManager.RunningTaskInfo aTaskList : taskList){
	            Log.i("login activity =", "===============================");
	            Log.i("login activity =", "aTask.baseActivity: "+aTaskList.baseActivity.flattenToShortString());
	            Log.i("login activity =", "aTask.baseActivity: "+aTaskList.baseActivity.getClassName());
	            Log.i("login activity =", "aTask.topActivity: "+aTaskList.topActivity.flattenToShortString());
	            Log.i("login activity =", "aTask.topActivity: "+aTaskList.topActivity.getClassName());
	            Log.i("login activity =", "===============================");
	            if(aTaskList.topActivity.flattenToShortString().contains("OnVirtualGymPTSessionLogin"))
	                return true;
	        }
	    } catch (Throwable t) {
	        Log.i("MAINACTIVITY", "Throwable caught: "
	                + t.getMessage(), t);
	    }
	    return false;
	}
	
	/**
	 * On a granted permission for a device whose vendor id matches VendorIDRFID, it opens a
	 * connection on interface 0. Then it sets 9600 baud, 8 data bits, 1 stop bit, no parity and no
	 * flow control, and starts reading into mCallbackPtSession. createUsbSerialDevice gives null
	 * when the library has no driver for the device, and then nothing is opened. Errors are only
	 * logged.
	 */
	BroadcastReceiver broadcastReceiverPtLogin = new BroadcastReceiver() {
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	 public void onReceive(Context context, Intent intent) {
	  String action = intent.getAction();
	  if (ACTION_USB_PERMISSION.equals(action)) 
	  {
		  synchronized (this) 
		  {
			  UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) 
				{
					{
						try
						{

							SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",Context.MODE_PRIVATE);
							if (device.getVendorId() == Integer.parseInt(prefs.getString("VendorIDRFID", "0")))
							{
								UsbDeviceConnection connection = usbManager.openDevice(device);
								serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection, 0);
								if (serialPort != null) 
								{
									if (serialPort.open()) 
									{ 
										serialPort.setBaudRate(9600);
										serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
										serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
										serialPort.setParity(UsbSerialInterface.PARITY_NONE);
										serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
										serialPort.read(mCallbackPtSession);
									} 
								} 
							}
						} catch (Exception e) 
						{

						  	e.printStackTrace();
						}
				 }
		  
				}
		  }
	  }
	 }
	};	
	
}
