/*
 * Runs a member login screen for a gym tablet. Stored preferences decide which inputs are shown: a
 * member-number field, a username and password pair, or a card field fed by a USB serial reader.
 * Typed input, the connect button and card bytes all end in loginUser or loginUserWOutPassword,
 * which post to the backend and save the member's data on success. loadTrainingPlan then fires
 * three requests, and the third reply to reach checkCountHttpResponses opens
 * VirtualGymListExercisesActivity. Every method shares the "com.onvirtualgym.tablet" preferences;
 * their loginUser key stops extra card reads while a login is running, and onlyCard, cardAndLogin,
 * visibleLogin and onlyCode choose the layout. At start a licence check keyed by the device MAC
 * address shows either the valid or the invalid panel.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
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
import com.peltelin.UMSports.library.Alongamentos;
import com.peltelin.UMSports.library.CardioFitness;
import com.peltelin.UMSports.library.ConstantsNew;
import com.peltelin.UMSports.library.ListaPlanoTreino;
import com.peltelin.UMSports.library.Musculacao;
import com.peltelin.UMSports.library.RestClient;
import com.peltelin.UMSports.library.TreinoFuncional;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most work is asynchronous: HTTP callbacks write into the fields below and then call back into
 * this class. Several methods may therefore be in flight at once, and the shared fields
 * (numEsquema, errorMsg, progressDialog, countHttpResponses) hold whatever the most recent
 * callback left.
 */
public class VirtualGymLoginActivity extends Activity {

    /**
     * Runs the five-second check that loadTrainingPlan schedules; reloadTrainingPlan clears what=0
     * messages from this handler.
     */
    private Handler mHandler = new Handler();
    /**
     * makeValid switches valid and invalid depending on the licence result.
     * linearLayoutRepeatRequest is shown only after a failed licence check, so the user can call
     * repetirPedido from it.
     */
    private LinearLayout valid, invalid, linearLayoutLoginFuncionario, linearLayoutPlanoTreino, linearLayoutMain, linearLayoutRepeatRequest;
    private ProgressBar progressBar;
    /**
     * One dialog reference is shared by the login and plan-loading phases. Each
     * ProgressDialog.show overwrites it, and it is later dismissed by reloadTrainingPlan,
     * checkCountHttpResponses, the request failure handlers or onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Member data taken from the most recent login response. numEsquema and errorMsg are reset to
     * null at the start of each attempt, so values from an earlier member never leak into the plan
     * check. tipoLogin holds the login type read from preferences.
     */
    private String id_planoTreino,
            numSocio,
            nome,
            tipoLogin,
            sexo,
            idade,
            dataDeNascimento,
            numEsquema,
            codigo,
            macAdressWiFi,
            errorMsg,
            errorTitle;

    private Button bt_connect,
            bt_regist,
            buttonLogin;

    private TextView versionName,
            textViewPasseCartao;

    private EditText editTextUsername,
            editTextPassword,
            editTextUsernameRFID;

    /**
     * Holds the exercise list that preencherExerciciosPlanoTreino fills; loadTrainingPlan
     * reassigns it before each load.
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    /**
     * Counts the replies from the three plan requests. It is reset to 0 before they are sent and
     * again when it reaches 3.
     */
    private int countHttpResponses = 0;
    /**
     * Plan name and finish date from the login response; they seed the LastTrainingPlan
     * preferences that getTrainingPlans rotates.
     */
    String lastTrainingPlan = "";
    String lastTrainingPlanDate = "";
    /**
     * mCallback sets this true when reader bytes arrive, and every login attempt clears it. The
     * username Enter handler uses it to send the field as a card tag rather than as a member
     * number.
     */
    private Boolean flagCardRead = false;
    /**
     * Width of the side menu as a percentage; onResume reads it from preferences with a default of
     * 30.
     */
    private int sideMenuSize;
    /**
     * Filled by getTrainingPlans with "PLANO x;" entries and saved as listOfPlans.
     */
    StringBuilder planos;

    protected final IntentFilter mIntentFilter = new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * The same action string is used for the PendingIntent in onClickStart and for the receiver
     * filter in onCreate. Both must match, or the permission result never reaches
     * broadcastReceiver.
     */
    public final String ACTION_USB_PERMISSION = "com.peltelin.UMSports.VirtualGymLoginActivity.USB_PERMISSION";
    /**
     * These are set only when a VendorIDRFID key exists. serialPort stays null until permission is
     * granted and the device opens, which is why onDestroy checks it before closing.
     */
    UsbManager usbManager;
    UsbDevice device;
    UsbSerialDevice serialPort = null;
    /**
     * Assigned in onCreate; correctFocus reads it, so correctFocus must not run before onCreate.
     */
    SharedPreferences prefs;
    private TextView gymName;

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // The decor view is captured here so the layout listener below can measure the visible
        // window frame to detect the soft keyboard.
        final View decorView = getWindow().peekDecorView();
        // Every preference key read or written in this class lives in this one preferences file.
        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        flagCardRead = false;
        versionName = (TextView) findViewById(R.id.versionName);
        linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
        valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
        invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);

        linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);

        // When no login type is saved, the screen falls back to member-number login without a
        // password.
        tipoLogin = prefs.getString("tipoLogin", "Número de Sócio");

        // A saved value of 0 hides the choose-class button. The default of -1, or any other value,
        // leaves it visible.
        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);
        if (ModusOperandi == 0) {
            findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
        }

        // A missing package name is only logged; the version label then keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName.setText("VERSÃO ATUAL - " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        editTextUsernameRFID = (EditText) findViewById(R.id.editTextUsernameRFID);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);

        // When the stored gym name contains this fixed substring, the username field accepts free
        // text instead of digits only. The same check follows every later switch to
        // TYPE_CLASS_NUMBER so that it overrides it.
        if (prefs.getString("gymName", "").contains("KALORIAS")) {
            editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }

        textViewPasseCartao = (TextView) findViewById(R.id.textViewPasseCartao);

        bt_connect = (Button) findViewById(R.id.bt_connect);
        linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
        bt_regist = (Button) findViewById(R.id.bt_regist);

        linearLayoutMain = (LinearLayout) findViewById(R.id.ll1);
        buttonLogin = (Button) findViewById(R.id.bt_connect);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        linearLayoutPlanoTreino = (LinearLayout) findViewById(R.id.linearLayoutPlanoTreino);
        // Clears loginUser so a flag left by another screen does not make tvAppend drop the first
        // card read here.
        prefs.edit().remove("loginUser").commit();

        editTextUsernameRFID.setText("");
        editTextPassword.setText("");
        editTextUsername.setText("");

        // Activity = 1 marks this screen as the active one; onBackPressed removes the key.
        prefs.edit().putInt("Activity", 1).commit();
        try {

            // The licence check is skipped once a MAC key is stored. Otherwise, when the launching
            // intent has extras, it runs unless the MACADRESS extra is "sim"; with no extras it
            // always runs. makeValid(false) hides the menu until the reply arrives.
            if (!prefs.contains("MAC")) {
                Bundle getBundle = getIntent().getExtras();
                if (getBundle != null) {
                    String create = getBundle.getString("MACADRESS");
                    if (!create.equals("sim")) {
                        makeValid(false);
                        validateMacAdress();
                    }
                } else {
                    makeValid(false);
                    validateMacAdress();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // With a card reader configured, the flag and all three fields are cleared again before
        // the listeners are attached.
        if (prefs.contains("VendorIDRFID")) {
            prefs.edit().remove("loginUser").commit();
            editTextUsername.setText("");
            editTextPassword.setText("");
            editTextUsernameRFID.setText("");
        }

        // The keyboard is treated as open when the hidden strip below the visible frame is more
        // than 15% of the root height. Example: root 1200 px and frame bottom 700 px give 500 >
        // 180, so open; frame bottom 1150 gives 50, so closed.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                int screenHeight = decorView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;

                // While the keyboard is open, the staff login bar and the version label are hidden
                // in onlyCard mode and in both cardAndLogin variants. When neither mode key
                // exists, nothing changes.
                if (keypadHeight > screenHeight * 0.15) {
                    if (prefs.contains("onlyCard")) {
                        linearLayoutLoginFuncionario.setVisibility(View.GONE);
                        versionName.setVisibility(View.GONE);
                    } else if (prefs.contains("cardAndLogin")) {
                        if (prefs.contains("visibleLogin")) {
                            linearLayoutLoginFuncionario.setVisibility(View.GONE);
                            versionName.setVisibility(View.GONE);
                        } else {
                            linearLayoutLoginFuncionario.setVisibility(View.GONE);
                            versionName.setVisibility(View.GONE);
                        }


                    }
                    // keyboard is opened
                } else {
                    // keyboard is closed
                    if (prefs.contains("onlyCard")) {
                        linearLayoutLoginFuncionario.setVisibility(View.GONE);
                        versionName.setVisibility(View.VISIBLE);
                    } else if (prefs.contains("cardAndLogin")) {
                        if (prefs.contains("visibleLogin")) {
                            linearLayoutLoginFuncionario.setVisibility(View.GONE);
                            versionName.setVisibility(View.VISIBLE);
                        } else {
                            linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
                            versionName.setVisibility(View.VISIBLE);
                        }
                    }


                }
            }
        });

        // Initial layout by mode. onlyCard, and cardAndLogin with visibleLogin, both show the
        // typed login and hide the card field. cardAndLogin without visibleLogin hides the
        // keyboard and shows only the card field and the staff bar. With neither key, the layout
        // file's defaults stay.
        if (prefs.contains("onlyCard")) {
            linearLayoutPlanoTreino.setVisibility(View.GONE);
            buttonLogin.setVisibility(View.VISIBLE);
            editTextPassword.setVisibility(View.VISIBLE);
            editTextUsername.setVisibility(View.VISIBLE);
            bt_regist.setVisibility(View.VISIBLE);
            editTextUsernameRFID.setVisibility(View.GONE);

            linearLayoutLoginFuncionario.setVisibility(View.GONE);

            // Member-number login needs no password or registration button, so those are hidden
            // and the username field gets a numeric keypad.
            if (tipoLogin.equals("Número de Sócio")) {
                editTextPassword.setVisibility(View.GONE);
                bt_regist.setVisibility(View.GONE);
                editTextUsername.setHint("Número de sócio");
                editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);

                if (prefs.getString("gymName", "").contains("KALORIAS")) {
                    editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                }

            } else {
                editTextUsername.setHint("Nome de utilizador");
                editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            }
        } else if (prefs.contains("cardAndLogin")) {

            if (prefs.contains("visibleLogin")) {
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                buttonLogin.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.VISIBLE);
                bt_regist.setVisibility(View.VISIBLE);
                editTextUsernameRFID.setVisibility(View.GONE);

                linearLayoutLoginFuncionario.setVisibility(View.GONE);

                if (tipoLogin.equals("Número de Sócio")) {
                    editTextPassword.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.GONE);
                    editTextUsername.setHint("Número de sócio");
                    editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);

                    if (prefs.getString("gymName", "").contains("KALORIAS")) {
                        editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                    }

                } else {
                    editTextUsername.setHint("Nome de utilizador");
                    editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                }
            } else {
                // The soft keyboard is suppressed in the card-only layout so it does not cover the
                // card prompt.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                buttonLogin.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                bt_regist.setVisibility(View.GONE);
                editTextUsernameRFID.setVisibility(View.VISIBLE);

                linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);

                if (tipoLogin.equals("Número de Sócio")) {
                    editTextPassword.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.GONE);
                    editTextUsername.setHint("Número de sócio");
                    editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);

                    if (prefs.getString("gymName", "").contains("KALORIAS")) {
                        editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                    }

                } else {
                    editTextUsername.setHint("Nome de utilizador");
                    editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                }
            }
        }


        // Tapping the staff bar switches to typed login and sets onlyCode. The next submit then
        // takes the onlyCode branch of each handler: unless the field holds the fixed value that
        // opens OnVirtualGymUpdateApp, that branch restores the card prompt and removes onlyCode.
        linearLayoutLoginFuncionario
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        linearLayoutPlanoTreino.setVisibility(View.GONE);
                        buttonLogin.setVisibility(View.VISIBLE);
                        editTextPassword.setVisibility(View.VISIBLE);
                        editTextUsername.setVisibility(View.VISIBLE);
                        bt_regist.setVisibility(View.GONE);
                        editTextUsernameRFID.setVisibility(View.GONE);

                        linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
                        prefs.edit().putString("onlyCode", "YES").commit();
                        if (tipoLogin.equals("Número de Sócio")) {
                            editTextPassword.setVisibility(View.GONE);
                            bt_regist.setVisibility(View.GONE);
                            editTextUsername.setHint("Número de sócio");
                            editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);

                            if (prefs.getString("gymName", "").contains("KALORIAS")) {
                                editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                            }

                        } else {
                            editTextUsername.setHint("Nome de utilizador");
                            editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                        }
                    }
                });

        // Enter in the password field is checked in this order: the fixed value opens
        // OnVirtualGymUpdateApp; onlyCode restores the card prompt; with a reader configured, any
        // non-empty field sends a card login; an empty password, then an empty username, shows a
        // toast; otherwise a password login runs. Returning true consumes the key; toasts fall
        // through to false.
        editTextPassword.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();
                    // When this exact value is typed, the field is cleared and
                    // OnVirtualGymUpdateApp opens with CLEAR_TOP instead of a login being sent.
                    if (editTextPassword.getText().toString().equals("1234598765")) {
                        editTextPassword.setText("");
                        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);
                        return true;
                    } else if (prefs.contains("onlyCode")) {
                        if (editTextPassword.getText().toString().equals("1234598765")) {
                            editTextPassword.setText("");
                            prefs.edit().remove("loginUser").commit();
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            return true;
                        } else {
                            linearLayoutPlanoTreino.setVisibility(View.GONE);
                            textViewPasseCartao.setVisibility(View.VISIBLE);
                            bt_connect.setVisibility(View.GONE);
                            editTextUsername.setVisibility(View.GONE);
                            bt_regist.setVisibility(View.GONE);
                            editTextPassword.setVisibility(View.GONE);

                            linearLayoutLoginFuncionario
                                    .setVisibility(View.VISIBLE);
                            editTextPassword.setText("");
                            editTextUsername.setText("");
                            editTextUsernameRFID.setText("");
                            prefs.edit().remove("onlyCode").commit();
                            return true;
                        }
                    } else {
                        if (editTextPassword.getText().toString().equals("1234598765")) {
                            editTextPassword.setText("");
                            prefs.edit().remove("loginUser").commit();
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            return true;
                        } else if ((editTextUsername.length() != 0)
                                && prefs.contains("VendorIDRFID")) {
                            try {
                                loginUser(2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            return true;
                        } else if ((editTextPassword.length() != 0)
                                && prefs.contains("VendorIDRFID")) {
                            try {
                                loginUser(2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            return true;
                        } else if (editTextPassword.length() == 0) {
                            Toast.makeText(VirtualGymLoginActivity.this,
                                    "Introduz a tua password.", Toast.LENGTH_SHORT)
                                    .show();
                        } else if (editTextUsername.length() == 0) {
                            Toast.makeText(VirtualGymLoginActivity.this,
                                    "Introduz o teu username.", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            //Estão preenchidos o username-senha e click no botão ok
                            progressBar.setVisibility(View.VISIBLE);
                            try {
                                loginUser(1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            return true;

                        }
                    }
                }
                return false;
            }
        });


        // This username Enter handler is installed only when a reader vendor id is stored; without
        // it, typed submits go through the connect button and connectToServer_DataBasePT.
        if (prefs.contains("VendorIDRFID")) {
            bt_regist.setVisibility(View.GONE);
            editTextUsername.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if ((event.getAction() == KeyEvent.ACTION_DOWN)
                            && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        hideKeyboard();

                        if (editTextPassword.getText().toString().equals("1234598765")) {
                            editTextPassword.setText("");
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            return true;
                        } else if (prefs.contains("onlyCode")) {
                            if (editTextPassword.getText().toString().equals("1234598765")) {
                                editTextPassword.setText("");
                                prefs.edit().remove("loginUser").commit();
                                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(mainScreen);
                                return true;
                            } else {
                                linearLayoutPlanoTreino.setVisibility(View.GONE);
                                textViewPasseCartao.setVisibility(View.VISIBLE);
                                bt_connect.setVisibility(View.GONE);
                                editTextUsername.setVisibility(View.GONE);
                                bt_regist.setVisibility(View.GONE);
                                editTextPassword.setVisibility(View.GONE);

                                linearLayoutLoginFuncionario
                                        .setVisibility(View.VISIBLE);
                                editTextPassword.setText("");
                                editTextUsername.setText("");
                                editTextUsernameRFID.setText("");
                                prefs.edit().remove("onlyCode").commit();
                                return true;
                            }
                        } else {
                            if (editTextPassword.getText().toString().equals("1234598765")) {
                                editTextPassword.setText("");
                                prefs.edit().remove("loginUser").commit();
                                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(mainScreen);
                                return true;
                            } else {

                                // Routing when neither the fixed value nor onlyCode applies: bytes
                                // from the reader send a card login; exactly 10 characters also
                                // send a card login; otherwise tipoLogin decides. Example: "12345"
                                // in member-number mode calls loginUserWOutPassword(1), while
                                // "0001234567" goes to loginUser(2) in either mode.
                                if ((editTextUsername.length() != 0) && (flagCardRead == true)) {
                                    try {
                                        loginUser(2);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                } else if (editTextUsername.length() == 10) {
                                    //Se for feito pin manual com o número do cartão de 10 digitos
                                    try {
                                        loginUser(2);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                } else if (tipoLogin
                                        .equals("Credências de entrada na aplicação")) {
                                    if (editTextUsername.length() == 0) {
                                        Toast.makeText(
                                                VirtualGymLoginActivity.this,
                                                "Introduza o seu username.",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (editTextPassword.length() == 0) {
                                            Toast.makeText(
                                                    VirtualGymLoginActivity.this,
                                                    "Introduza a sua password.",
                                                    Toast.LENGTH_SHORT).show();

                                        } else {
                                            try {
                                                loginUser(1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            return true;
                                        }
                                    }
                                } else if (tipoLogin.equals("Número de Sócio")) {
                                    if (editTextUsername.length() == 0) {
                                        Toast.makeText(
                                                VirtualGymLoginActivity.this,
                                                "Introduza o seu número de sócio.", Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        try {
                                            loginUserWOutPassword(1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    return false;
                }
            });
        }

        // Enter in the card field follows the same order as the other handlers. Any non-empty
        // value is sent as a card tag, with the progress bar shown first.
        editTextUsernameRFID.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();

                    if (editTextUsernameRFID.getText().toString().equals(
                            "1234598765")) {
                        editTextUsernameRFID.setText("");
                        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);
                        return true;
                    } else if (prefs.contains("onlyCode")) {
                        if (editTextUsernameRFID.getText().toString()
                                .equals("1234598765")) {
                            editTextUsernameRFID.setText("");
                            prefs.edit().remove("loginUser").commit();
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            return true;
                        } else {
                            linearLayoutPlanoTreino.setVisibility(View.GONE);
                            textViewPasseCartao.setVisibility(View.VISIBLE);
                            bt_connect.setVisibility(View.GONE);
                            editTextUsername.setVisibility(View.GONE);
                            bt_regist.setVisibility(View.GONE);
                            editTextPassword.setVisibility(View.GONE);

                            linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
                            editTextPassword.setText("");
                            editTextUsername.setText("");
                            editTextUsernameRFID.setText("");
                            prefs.edit().remove("onlyCode").commit();
                            return true;
                        }
                    } else {
                        if (editTextUsernameRFID.getText().toString().equals("1234598765")) {
                            editTextUsernameRFID.setText("");
                            prefs.edit().remove("loginUser").commit();
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            return true;
                        } else if (editTextUsernameRFID.length() == 0) {
                            Toast.makeText(VirtualGymLoginActivity.this,
                                    "Introduz o teu username.", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                            try {
                                loginUser(2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // USB setup runs only with a stored reader vendor id. The receiver is registered before
        // onClickStart asks for permission, so the permission broadcast cannot be missed.
        if (prefs.contains("VendorIDRFID")) {
            usbManager = (UsbManager) getSystemService(USB_SERVICE);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(broadcastReceiver, filter);
            onClickStart();
        }


        // This repeats the login-type setup after every mode branch, so it also applies when
        // neither mode key is stored.
        if (tipoLogin.equals("Número de Sócio")) {
            editTextPassword.setVisibility(View.GONE);
            bt_regist.setVisibility(View.GONE);
            editTextUsername.setHint("Número de sócio");
            editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);

            if (prefs.getString("gymName", "").contains("KALORIAS")) {
                editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            }

        } else {
            editTextUsername.setHint("Nome de utilizador");
            editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }

        // Builds the side menu list; onResume later sizes it from ConstantsNew.allOptions.
        ConstantsNew.configSideMenu(prefs, getApplicationContext(), this,
                (ListView) findViewById(R.id.listViewMenu), "1");
    }

    /**
     * Opens registration and finishes this screen, so Back from registration does not return here.
     */
    public void changeToRegistActivity(View v) {
        Intent registScreen = new Intent(getApplicationContext(),
                OnVirtualGymRegistActivity.class);
        startActivity(registScreen);
        finish();
    }

    /**
     * After the default back handling, removes the Activity marker and any pending loginUser flag
     * so the next screen starts clean.
     */
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        super.onBackPressed();
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
                Context.MODE_PRIVATE);
        prefs.edit().remove("Activity").commit();
        if (prefs.contains("loginUser")) {
            prefs.edit().remove("loginUser").commit();
        }
    }

    /**
     * true shows the valid panel and the side menu and hides the invalid panel; false does the
     * reverse. Licence results and onCreate both call it.
     */
    public void makeValid(boolean bool) {

        ListView listViewMenu = (ListView) findViewById(R.id.listViewMenu);
        if (bool == true) {
            valid.setVisibility(View.VISIBLE);
            listViewMenu.setVisibility(View.VISIBLE);
            invalid.setVisibility(View.GONE);
        } else {
            valid.setVisibility(View.GONE);
            listViewMenu.setVisibility(View.GONE);
            invalid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unregistering is wrapped in a try because the receiver is registered only when a reader is
     * configured, and unregistering an unregistered receiver throws. The dialog is dismissed so it
     * does not outlive the window, and the serial port is closed only if one was opened.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
        }


        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (serialPort != null) {
            onClickStop();
        }

        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * getCurrentFocus can return null when no view has focus; the resulting exception is caught
     * and only logged.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler for the retry button shown after a failed licence check; it repeats the same
     * condition onCreate uses before calling validateMacAdress.
     */
    public void repetirPedido(View v) {
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        try {

            if (!prefs.contains("MAC")) {
                Bundle getBundle = getIntent().getExtras();
                if (getBundle != null) {
                    String create = getBundle.getString("MACADRESS");
                    if (!create.equals("sim")) {
                        makeValid(false);
                        validateMacAdress();
                    }
                } else {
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
     * Connect-button handler. It clears flagCardRead so a typed entry is never taken for a card
     * read, then dispatches on tipoLogin. Any tipoLogin other than the two known strings does
     * nothing.
     */
    public void connectToServer_DataBasePT(View v) throws UnsupportedEncodingException, JSONException {
        flagCardRead = false;
        if (tipoLogin.equals("Credências de entrada na aplicação")) {
            loginWPassword();
            editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            if (prefs.getString("gymName", "").contains("KALORIAS")) {
                editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            }
        } else {
            if (tipoLogin.equals("Número de Sócio")) {
                loginWOutPassword();
                editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
    }

    /**
     * Same order as the password Enter handler but without the card-reader branch: fixed value,
     * onlyCode reset, empty password, empty username, then loginUser(1).
     */
    public void loginWPassword() throws UnsupportedEncodingException, JSONException {
        hideKeyboard();
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
                Context.MODE_PRIVATE);
        if (editTextPassword.getText().toString().equals("1234598765")) {
            editTextPassword.setText("");
            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainScreen);
        } else if (prefs.contains("onlyCode")) {
            if (editTextPassword.getText().toString().equals("1234598765")) {
                editTextPassword.setText("");
                prefs.edit().remove("loginUser").commit();
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
            } else {
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.VISIBLE);
                bt_connect.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                bt_regist.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);

                linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
                editTextPassword.setText("");
                editTextUsername.setText("");
                editTextUsernameRFID.setText("");
                prefs.edit().remove("onlyCode").commit();
            }
        } else {
            if (editTextPassword.getText().toString().equals("1234598765")) {
                editTextPassword.setText("");
                prefs.edit().remove("loginUser").commit();
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
            } else {

                if (editTextPassword.length() == 0) {
                    Toast.makeText(VirtualGymLoginActivity.this,
                            "Introduza a sua password.", Toast.LENGTH_SHORT)
                            .show();
                } else if (editTextUsername.length() == 0) {
                    Toast.makeText(VirtualGymLoginActivity.this,
                            "Introduza o seu username.", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    loginUser(1);
                }
            }
        }
    }

    /**
     * Member-number path of the connect button. Here the fixed value is checked in the username
     * field, not in the password field.
     */
    public void loginWOutPassword() throws JSONException {
        hideKeyboard();
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
                Context.MODE_PRIVATE);
        if (editTextUsername.getText().toString().equals("1234598765")) {
            editTextUsername.setText("");
            prefs.edit().remove("loginUser").commit();
            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainScreen);
        } else if (prefs.contains("onlyCode")) {
            if (editTextUsername.getText().toString().equals("1234598765")) {
                editTextUsername.setText("");
                prefs.edit().remove("loginUser").commit();
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
            } else {
                // The onlyCode reset for this path hides the keyboard, the connect button, the
                // password and, finally, the username field, leaving the staff bar visible.
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                editTextUsername.setText("");
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                editTextUsername.setText("Passe o seu cartão no leitor de cartões.");
                buttonLogin.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.VISIBLE);
                linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                prefs.edit().remove("onlyCode").commit();
            }
        } else {
            if (editTextUsername.getText().toString().equals("1234598765")) {
                editTextUsername.setText("");
                prefs.edit().remove("loginUser").commit();
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
            } else {
                if (editTextUsername.length() == 0) {
                    Toast.makeText(VirtualGymLoginActivity.this,
                            "Introduz o teu número de sócio.", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The button stays disabled until a response handler calls setEnabled(true),
                    // which blocks double submits while the request is in flight.
                    buttonLogin.setEnabled(false);
                    errorMsg = null;
                    errorTitle = null;
                    progressBar.setVisibility(View.VISIBLE);
                    loginUserWOutPassword(1);
                }
            }
        }
    }

    /**
     * Posts the getUserRestrict request for login without a password: the MAC address, then either
     * numSocio (typed) or tagRFID (card), then gymName. The reply is parsed like loginUser's, but
     * keyed on successLogin; a positive numEsquema saves the member and starts loadTrainingPlan.
     */
    private void loginUserWOutPassword(final int buttonOrCard) throws JSONException {
        flagCardRead = false;
        errorMsg = null;
        numEsquema = null;

        progressBar.setVisibility(View.VISIBLE);
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        JSONObject jsonParams = new JSONObject();
        // On API 23 and above the MAC comes from the wlan0 interface; below that WifiManager
        // returns it only while connected. getMacAddr never returns null, so the Ethernet fallback
        // below can only run on the older path.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            macAdressWiFi = getMacAddr();
        } else {
            macAdressWiFi = getMacAddress(getBaseContext());
        }
        prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        if (macAdressWiFi == null) {
            macAdressWiFi = getMacAddressEthernet();
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        }
        jsonParams.put("macAddress", macAdressWiFi);

        // For a card login the username text is preferred, and the card field is used only when
        // the username is empty.
        if (buttonOrCard == 2) {
            String valorEditText = editTextUsername.getText().toString();
            if (valorEditText.length() == 0) {
                valorEditText = editTextUsernameRFID.getText().toString();
            }
            numSocio = valorEditText;
            jsonParams.put("tagRFID", valorEditText);
        } else {
            jsonParams.put("numSocio", editTextUsername.getText().toString());
        }
        jsonParams.put("gymName", prefs.getString("gymName", ""));


        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        Log.d("Url", "https://api.gym-backend.example/app/" + "apiUsers.php?method=getUserRestrict");
        RestClient.postJson(this, "https://api.gym-backend.example/app/", "apiUsers.php?method=getUserRestrict", entity,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {
                        // Focus returns to the field that the next typed or read input should land
                        // in.
                        correctFocus();
                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            prefs.edit().remove("loginUser").commit();
                            editTextUsername.setText("");
                        }
                        try {
                            progressBar.setVisibility(View.GONE);
                            buttonLogin.setEnabled(true);
                            JSONObject json = new JSONObject(stringResponse);

                            // A successLogin of 0 shows a toast for card reads or a dialog for
                            // typed input. The early return skips both the plan check and the
                            // error dialog below.
                            if (Integer.parseInt(json.getString("successLogin")) == 0) {
                                //Login inválido
                                if (buttonOrCard == 2) {
                                    showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
                                } else {
                                    //Login com username+senha
                                    showAlertDialogMessage("Falha Login", "A tua identificação está incorreta.");
                                }
                                return;
                            } else {
                                // apply writes the token in memory at once, so the plan requests
                                // that read accessToken moments later already see it.
                                prefs.edit().putString("accessToken", json.getString("token")).apply();
                                editTextUsername.setEnabled(true);

                                JSONObject obj = new JSONObject(stringResponse);
                                JSONArray json_UserData = obj
                                        .getJSONArray("getUser");

                                // Each row overwrites the same fields, so when the array has
                                // several rows the last one wins. A literal "null" plan id clears
                                // both the plan id and numEsquema, which later yields "Plano
                                // inexistente".
                                for (int i = 0; i < json_UserData.length(); i++) {
                                    JSONObject userData = json_UserData
                                            .getJSONObject(i);
                                    numSocio = userData.getString("numSocio");
                                    nome = userData.getString("nome");
                                    codigo = userData.getString("codigo");
                                    sexo = userData.getString("sexo");
                                    idade = userData.getString("idade");
                                    dataDeNascimento = userData.getString("dataDeNascimento");
                                    id_planoTreino = userData.getString("MAX(id_planoTreino)");
                                    numEsquema = userData.getString("MAX(numEsquema)");
                                    lastTrainingPlan = userData.getString("nomePlano");
                                    lastTrainingPlanDate = userData.getString("dataFinalizacaoPlano");
                                    if (id_planoTreino.equalsIgnoreCase("null")) {
                                        id_planoTreino = null;
                                        numEsquema = null;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            //O username-senha não existe
                            errorTitle = "Erro no login";
                            errorMsg = "A tua identificação está incorreta.\nPor favor, tenta novamente.";
                        }
                        // val stays 0 when numEsquema is null or not a number. Only a positive
                        // scheme continues: "3" saves the member and loads the plan. "0" does
                        // neither, and with errorMsg still null no dialog is shown either.
                        int val = 0;
                        try {
                            val = Integer.parseInt(numEsquema);
                        } catch (Exception e) {
                            //Não existe Plano de Treino
                            errorTitle = "Plano inexistente";
                            errorMsg = "Lamentamos, mas não tens plano de treino disponível.\nPor favor dirije-te ao teu treinador.";
                        }

                        if (val > 0) {
                            SharedPreferences prefs = getSharedPreferences(
                                    "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editorPrefs = prefs.edit();

                            editorPrefs.putString("numSocio", numSocio);
                            editorPrefs.putString("nome", nome);
                            editorPrefs.putString("sexo", sexo);
                            editorPrefs.putString("idade", idade);
                            editorPrefs.putString("dataDeNascimento", dataDeNascimento);
                            editorPrefs.putString("codigo", codigo);
                            editorPrefs.putString("id_planoTreino", id_planoTreino);
                            editorPrefs.putString("numEsquema", numEsquema);
                            // The finish date is converted from dd/MM/yyyy to dd-MM-yyyy, the form
                            // getTrainingPlans compares with today's date. If parsing fails, the
                            // error is logged and neither LastTrainingPlan key is written.
                            if ((lastTrainingPlan.length() > 0)&& (lastTrainingPlan != null)
                                    && (!lastTrainingPlan.equals("null"))) {
                                try {
                                    SimpleDateFormat curFormater = new SimpleDateFormat(
                                            "dd/MM/yyyy");
                                    Date dateObj = curFormater.parse(lastTrainingPlanDate);
                                    SimpleDateFormat postFormater = new SimpleDateFormat(
                                            "dd-MM-yyyy");
                                    lastTrainingPlanDate = postFormater.format(dateObj);
                                    editorPrefs.putString("LastTrainingPlanDate", lastTrainingPlanDate);
                                    editorPrefs.putString("LastTrainingPlan", lastTrainingPlan);
                                } catch (Exception e) {
                                    Log.i("Exception : ", e.getMessage());
                                }
                            }
                            // commit writes synchronously before loadTrainingPlan, whose requests
                            // read id_planoTreino back from preferences.
                            editorPrefs.commit();
                            loadTrainingPlan();
                        }
                        if (errorMsg != null) {
                            showAlertDialogMessage(errorTitle, errorMsg);
                        }
                    }

                    // On a network failure the button is re-enabled and loginUser is removed, so
                    // the next card read is accepted again.
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        correctFocus();
                        progressBar.setVisibility(View.GONE);
                        buttonLogin.setEnabled(true);
                        Toast.makeText(getBaseContext(),
                                "Falhou o acesso à internet...",
                                Toast.LENGTH_LONG).show();
                        prefs.edit().remove("loginUser").commit();
                        editTextUsername.setText("");
                    }
                });
    }

    /**
     * Main login request (loginUserClientTablet). Card mode (2) sends a trimmed tagRFID; typed
     * mode (1) sends username and password, plus the MAC address in both cases. A reply code of 1
     * fills the member fields, and the shared plan check then decides whether to save them and
     * load the plan.
     */
    public void loginUser(final int buttonOrCard)
            throws JSONException, UnsupportedEncodingException {
        flagCardRead = false;
        errorMsg = null;
        numEsquema = null;
        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;

        progressBar.setVisibility(View.VISIBLE);

        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // ProgressDialog.show throws a RuntimeException when the window cannot take a dialog. In
        // that case the fields and flag are reset and whichever login screen is on top is
        // restarted. When none matches, the method returns without sending a request.
        try {
            progressDialog = ProgressDialog
                    .show(this, "",
                            "A carregar treinos disponíveis.\n\nPor favor aguarde...");
        } catch (RuntimeException e1) {
            prefs.edit().remove("loginUser").commit();
            editTextPassword.setText("");
            editTextUsername.setText("");
            editTextUsernameRFID.setText("");

            if (checkIfExistLoginClassActivityOnStack()) {
                Toast.makeText(getBaseContext(),
                        "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
                        Toast.LENGTH_LONG).show();
                Intent mainScreen = new Intent(getApplicationContext(),
                        VirtualGymLoginClassActivity.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                finish();
                return;
            } else if (checkIfExistLoginUserActivityOnStack()) {
                Toast.makeText(getBaseContext(),
                        "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
                        Toast.LENGTH_LONG).show();
                Intent mainScreen = new Intent(getApplicationContext(),
                        VirtualGymLoginActivity.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                finish();
                return;
            } else if (checkIfExistPtLoginActivityOnStack()) {
                Toast.makeText(getBaseContext(),
                        "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
                        Toast.LENGTH_LONG).show();
                Intent mainScreen = new Intent(getApplicationContext(),
                        OnVirtualGymPTSessionLogin.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                finish();
                return;
            }
            return;
        }

        // The dialog is dismissed right after being shown, so only the progress bar is visible
        // while this request runs.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (buttonOrCard == 2) {
                String valorEditText = editTextUsername.getText().toString();
                if (valorEditText.length() == 0) {
                    valorEditText = editTextUsernameRFID.getText().toString();
                }
                // trim drops the newline that ends each reader chunk, along with any surrounding
                // spaces.
                jsonParams.put("tagRFID", valorEditText.trim());
            } else {
                jsonParams.put("username", editTextUsername.getText().toString());
                jsonParams.put("password", editTextPassword.getText().toString());
            }
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                macAdressWiFi = getMacAddr();
            } else {
                macAdressWiFi = getMacAddress(getBaseContext());
            }
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
            if (macAdressWiFi == null) {
                macAdressWiFi = getMacAddressEthernet();
                prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
            }
            jsonParams.put("macAddress", macAdressWiFi);

            entity = new StringEntity(jsonParams.toString(), "UTF-8");

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        Log.d("Url", "https://api.gym-backend.example/app/" + "apiUsers.php?method=loginUserClientTablet");
        RestClient.postJson(this, "https://api.gym-backend.example/app/", "apiUsers.php?method=loginUserClientTablet", entity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {
                        correctFocus();
                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            prefs.edit().remove("loginUser").commit();
                            editTextUsernameRFID.setText("");
                            editTextPassword.setText("");
                            editTextUsername.setText("");
                        }
                        try {
                            progressBar.setVisibility(View.GONE);
                            buttonLogin.setEnabled(true);
                            JSONObject json = new JSONObject(stringResponse);

                            // Reply codes: 0 and 2 mean wrong identification, 3 means an inactive
                            // member number for typed input, and 1 means success. Any other value
                            // leaves numEsquema null and ends in the no-plan dialog.
                            if (Integer.parseInt(json.getString("successLoginUserClientTablet")) == 0) {
                                //Login inválido
                                if (buttonOrCard == 2) {
                                    showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
                                } else {
                                    //Login com username+senha
                                    showAlertDialogMessage("Falha no Login", "A tua identificação está incorreta.");
                                }
                                return;
                            } else if (Integer.parseInt(json.getString("successLoginUserClientTablet")) == 2) {
                                if (buttonOrCard == 2) {
                                    showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
                                } else {
                                    //Login com username+senha
                                    showAlertDialogMessage("Falha no Login", "A tua identificação está incorreta.");
                                }
                                return;
                            } else if (Integer.parseInt(json.getString("successLoginUserClientTablet")) == 3) {
                                if (buttonOrCard == 2) {
                                    showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
                                } else {
                                    //Login com username+senha
                                    showAlertDialogMessage("Falha no Login", "O seu número de sócio não se encontra ativo.");
                                }
                                return;
                            } else {
                                if (Integer.parseInt(json.getString("successLoginUserClientTablet")) == 1) {
                                    prefs.edit().putString("accessToken", json.getString("token")).apply();
                                    editTextPassword.setEnabled(true);
                                    editTextUsername.setEnabled(true);

                                    JSONObject obj = new JSONObject(stringResponse);
                                    JSONArray json_UserData = obj
                                            .getJSONArray("getUser");

                                    for (int i = 0; i < json_UserData.length(); i++) {
                                        JSONObject userData = json_UserData
                                                .getJSONObject(i);
                                        numSocio = userData.getString("numSocio");
                                        nome = userData.getString("nome");
                                        codigo = userData.getString("codigo");
                                        sexo = userData.getString("sexo");
                                        idade = userData.getString("idade");
                                        dataDeNascimento = userData.getString("dataDeNascimento");
                                        id_planoTreino = userData.getString("MAX(id_planoTreino)");
                                        numEsquema = userData.getString("MAX(numEsquema)");
                                        lastTrainingPlan = userData.getString("nomePlano");
                                        lastTrainingPlanDate = userData.getString("dataFinalizacaoPlano");
                                        if (id_planoTreino.equalsIgnoreCase("null")) {
                                            id_planoTreino = null;
                                            numEsquema = null;
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            //O username-senha não existe
                            errorTitle = "Erro no login";
                            errorMsg = "A tua identificação está incorreta.\nPor favor, tenta novamente.";
                        }
                        int val = 0;
                        try {
                            val = Integer.parseInt(numEsquema);
                        } catch (Exception e) {
                            //Não existe Plano de Treino
                            errorTitle = "Plano inexistente";
                            errorMsg = "Lamentamos, mas não tens plano de treino disponível.\nPor favor dirije-te ao teu treinador.";
                        }

                        if (val > 0) {
                            SharedPreferences prefs = getSharedPreferences(
                                    "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editorPrefs = prefs.edit();

                            editorPrefs.putString("numSocio", numSocio);
                            editorPrefs.putString("nome", nome);
                            editorPrefs.putString("sexo", sexo);
                            editorPrefs.putString("idade", idade);
                            editorPrefs.putString("dataDeNascimento", dataDeNascimento);
                            editorPrefs.putString("codigo", codigo);
                            editorPrefs.putString("id_planoTreino", id_planoTreino);
                            editorPrefs.putString("numEsquema", numEsquema);
                            if ((lastTrainingPlan.length() > 0)&& (lastTrainingPlan != null)&& (!lastTrainingPlan.equals("null"))) {
                                try {
                                    SimpleDateFormat curFormater = new SimpleDateFormat(
                                            "dd/MM/yyyy");
                                    Date dateObj = curFormater.parse(lastTrainingPlanDate);
                                    SimpleDateFormat postFormater = new SimpleDateFormat(
                                            "dd-MM-yyyy");
                                    lastTrainingPlanDate = postFormater.format(dateObj);
                                    editorPrefs.putString("LastTrainingPlanDate", lastTrainingPlanDate);
                                    editorPrefs.putString("LastTrainingPlan", lastTrainingPlan);
                                } catch (Exception e) {
                                    Log.i("Exception : ", e.getMessage());
                                }
                            }
                            editorPrefs.commit();
                            loadTrainingPlan();
                        }
                        if (errorMsg != null) {
                            showAlertDialogMessage(errorTitle, errorMsg);
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        correctFocus();
                        progressBar.setVisibility(View.GONE);
                        buttonLogin.setEnabled(true);
                        Toast.makeText(getBaseContext(),
                                "Falhou o acesso à internet...",
                                Toast.LENGTH_LONG).show();
                        prefs.edit().remove("loginUser").commit();
                        editTextUsernameRFID.setText("");
                        editTextPassword.setText("");
                        editTextUsername.setText("");
                    }
                });
    }

    /**
     * Shows the plan-loading dialog, resets the plan list and counter, and fires three independent
     * requests. Their handlers each call checkCountHttpResponses, and the five-second check
     * reports a partial load.
     */
    public void loadTrainingPlan() {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        try {
            progressDialog = ProgressDialog
                    .show(this, "",
                            "A carregar plano de treino.\n\nPor favor aguarde...");
        } catch (RuntimeException e1) {
            prefs.edit().remove("loginUser").commit();
            editTextUsernameRFID.setText("");
            editTextPassword.setText("");
            editTextUsername.setText("");

            // Same fallback as in loginUser, but it checks the class-login screen, then the PT
            // screen, then this login screen.
            if (checkIfExistLoginClassActivityOnStack()) {
                Toast.makeText(getBaseContext(),
                        "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
                        Toast.LENGTH_LONG).show();
                Intent mainScreen = new Intent(getApplicationContext(),
                        VirtualGymLoginClassActivity.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                finish();
                return;
            } else if (checkIfExistPtLoginActivityOnStack()) {
                Toast.makeText(getBaseContext(),
                        "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
                        Toast.LENGTH_LONG).show();
                Intent mainScreen = new Intent(getApplicationContext(),
                        OnVirtualGymPTSessionLogin.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                finish();
                return;
            } else if (checkIfExistLoginUserActivityOnStack()) {
                Toast.makeText(getBaseContext(),
                        "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
                        Toast.LENGTH_LONG).show();
                Intent mainScreen = new Intent(getApplicationContext(),
                        VirtualGymLoginActivity.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                finish();
                return;
            }
            return;
        }

        // When the held list has entries, the singleton is removed and fetched again, so the
        // exercises of a previous member are not reused.
        if (planoTreino.receberTamanho() > 0)
            planoTreino.removeSingletonInstance();

        planoTreino = ListaPlanoTreino.getSingletonInstance();
        // The counter is reset before the requests go out so checkCountHttpResponses counts
        // exactly these three replies.
        countHttpResponses = 0;
        preencherExerciciosPlanoTreino();
        preencherDadosPlanoTreino();
        getTrainingPlans();
        // After 5000 ms, reloadTrainingPlan checks how many replies arrived. If all three came
        // back, the counter is already 0 and the check does nothing.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                reloadTrainingPlan();
            }
        }, 5000);
    }

    /**
     * One or two replies within five seconds means a partial load: the dialog closes and a toast
     * tells the user to retry. Zero or three replies do nothing here.
     */
    private void reloadTrainingPlan() {
        if (countHttpResponses == 1
                || countHttpResponses == 2) {
            mHandler.removeMessages(0);
            progressDialog.dismiss();
            Toast.makeText(this, "Não foi possível carregar o Plano de Treino!\n" +
                    "Vamos tentar novamente.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the exercises for numEsquema and numSocio. When no token is stored, the literal
     * "accessToken" is sent as the token.
     */
    public void preencherExerciciosPlanoTreino() {

        RequestParams params = new RequestParams();
        params.put("method", "getTraininPlanMobile");
        params.put("numEsquema", numEsquema);
        params.put("numSocio", numSocio);

        RestClient.currentToken = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");
        RestClient.get("api.php", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {

                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject obj = new JSONObject(stringResponse);

                            JSONArray json_planData = obj.getJSONArray("user");
                            for (int i = 0; i < json_planData.length(); i++) {
                                JSONObject json_plano = json_planData
                                        .getJSONObject(i);
                                // typePlan picks the exercise class: 1 functional, 2 cardio, 3
                                // weights, 4 stretching. Any other value is skipped. The first
                                // character of "plano" is the plan letter that each exercise
                                // belongs to.
                                switch (Integer.parseInt(json_plano
                                        .getString("typePlan"))) {
                                    case 1:
                                        planoTreino
                                                .insereExercicio(new TreinoFuncional(
                                                        json_plano.getString(
                                                                "plano").charAt(
                                                        0), json_plano
                                                        .getString("nome"),
                                                        json_plano
                                                                .getString("sequencia"),
                                                        json_plano
                                                                .getString("series"),
                                                        json_plano
                                                                .getString("carga"),
                                                        json_plano
                                                                .getString("repeticoes"),
                                                        json_plano
                                                                .getString("intervalo"),
                                                        "",
                                                        json_plano
                                                                .getString("especificacao"),
                                                        json_plano
                                                                .getString("id"),
                                                        json_plano
                                                                .getString("descricao"),
                                                        json_plano
                                                                .getString("tempo"),
                                                        json_plano
                                                                .getString("observacoes")));
                                        break;
                                    case 2:
                                        planoTreino
                                                .insereExercicio(new CardioFitness(
                                                        json_plano.getString(
                                                                "plano").charAt(
                                                        0), json_plano
                                                        .getString("nome"),
                                                        json_plano
                                                                .getString("sequencia"),
                                                        json_plano
                                                                .getString("tempo"),
                                                        json_plano
                                                                .getString("velocidade"),
                                                        json_plano
                                                                .getString("inclinacaoNivel"),
                                                        json_plano
                                                                .getString("FCT"),
                                                        "",
                                                        json_plano
                                                                .getString("especificacao"),
                                                        json_plano
                                                                .getString("id"),
                                                        json_plano
                                                                .getString("observacoes")));
                                        break;
                                    case 3:
                                        planoTreino.insereExercicio(new Musculacao(
                                                json_plano.getString("plano")
                                                        .charAt(0), json_plano
                                                .getString("nome"), json_plano
                                                .getString("sequencia"),
                                                json_plano.getString("series"),
                                                json_plano.getString("carga"), json_plano
                                                .getString("repeticoes"),
                                                json_plano
                                                        .getString("intervalo"), "",
                                                json_plano
                                                        .getString("especificacao"),
                                                json_plano
                                                        .getString("id"),
                                                json_plano
                                                        .getString("descricao"),
                                                json_plano
                                                        .getString("id_along"),
                                                json_plano
                                                        .getString("numeroMaq"),
                                                json_plano.getString("observacoes")));
                                        break;
                                    case 4:
                                        planoTreino.insereExercicio(new Alongamentos(
                                                json_plano.getString("plano")
                                                        .charAt(0), json_plano
                                                .getString("nome"), json_plano
                                                .getString("sequencia"),
                                                json_plano.getString("series"), json_plano
                                                .getString("tempo"), "",
                                                json_plano
                                                        .getString("especificacao"),
                                                json_plano
                                                        .getString("id"),
                                                json_plano
                                                        .getString("descricao"),
                                                json_plano.getString("observacoes")));

                                        break;
                                }
                            }
                            Log.i("Error msg", "Entrou1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The reply is counted even when parsing failed, so the list screen can
                        // open with whatever exercises were inserted.
                        checkCountHttpResponses();
                    }


                    // On failure the dialog offers a retry, which resends only this request. The
                    // other button restarts the login screen with CLEAR_TOP.
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        progressDialog.dismiss();

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                VirtualGymLoginActivity.this);
                        alertDialogBuilder.setTitle("Aviso");
                        alertDialogBuilder
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(
                                        "Falhou a comunicação com o servidor.\n\nTentar novamente?")
                                .setCancelable(false)
                                .setPositiveButton("Sim",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                preencherExerciciosPlanoTreino();
                                            }
                                        })
                                .setNegativeButton("Sair",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                Intent mainScreen = new Intent(
                                                        getApplicationContext(),
                                                        VirtualGymLoginActivity.class);
                                                mainScreen
                                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(mainScreen);
                                                finish();
                                            }
                                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // show can throw once the activity is finishing; the exception is ignored
                        // and no dialog appears.
                        try {
                            alertDialog.show();
                        } catch (Exception e) {
                        }

                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs after onCreate and on every return to this screen, so the layout set here is the one
     * the user sees. onlyCode is removed so a staff toggle left half-done never carries over, and
     * tipoLogin and sideMenuSize are read again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideKeyboard();
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        prefs.edit().putInt("Activity", 1).commit();
        prefs.edit().remove("onlyCode").commit();

        tipoLogin = prefs.getString("tipoLogin", "Número de Sócio");

        sideMenuSize = prefs.getInt("sideMenuSize", 30);

        editTextUsername.setText("");
        editTextPassword.setText("");
        editTextUsernameRFID.setText("");

        // The same mode layouts as in onCreate, but the card prompt text is also set, and the
        // connect button replaces buttonLogin; both refer to the same view.
        if (prefs.contains("onlyCard")) {
            linearLayoutPlanoTreino.setVisibility(View.GONE);
            textViewPasseCartao.setVisibility(View.GONE);
            bt_connect.setVisibility(View.VISIBLE);
            editTextUsername.setVisibility(View.VISIBLE);
            bt_regist.setVisibility(View.VISIBLE);
            editTextUsernameRFID.setVisibility(View.GONE);

            editTextPassword.setVisibility(View.VISIBLE);

            if (tipoLogin.equals("Número de Sócio")) {
                editTextPassword.setVisibility(View.GONE);
                bt_regist.setVisibility(View.GONE);
                editTextUsername.setHint("Número de sócio");
                editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);

                if (prefs.getString("gymName", "").contains("KALORIAS")) {
                    editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                }

            } else {
                editTextUsername.setHint("Nome de utilizador");
                editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            }
        } else if (prefs.contains("cardAndLogin")) {

            if (prefs.contains("visibleLogin")) {
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.GONE);
                bt_connect.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.VISIBLE);
                bt_regist.setVisibility(View.VISIBLE);
                editTextUsernameRFID.setVisibility(View.GONE);

                editTextPassword.setVisibility(View.VISIBLE);

                if (tipoLogin.equals("Número de Sócio")) {
                    editTextPassword.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.GONE);
                    editTextUsername.setHint("Número de sócio");
                    editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);

                    if (prefs.getString("gymName", "").contains("KALORIAS")) {
                        editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                    }

                } else {
                    editTextUsername.setHint("Nome de utilizador");
                    editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                }
            } else {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.VISIBLE);
                textViewPasseCartao.setText("Passe o seu cartão no leitor de cartões.");
                bt_regist.setVisibility(View.GONE);
                editTextUsernameRFID.setVisibility(View.VISIBLE);
                bt_connect.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                bt_regist.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);

                editTextUsername.setVisibility(View.GONE);
            }
        }

        if (tipoLogin.equals("Número de Sócio")) {
            editTextPassword.setVisibility(View.GONE);
            bt_regist.setVisibility(View.GONE);
            editTextUsername.setHint("Número de sócio");
            editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);

            if (prefs.getString("gymName", "").contains("KALORIAS")) {
                editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            }

        } else {
            editTextUsername.setHint("Nome de utilizador");
            editTextUsername.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }

        LinearLayout left   = (LinearLayout)findViewById(R.id.linearLayoutLeft);
        LinearLayout right  = (LinearLayout)findViewById(R.id.linearLayoutRight);

        // With more than one menu option, the two panes split by sideMenuSize: 30 gives 0.7 to the
        // left and 0.3 to the right. Otherwise the right pane is hidden and the left pane takes
        // the full weight of 1.
        if(ConstantsNew.allOptions.size() > 1) {
            LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) left.getLayoutParams();
            paramsLeft.weight = 1.0f - ((float)sideMenuSize / 100.0f);
            left.setLayoutParams(paramsLeft);
            LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) right.getLayoutParams();
            paramsRight.weight = (float)sideMenuSize / 100.0f;
            right.setLayoutParams(paramsRight);
        }else{
            LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) left.getLayoutParams();
            paramsLeft.weight = 1.0f;
            left.setLayoutParams(paramsLeft);
            right.setVisibility(View.GONE);
        }

        correctFocus();
    }

    /**
     * With visibleLogin, focus goes to the username field (both login types do the same).
     * Otherwise it goes to the card field, so typed or read input lands there.
     */
    public void correctFocus() {
        if (prefs.contains("visibleLogin")) {
            if (tipoLogin.equals("Credências de entrada na aplicação")) {
                editTextUsername.requestFocus();
            }else {
                editTextUsername.requestFocus();
            }
        } else {
            editTextUsernameRFID.requestFocus();
        }

    }

    /**
     * Fetches the plan details for the stored id_planoTreino (default " - ") and saves them as
     * display strings, most of them prefixed with a space. A literal "null" body-fat value becomes
     * "---". Each row commits separately, so the last row wins.
     */
    public void preencherDadosPlanoTreino() {
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("method", "getDataTrainingPlan");
        params.put("id_planoTreino", prefs.getString("id_planoTreino", " - "));

        RestClient.currentToken = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");
        RestClient.get("api.php", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {

                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject obj = new JSONObject(stringResponse);

                            JSONArray json_planData = obj.getJSONArray("getDataTrainingPlan");
                            for (int i = 0; i < json_planData.length(); i++) {
                                JSONObject json_dadosPlanoTreino = json_planData
                                        .getJSONObject(i);
                                String massa_gorda;
                                String patologias;
                                // Only a literal "null" string is replaced.
                                if (json_dadosPlanoTreino
                                        .getString("massa_gorda") != null
                                        && json_dadosPlanoTreino.getString(
                                        "massa_gorda").equalsIgnoreCase(
                                        "null")) {
                                    massa_gorda = "---";
                                } else {
                                    massa_gorda = json_dadosPlanoTreino
                                            .getString("massa_gorda");
                                }
                                patologias = json_dadosPlanoTreino
                                        .getString("patologias");
                                SharedPreferences prefs = getSharedPreferences(
                                        "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editorPrefs = prefs
                                        .edit();
                                editorPrefs.putString("programaTreino",
                                        "Programa de "
                                                + json_dadosPlanoTreino
                                                .getString("Objectivo"));
                                editorPrefs
                                        .putString(
                                                "metodoTreino",
                                                " "
                                                        + json_dadosPlanoTreino
                                                        .getString("metodoTreino"));
                                editorPrefs
                                        .putString(
                                                "modoAplicacao",
                                                " "
                                                        + json_dadosPlanoTreino
                                                        .getString("modoAplicacao"));
                                editorPrefs
                                        .putString(
                                                "tipoTrabalhoMuscular",
                                                " "
                                                        + json_dadosPlanoTreino
                                                        .getString("tipoTrabalhoMuscular"));
                                editorPrefs
                                        .putString(
                                                "intensidade",
                                                " "
                                                        + json_dadosPlanoTreino
                                                        .getString("intensidade"));
                                editorPrefs.putString("massa_gorda",
                                        massa_gorda);
                                editorPrefs
                                        .putString(
                                                "frequenciaTreino",
                                                " "
                                                        + json_dadosPlanoTreino
                                                        .getString("frequencia")
                                                        + "x p/ semana");
                                editorPrefs.putString("observacoesTreino", " "
                                        + json_dadosPlanoTreino
                                        .getString("observacoes"));
                                editorPrefs.putString("professor", " "
                                        + json_dadosPlanoTreino
                                        .getString("Professor"));
                                editorPrefs.putString("inicioPlano",
                                        json_dadosPlanoTreino
                                                .getString("inicio"));
                                editorPrefs.putString("fimPlano",
                                        json_dadosPlanoTreino
                                                .getString("fim"));
                                editorPrefs
                                        .putString("patologias", patologias);
                                editorPrefs.commit();
                                Log.i("Error msg", "Entrou2");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The reply is counted whether parsing succeeded or not.
                        checkCountHttpResponses();
                    }


                    // On failure the counter is not incremented, so it cannot reach 3 and the list
                    // screen does not open. The five-second check then shows its toast if one or
                    // two other replies arrived.
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        progressDialog.dismiss();

                    }
                });
    }

    /**
     * Reads the plan letters for the stored plan id, saves them as listOfPlans ("PLANO A;PLANO
     * B;"), and keeps a plain "A;B;" copy to choose the next plan to suggest.
     */
    public void getTrainingPlans() {
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("method", "getNumberTrainingPlans");
        params.put("id_planoTreino", prefs.getString("id_planoTreino", " - "));

        RestClient.currentToken = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");
        RestClient.get("api.php", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {

                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        StringBuilder planosTreino = new StringBuilder();
                        try {
                            JSONObject obj = new JSONObject(stringResponse);
                            JSONArray json_planData = obj
                                    .getJSONArray("getNumberTrainingPlans");
                            planos = new StringBuilder();
                            for (int i = 0; i < json_planData.length(); i++) {
                                JSONObject json_numPlanosTreino = json_planData
                                        .getJSONObject(i);
                                planos.append("PLANO "
                                        + json_numPlanosTreino
                                        .getString("plano")

                                );
                                planos.append(";");
                                planosTreino
                                        .append(json_numPlanosTreino
                                                .getString("plano")
                                                + ";");
                            }
                            SharedPreferences prefs = getSharedPreferences(
                                    "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editorPrefs = prefs.edit();
                            editorPrefs.putString("listOfPlans",
                                    planos.toString());
                            editorPrefs.commit();

                            // Today's date is formatted the same way as the date saved at login,
                            // so the equality check below compares like with like.
                            String dateToday = (String) android.text.format.DateFormat
                                    .format("dd-MM-yyyy",
                                            new java.util.Date().getTime());
                            String ultimaEntrada = prefs.getString("LastTrainingPlanDate",
                                    "");
                            // With no stored date, today's date is written, so a first login
                            // counts as same-day.
                            if (ultimaEntrada.length() == 0) {
                                editorPrefs.putString("LastTrainingPlanDate",
                                        dateToday);
                                editorPrefs.commit();
                                ultimaEntrada = dateToday;
                            }
                            // The same day with a plan already stored keeps that plan. Otherwise
                            // the date moves to today and the plan advances. Example: plans A;B;C
                            // with stored "C" on an earlier day gives [A,B,C]; the match at index
                            // 2, the last, wraps to "A". Stored "B" would become "C".
                            if (ultimaEntrada.equalsIgnoreCase(dateToday)
                                    && prefs.contains("LastTrainingPlan")) {
                                Log.i("Datas", "As datas são iguais");

                            } else {
                                editorPrefs.putString("LastTrainingPlanDate",
                                        dateToday);
                                String lastPlan = prefs.getString("LastTrainingPlan",
                                        "");
                                // With no stored plan, planoTreinoMenu is set to "A". A stored
                                // plan that is not in the list stays unchanged.
                                if (lastPlan.length() == 0) {
                                    editorPrefs.putString("planoTreinoMenu", "A");
                                    editorPrefs.commit();
                                } else {
                                    String[] arrayPlanos = planosTreino
                                            .toString().split(";");
                                    for (int i = 0; i < arrayPlanos.length; i++) {
                                        Log.i("Datas", arrayPlanos[i]);

                                        if (arrayPlanos[i]
                                                .equalsIgnoreCase(lastPlan)) {
                                            if (i == (arrayPlanos.length - 1)) {
                                                editorPrefs
                                                        .putString(
                                                                "LastTrainingPlan",
                                                                arrayPlanos[0]);
                                            } else {
                                                editorPrefs
                                                        .putString(
                                                                "LastTrainingPlan",
                                                                arrayPlanos[i + 1]);

                                            }
                                        }
                                    }
                                }
                                editorPrefs.commit();
                            }
                            Log.i("Error msg", "Entrou3");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        checkCountHttpResponses();
                    }


                    // Failure only closes the dialog; as with the plan-details request, the
                    // counter does not advance.
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        progressDialog.dismiss();

                    }
                });
    }

    /**
     * Shows an error dialog. Its Ok button clears the flag and all three fields, so the next card
     * read or typed entry starts fresh.
     */
    private void showAlertDialogMessage(String title, String message) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    prefs.edit().remove("loginUser").commit();
                    editTextPassword.setText("");
                    editTextUsername.setText("");
                    editTextUsernameRFID.setText("");
                }

            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (RuntimeException e1) {
            prefs.edit().remove("loginUser").commit();
            editTextPassword.setText("");
            editTextUsername.setText("");
            editTextUsernameRFID.setText("");

            if (checkIfExistLoginClassActivityOnStack()) {
                Toast.makeText(getBaseContext(),
                        "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
                        Toast.LENGTH_LONG).show();
                Intent mainScreen = new Intent(getApplicationContext(),
                        VirtualGymLoginClassActivity.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                finish();
            } else if (checkIfExistPtLoginActivityOnStack()) {
                Toast.makeText(getBaseContext(),
                        "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
                        Toast.LENGTH_LONG).show();
                Intent mainScreen = new Intent(getApplicationContext(),
                        OnVirtualGymPTSessionLogin.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                finish();
            } else if (checkIfExistLoginUserActivityOnStack()) {
                showAlertDialogMessageToast("Não foi possível ler o seu cartão.\n\nPor favor tente novamente.");
                Toast.makeText(getBaseContext(),
                        "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
                        Toast.LENGTH_LONG).show();
                Intent mainScreen = new Intent(getApplicationContext(),
                        VirtualGymLoginActivity.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                finish();
            }
        }
    }

    /**
     * Card failures use a toast and reset at once, so the next read is accepted without waiting
     * for a tap.
     */
    private void showAlertDialogMessageToast(String message) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        Toast.makeText(getBaseContext(),
                message,
                Toast.LENGTH_LONG).show();
        prefs.edit().remove("loginUser").commit();
        editTextPassword.setText("");
        editTextUsername.setText("");
        editTextUsernameRFID.setText("");
    }

    /**
     * The three plan handlers call this in any order. The third call resets the counter, closes
     * the dialog, opens the exercise list and finishes this screen. Example: exercises first, then
     * details, then plans gives 1, 2, 3, and the navigation happens on the plans reply.
     */
    public void checkCountHttpResponses() {
        countHttpResponses = countHttpResponses + 1;
        Log.i("Error msg", "Val check = " + countHttpResponses);
        if (countHttpResponses == 3) {
            countHttpResponses = 0;
            progressDialog.dismiss();

            Intent listExercisesActivity = new Intent(getApplicationContext(),
                    VirtualGymListExercisesActivity.class);
            listExercisesActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(listExercisesActivity);
            finish();
        }
    }

    /**
     * Hides the keyboard first, then uses the same cleanup as the system Back key.
     */
    public void backToChooseMode(View view) {
        hideKeyboard();
        onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Licence check. It hides the retry panel, works out the MAC address, and asks
     * checkLicenseTablets whether this gymName and MAC pair is licensed. The result toggles
     * makeValid.
     */
    public void validateMacAdress() throws JSONException, UnsupportedEncodingException {
        linearLayoutRepeatRequest.setVisibility(View.GONE);
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            macAdressWiFi = getMacAddr();
        } else {
            macAdressWiFi = getMacAddress(getBaseContext());
        }
        prefs.edit().putString("valorMacAdress",macAdressWiFi).commit();

        if (macAdressWiFi == null) {
            macAdressWiFi = getMacAddressEthernet();
            prefs.edit().putString("valorMacAdress",macAdressWiFi).commit();
        }

        RequestParams params = new RequestParams();
        params.put("method", "checkLicenseTablets");
        params.put("gymName", prefs.getString("gymName", ""));
        params.put("macAddress", macAdressWiFi);
        RestClient.get("apiUsers.php", params,
                new AsyncHttpResponseHandler() {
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
                            // On success, the first entry's "codigo" is stored in
                            // ConstantsNew.LOGIN_FUNCIONARIO_AULAS for other screens. On a
                            // refusal, an unreadable reply or a network failure, the invalid
                            // panel, the retry button and a dialog showing the MAC address appear.
                            if (Integer.parseInt(json.getString("successCheckLicenseTablets")) == 1) {
                                makeValid(true);
                                JSONArray array = json.getJSONArray("checkLicenseTablets");
                                JSONObject getUserObject = array.getJSONObject(0);

                                ConstantsNew.LOGIN_FUNCIONARIO_AULAS = getUserObject.getString("codigo");
                            } else {
                                makeValid(false);
                                Toast.makeText(getBaseContext(),
                                        "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.",
                                        Toast.LENGTH_LONG).show();
                                linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
                                showAlertDialogMessage("Erro", macAdressWiFi + "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            makeValid(false);
                            linearLayoutRepeatRequest.setVisibility(View.VISIBLE);

                            Toast.makeText(getBaseContext(),
                                    "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.",
                                    Toast.LENGTH_LONG).show();
                            showAlertDialogMessage("Erro", macAdressWiFi + "");
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        linearLayoutRepeatRequest.setVisibility(View.VISIBLE);

                        Toast.makeText(getBaseContext(),
                                "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.",
                                Toast.LENGTH_LONG).show();
                        showAlertDialogMessage("Erro", macAdressWiFi + "");
                        makeValid(false);
                    }
                });
    }

    /**
     * Returns null when Wi-Fi is off, when there is no connection info, or when the supplicant
     * state is neither connected nor obtaining an address. Callers then fall back to the Ethernet
     * file.
     */
    public String getMacAddress(Context context) {

        WifiManager wimanager = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        String macAddress = null;
        if (wimanager.isWifiEnabled()) {
            // WiFi is on
            WifiInfo wifiInfo = wimanager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(
                        wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state ==
                        NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    macAddress = wifiInfo.getMacAddress();
                }
            }
        }

        return macAddress;
    }

    /**
     * Reads the whole file in chunks of 1024 chars and joins them.
     */
    public static String loadFileAsString(String fileName) throws java.io.IOException {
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
     * Reads the eth0 address file, upper-cases it and keeps the first 17 characters, the length of
     * a colon-separated six-byte address, which drops the trailing newline. A missing file returns
     * null.
     */
    public String getMacAddressEthernet() {
        String macAddress = null;

        try {
            macAddress = loadFileAsString("/sys/class/net/eth0/address").
                    toUpperCase().substring(0, 17);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return macAddress;
    }

    /**
     * Returns the wlan0 address as lower-case hex joined by colons, or "" when the interface has
     * no hardware address. With no wlan0 interface, or on any exception, it returns the constant
     * string at the end. Integer.toHexString writes no leading zero, so a byte of 0x0A appends
     * "a:" rather than "0a:".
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

    /*
     * Método para interromper a comunicação USB
     */
    public void onClickStop() {
        // Called only from onDestroy, after a null check.
        serialPort.close();
    }

    /*
     * Método para iniciar a comunicação USB
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onClickStart() {
        // Looks for an attached device whose vendor id equals the stored VendorIDRFID, parsed as a
        // decimal int. For the first match it requests permission through a broadcast
        // PendingIntent that broadcastReceiver handles. With no match, nothing is requested.
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        HashMap<String, UsbDevice> usbDevices = new HashMap<String, UsbDevice>();
        usbDevices = usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            boolean keep = true;

            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {

                device = entry.getValue();
                int deviceVID = device.getVendorId();
                // The device field keeps the last device looked at, whether or not it matched.
                if (deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {

                    PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                            new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(device, pi);
                    keep = false;
                }

                if (!keep)
                    break;
            }

        }
    }

    /*
     * Callback para ler os dados recebidos pela porta serial
     */
    UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        // tvAppend posts the UI work to the main thread with runOnUiThread. A card number may
        // arrive split over several chunks; tvAppend appends each chunk and waits for a newline.
        @Override
        public void onReceivedData(byte[] arg0) {
            flagCardRead = true;
            String data = null;
            try {
                data = new String(arg0, "UTF-8");
                data.concat("/n");
                tvAppend(editTextUsernameRFID, data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    /*
     * Broadcast receiver para alertas/informação
     * sobre o USB
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Acts only on the permission result. When permission is granted for a device with the
        // configured vendor id, it opens the device, creates a serial port on interface 0, and if
        // open succeeds sets 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control,
        // then starts reading into mCallback. Exceptions are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            try {
                                SharedPreferences prefs = getSharedPreferences(
                                        "com.onvirtualgym.tablet",
                                        Context.MODE_PRIVATE);

                                if (device.getVendorId() == Integer.parseInt(prefs
                                        .getString("VendorIDRFID", "0"))) {
                                    UsbDeviceConnection connection = usbManager
                                            .openDevice(device);
                                    serialPort = UsbSerialDevice.createUsbSerialDevice(device,
                                            connection, 0);
                                    if (serialPort != null) {
                                        if (serialPort.open()) { // Set Serial Connection Parameters.
                                            serialPort.setBaudRate(9600);
                                            serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                                            serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                                            serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                                            serialPort
                                                    .setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                                            serialPort.read(mCallback);
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }

                        }
                    }
                }
            }
        }
    };

    private Handler disconnectHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Finishes the activity when run.
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            finish();
        }

    };

    /*
     * Método para printar os dados numa editTexte passada como parâmetro do método
     */
    private void tvAppend(EditText tv, CharSequence text) {
        // When loginUser is set, a login is already running, so incoming data is dropped; the flag
        // is cleared only if the card field is empty. Otherwise the chunk is appended, and a chunk
        // with a newline sets the flag and sends loginUser(2). Example: "0A1B" then "2C\n" gives
        // "0A1B2C", which in DECIMAL mode becomes 662316 before sending.
        final EditText ftv = tv;
        final CharSequence ftext = text;
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (prefs.contains("loginUser")) {
                    if (editTextUsernameRFID.getText().toString().length() == 0) {
                        prefs.edit().remove("loginUser").commit();
                    }
                } else {
                    ftv.append(ftext);

                    if (ftext.toString().contains("\n")) {
                        try {
                            if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
                                long i = hex2decimal(editTextUsernameRFID.getText().toString().trim());
                                editTextUsernameRFID.setText("" + i);
                            }
                            prefs.edit().putString("loginUser", "1").commit();
                            loginUser(2);
                        } catch (NumberFormatException e) {
                            Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Converts digit by digit (val = 16 * val + d). "1F" gives 1*16 + 15 = 31, and "" gives 0. Any
     * character outside 0-9 and A-F throws NumberFormatException. Input longer than 15 digits can
     * overflow the long without error: sixteen F's give -1.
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
            val = 16 * val + d;
        }
        return val;
    }

    /**
     * getRunningTasks(1) yields at most the top task. This returns true only when that task's top
     * activity name contains the PT login class name, and false on any Throwable. Callers check
     * the three screens in a fixed order and restart the first one that matches.
     */
    public Boolean checkIfExistPtLoginActivityOnStack() {
        try {
            Context context = getApplicationContext();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> alltasks = activityManager.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo aTask : alltasks) {
                Log.i("login activity =", "===============================");
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");
                if (aTask.topActivity.flattenToShortString().contains("OnVirtualGymPTSessionLogin")) {
                    return true;
                }
            }
        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: "
                    + t.getMessage(), t);
        }
        return false;
    }

    /**
     * Same check as above for the class-login screen. "VirtualGymLoginClassActivity" does not
     * contain "VirtualGymLoginActivity", so the two checks never match the same screen.
     */
    public Boolean checkIfExistLoginClassActivityOnStack() {
        try {
            Context context = getApplicationContext();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> alltasks = activityManager.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo aTask : alltasks) {
                Log.i("login activity =", "===============================");
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");
                if (aTask.topActivity.flattenToShortString().contains("VirtualGymLoginClassActivity")) {
                    return true;
                }
            }
        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: "
                    + t.getMessage(), t);
        }
        return false;
    }

    /**
     * Same check for this login screen, usually the one on top while this code runs.
     */
    public Boolean checkIfExistLoginUserActivityOnStack() {
        try {
            Context context = getApplicationContext();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> alltasks = activityManager.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo aTask : alltasks) {
                Log.i("login activity =", "===============================");
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");
                if (aTask.topActivity.flattenToShortString().contains("VirtualGymLoginActivity")) {
                    return true;
                }
            }
        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
        }
        return false;
    }
}
