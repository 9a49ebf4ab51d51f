/*
 * Runs a tablet login screen that sends a gym member on to OnVirtualGymChooseClasses, identified
 * by member number, by username and password, or by a card tag. Settings and session markers live
 * in the SharedPreferences file "com.onvirtualgym.tablet": onlyCard, cardAndLogin and visibleLogin
 * choose which fields show, while loginUser, onlyCode and numSocio are set and cleared around each
 * login. A tag arrives either as typed text ending in ENTER or from a USB serial reader:
 * onClickStart asks for permission, the receiver opens the port, and the read callback feeds
 * tvAppend, which calls loginClass on a newline. validateMacAdress checks the device licence with
 * the server and sets the staff code that loginGuest depends on.
 */
package com.peltelin.UMSports;

import android.annotation.SuppressLint;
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
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.UMSports.library.ConstantsNew;
import com.peltelin.UMSports.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SetTextI18n is suppressed for the whole class because several labels are built by joining
 * literal text with values from preferences or the package info.
 */
@SuppressLint("SetTextI18n")
public class VirtualGymLoginClassActivity extends Activity {

    /**
     * editTextNumSocio takes a typed member number; editTextNumSocioRFID takes card data, either
     * typed by a reader that acts as a keyboard or appended by tvAppend from the serial port.
     * Username and password show when tipoLogin is not "Número de Sócio", and the password field
     * is also compared with the staff code in every submit path.
     */
    private EditText editTextNumSocio, editTextNumSocioRFID, editTextUsername, editTextPassword;
    /**
     * The valid and invalid panes are swapped by makeValid, and linearLayoutRepeatRequest appears
     * only after a failed licence check so that repetirPedido can try again.
     */
    private LinearLayout linearLayoutValidPlanoTreino, linearLayoutInvalidPlanoTreino, linearLayoutMain,
            linearLayoutRepeatRequest;
    /**
     * The device identifier last computed by validateMacAdress, loginNew or loginGuest. It can be
     * null when both the Wi-Fi and the Ethernet lookups fail, and it is shown as the message of
     * the licence error dialog.
     */
    private String macAdressWiFi;
    private Button buttonLogin;
    private TextView textViewgymName, versionName, textViewClassroom;
    /**
     * Read from the preference "tipoLogin2", defaulting to "Número de Sócio". Only that exact
     * value selects the member-number field; any other value shows username and password. It is
     * read again in onResume so a changed setting takes effect on return.
     */
    private String tipoLogin;
    private LinearLayout linearLayoutReservaAula;
    private SharedPreferences prefs;
    private ImageView imageViewFunc;
    private LinearLayout linearLayoutLoginFuncionario;
    /**
     * Flips on each tap of linearLayoutLoginFuncionario: true shows the staff-only password
     * layout, false restores the layout chosen by tipoLogin.
     */
    private Boolean flagLoginFunc = false;
    /**
     * Shown by loginClass while the next screen loads and dismissed in onDestroy, so the dialog
     * window does not outlive the activity.
     */
    ProgressDialog progressDialog;
    /**
     * Set by the permission receiver once the reader is opened, and closed in onDestroy to release
     * the USB connection.
     */
    UsbSerialDevice serialPort_RFID;

    //----- attributes for leitor de cartoes hid ----//
    public static final String ACTION_USB_PERMISSION = "com.peltelin.UMSports.VirtualGymLoginClassActivity.USB_PERMISSION";
    /**
     * Becomes true whenever the serial reader delivers bytes. In the member-number ENTER handler
     * it forces a tag login (tipo 3) whatever the field's length. It is cleared after each login
     * attempt so later typed numbers are not taken as tags.
     */
    private Boolean flagCardRead = false;
    /**
     * Holds the device examined last by onClickStart; after a match it is the reader that
     * permission was requested for.
     */
    UsbDevice device;
    /**
     * Assigned only in onCreate when VendorIDRFID exists, so onClickStart and the receiver may run
     * only on that path.
     */
    UsbManager usbManagerGroupClasses;

    /**
     * Called by the serial library with each received chunk, off the UI thread, so the text goes
     * through tvAppend, which posts to the UI thread. One card may arrive in several chunks;
     * tvAppend collects them in the RFID field and logs in only when a chunk holds "\n".
     */
    UsbSerialInterface.UsbReadCallback mCallbackGroupClasses = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] bytes) {
            // Set before decoding so that even a chunk that fails to decode marks the input as
            // coming from the reader.
            flagCardRead = true;
            String dataString;
            try {
                dataString = new String(bytes, "UTF-8");
                dataString.concat("/n");
                tvAppend(editTextNumSocioRFID, dataString);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Registered in onCreate only when VendorIDRFID is set. It answers the ACTION_USB_PERMISSION
     * broadcast sent through the PendingIntent from onClickStart; attach and detach actions are in
     * the filter, but only the permission action leads to any work here.
     */
    BroadcastReceiver broadcastReceiverGroupClasses = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object, so two permission results cannot open the port at
                // the same time.
                synchronized (this) {
                    UsbDevice deivce = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {    //User accepted our USB connection. Try to open the device as a serial port
                        if (deivce != null) {
                            try {
                                SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                                // The stored vendor ID is a string parsed on every check; with no
                                // key it becomes 0. A non-numeric value throws
                                // NumberFormatException, which the catch below swallows, so the
                                // port is not opened.
                                if (deivce.getVendorId() == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
                                    UsbDeviceConnection connection = usbManagerGroupClasses.openDevice(deivce);
                                    // Interface index 0 is used; a null result means the library
                                    // does not support the device, and the port stays closed.
                                    serialPort_RFID = UsbSerialDevice.createUsbSerialDevice(deivce, connection, 0);
                                    if (serialPort_RFID != null) {
                                        if (serialPort_RFID.open()) {
                                            // The line is set to 9600 baud, 8 data bits, 1 stop
                                            // bit, no parity and no flow control, which must match
                                            // the reader. read() then registers the callback, and
                                            // only after it does data start to arrive.
                                            serialPort_RFID.setBaudRate(9600);
                                            serialPort_RFID.setDataBits(UsbSerialInterface.DATA_BITS_8);
                                            serialPort_RFID.setStopBits(UsbSerialInterface.STOP_BITS_1);
                                            serialPort_RFID.setParity(UsbSerialInterface.PARITY_NONE);
                                            serialPort_RFID.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                                            serialPort_RFID.read(mCallbackGroupClasses);

                                        }
                                    }

                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Order matters here: prefs and the views must be assigned before validateMacAdress runs,
     * because it and makeValid change linearLayoutRepeatRequest and the plan panes. The receiver
     * must also be registered before onClickStart requests permission, because the grant comes
     * back as a broadcast.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_gym_login_class);

        // setContentView has already installed the window decor, so peekDecorView returns it here;
        // the layout listener below measures the visible frame against it.
        final View decorView = getWindow().peekDecorView();

        versionName = (TextView) findViewById(R.id.versionName);

        //esconder o botao de escolher aulas no modo de operacao 1
        flagCardRead = false;
        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        // The default is -1, and only the value 1 hides the choose-class button; every other value
        // leaves it visible.
        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);
        if (ModusOperandi == 1) {
            findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
        }

        hideKeyboard();

        // fetch the version name from the manifest xml
        try {
            // The version label shows the manifest versionName; if the package lookup fails, the
            // label keeps its layout text.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName.setText("VERSÃO ATUAL - " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // buscar a elementos do xml
        editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
        editTextNumSocioRFID = (EditText) findViewById(R.id.editTextNumSocioRFID);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);

        linearLayoutValidPlanoTreino = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
        linearLayoutInvalidPlanoTreino = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
        linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);

        textViewClassroom = (TextView) findViewById(R.id.textViewClassroom);

        linearLayoutReservaAula = (LinearLayout) findViewById(R.id.linearLayoutReservaAula);
        imageViewFunc = (ImageView) findViewById(R.id.imageViewFunc);

        linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);

        // Clears the marker that loginClass sets, so tvAppend accepts card data again when this
        // screen opens.
        prefs.edit().remove("loginUser").commit();
        editTextNumSocio.setText("");
        editTextNumSocioRFID.setText("");

        tipoLogin = prefs.getString("tipoLogin2", "Número de Sócio");

        // classRoomDescrition, classRoomSize and classRoomSizeSelected together decide whether to
        // show the chosen rooms.
        String estudio = prefs.getString("classRoomDescrition", "");
        int estudioSize = prefs.getInt("classRoomSize", 0);
        int estudioSizeSelected = prefs.getInt("classRoomSizeSelected", 0);

        // The label shows only when a description exists and the number selected differs from the
        // total. For example, "Estúdio 1, Estúdio 2" becomes " 1,  2" after the word is removed,
        // then " 1 |  2", shown as "ESTÚDIO(S):  1 |  2". When all rooms are selected, the label
        // is hidden.
        if (estudio.length() > 0 && estudioSize != estudioSizeSelected) {
            textViewClassroom.setVisibility(View.VISIBLE);
            String estudiosF = estudio.replace("Estúdio", "");
            String estudiosFinal = estudiosF.replaceAll(", ", " | ");
            textViewClassroom.setText("ESTÚDIO(S): " + estudiosFinal);

        } else {
            textViewClassroom.setVisibility(View.GONE);
        }

        // Writes Activity = 1 to mark this screen as current; onBackPressed removes it and
        // onResume writes it again.
        prefs.edit().putInt("Activity", 1).commit();
        //remover a variavel imprimirAulas
        prefs.edit().remove("imprimirAulas").commit();

        //validar se a applicaçao tem licença para ser corrida
        Bundle bundle = this.getIntent().getExtras();
        // With a card reader configured, any numSocio extra is ignored and the field stays empty.
        // Without one, the member field is filled from the launching intent's "numSocio" extra.
        if (prefs.contains("VendorIDRFID")) {
            prefs.edit().remove("loginUser").commit();
            editTextNumSocio.setText("");

        } else {
            if (bundle != null) {
                String myString = bundle.getString("numSocio");

                editTextNumSocio.setText(myString);
                bundle.remove("numSocio");
            }
        }

        // The licence is checked only when no "MAC" preference exists and the intent did not pass
        // MACADRESS = "sim". makeValid(false) hides the menu until the server answers. Both
        // exceptions from validateMacAdress are only printed, which leaves the invalid pane
        // showing.
        try {
            if (!prefs.contains("MAC")) {
                if (bundle != null) {
                    String nameBundle = bundle.getString("MACADRESS");
                    if (!"sim".equals(nameBundle)) {
                        makeValid(false);
                        validateMacAdress();
                    }
                } else {
                    makeValid(false);
                    validateMacAdress();
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        textViewgymName = (TextView) findViewById(R.id.textViewgymName);
        linearLayoutMain = (LinearLayout) findViewById(R.id.ll1);

        buttonLogin = (Button) findViewById(R.id.bt_connectClass);

        // Runs on every layout pass and guesses that the soft keyboard is open when the visible
        // frame ends more than 15% above the root's bottom. With a root of 1200 and r.bottom of
        // 700, diff is 500, which is more than 180, so the version label is hidden. When neither
        // onlyCard nor cardAndLogin is set, the label is not touched.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);

                        //get screen height and calculate the difference with the useable area from the r
                        int height = decorView.getRootView().getHeight();
                        int diff = height - r.bottom;

                        //if it could be a keyboard hide the version name
                        if (diff > height * 0.15) {

                            if (prefs.contains("onlyCard")) {
                                versionName.setVisibility(View.GONE);
                            } else if (prefs.contains("cardAndLogin")) {
                                if (prefs.contains("visibleLogin")) {
                                    versionName.setVisibility(View.GONE);
                                } else {
                                    versionName.setVisibility(View.GONE);
                                }
                            }

                        } else {

                            if (prefs.contains("onlyCard")) {
                                versionName.setVisibility(View.VISIBLE);
                            } else if (prefs.contains("cardAndLogin")) {
                                if (prefs.contains("visibleLogin")) {
                                    versionName.setVisibility(View.VISIBLE);
                                } else {
                                    versionName.setVisibility(View.VISIBLE);
                                }
                            }

                        }
                    }

                });

        // onlyCard, and cardAndLogin with visibleLogin, both show the typed login chosen by
        // tipoLogin and hide the RFID field. cardAndLogin without visibleLogin shows only the RFID
        // field, hides the button and asks for the keyboard to stay hidden. With none of these
        // keys, the layout defaults stay. onResume repeats this block.
        if (prefs.contains("onlyCard")) {
            linearLayoutReservaAula.setVisibility(View.GONE);
            textViewgymName.setText(prefs.getString("gymName", ""));
            buttonLogin.setVisibility(View.VISIBLE);

            if (tipoLogin.equals("Número de Sócio")) {
                editTextNumSocio.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
            } else {
                editTextNumSocio.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.VISIBLE);
            }

            editTextNumSocioRFID.setVisibility(View.GONE);

        }
        else if (prefs.contains("cardAndLogin")) {
            if (prefs.contains("visibleLogin")) {
                linearLayoutReservaAula.setVisibility(View.GONE);
                textViewgymName.setText(prefs.getString("gymName", ""));
                buttonLogin.setVisibility(View.VISIBLE);

                if (tipoLogin.equals("Número de Sócio")) {
                    editTextNumSocio.setVisibility(View.VISIBLE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextPassword.setVisibility(View.GONE);
                } else {
                    editTextNumSocio.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.VISIBLE);
                    editTextPassword.setVisibility(View.VISIBLE);
                }

                editTextNumSocioRFID.setVisibility(View.GONE);

            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                linearLayoutReservaAula.setVisibility(View.GONE);
                textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
                buttonLogin.setVisibility(View.GONE);
                editTextNumSocio.setVisibility(View.GONE);
                editTextNumSocioRFID.setVisibility(View.VISIBLE);

            }
        }

        // Without a reader, the member field gets a numeric keyboard; the gym-name check after it
        // switches back to text input for that one configured gym, and because it comes second, it
        // wins.
        if (!prefs.contains("VendorIDRFID")) {
            editTextNumSocio.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        if (prefs.getString("gymName", "").equals("KALORIAS - EVORA")) {
            editTextNumSocio.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }

        // The first tap shows only the password field, whose text every submit path compares with
        // ConstantsNew.LOGIN_FUNCIONARIO_AULAS. The second tap restores the layout chosen by
        // tipoLogin. All four fields are cleared on both switches, so text typed in one mode is
        // never sent in the other.
        linearLayoutLoginFuncionario.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (flagLoginFunc == false) {
                    flagLoginFunc = true;
                    textViewgymName.setText("LOGIN EXCLUSIVO PARA FUNCIONÁRIOS");
                    linearLayoutReservaAula.setVisibility(View.GONE);
                    buttonLogin.setVisibility(View.VISIBLE);
                    editTextNumSocio.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextPassword.setVisibility(View.VISIBLE);
                    editTextNumSocioRFID.setVisibility(View.GONE);
                    editTextNumSocio.setText("");
                    editTextUsername.setText("");
                    editTextPassword.setText("");
                    editTextNumSocioRFID.setText("");
                } else {
                    flagLoginFunc = false;
                    textViewgymName.setText(prefs.getString("gymName", ""));
                    editTextNumSocio.setText("");
                    editTextUsername.setText("");
                    editTextPassword.setText("");
                    editTextNumSocioRFID.setText("");

                    if (tipoLogin.equals("Número de Sócio")) {
                        editTextNumSocio.setVisibility(View.VISIBLE);
                        editTextUsername.setVisibility(View.GONE);
                        editTextPassword.setVisibility(View.GONE);
                    } else {
                        editTextNumSocio.setVisibility(View.GONE);
                        editTextUsername.setVisibility(View.VISIBLE);
                        editTextPassword.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Handles only ACTION_DOWN of ENTER; returning true consumes the key, and false lets it go
        // on to the field. The branches are tried in this order: the fixed maintenance value, then
        // onlyCode, then the staff code, then a member or tag login.
        editTextNumSocio.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, final KeyEvent event) {
                boolean flag = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:

                            hideKeyboard();
                            flag = true;
                            // Exactly this value opens OnVirtualGymUpdateApp instead of logging
                            // in; the field is cleared first so the value does not stay on screen.
                            if (editTextNumSocio.getText().toString().equals("1234598765")) {
                                editTextNumSocio.setText("");
                                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(mainScreen);

                            } else if (prefs.contains("onlyCode")) {

                                if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
                                    loginGuest();

                                } else {
                                    editTextNumSocio.setText("");
                                    linearLayoutReservaAula.setVisibility(View.GONE);
                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                    textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
                                    buttonLogin.setVisibility(View.GONE);
                                    editTextNumSocio.setVisibility(View.GONE);
                                    editTextNumSocioRFID.setVisibility(View.VISIBLE);
                                    prefs.edit().remove("onlyCode").commit();

                                }

                            } else {

                                if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
                                    loginGuest();

                                } else {
                                    // This local prefs hides the field of the same name but reads
                                    // the same preferences file.
                                    SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                                    // With the member field empty, text in the RFID field is sent
                                    // as a tag (tipo 3). If both are empty, a toast asks for the
                                    // number and flag becomes false, so the ENTER is not consumed.
                                    if (editTextNumSocio.length() == 0) {

                                        if (editTextNumSocioRFID.length() != 0) {
                                            String[] dados;
                                            if (prefs.contains("numSocio")) {
                                                prefs.edit().remove("numSocio").commit();
                                            }
                                            dados = new String[]{editTextNumSocioRFID.getText().toString()};
                                            try {
                                                loginNew(3, dados);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            editTextNumSocioRFID.setText("");
                                        } else {
                                            flag = false;
                                            Toast.makeText(VirtualGymLoginClassActivity.this, "Introduza o seu número de sócio correcto.", Toast.LENGTH_SHORT).show();
                                        }

                                    } else {
                                        String[] dados = new String[0];
                                        // Removes any numSocio left by an earlier login, for
                                        // example one stored by loginGuest, so that the next
                                        // screen cannot pick up a previous member.
                                        if (prefs.contains("numSocio")) {
                                            prefs.edit().remove("numSocio").commit();
                                        }

                                        // A length of exactly 10, or any serial data since the
                                        // last reset, makes the input a card tag (tipo 3);
                                        // anything else is a member number (tipo 2). For example,
                                        // "0012345678" has 10 characters and goes as tagRFID,
                                        // while "1234" goes as numSocio.
                                        if (editTextNumSocio.length() == 10 || flagCardRead == true) {
                                            if (prefs.contains("numSocio")) {
                                                prefs.edit().remove("numSocio").commit();
                                            }
                                            dados = new String[]{editTextNumSocio.getText().toString()};
                                            try {
                                                loginNew(3, dados);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // loginNew has already called startActivity and
                                            // finish, which take effect only after this handler
                                            // returns, so the field is still cleared in the
                                            // meantime.
                                            editTextNumSocio.setText("");
                                        } else {
                                            dados = new String[]{editTextNumSocio.getText().toString()};
                                            try {
                                                loginNew(2, dados);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            editTextNumSocio.setText("");

                                        }
                                    }
                                }
                            }
                            break;

                    }
                }
                return flag;
            }
        });

        // Receives ENTER from a reader that types into the focused field. Unlike the member-field
        // handler, it does not hide the keyboard, and every non-empty input is sent as a tag (tipo
        // 3).
        editTextNumSocioRFID.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, final KeyEvent event) {
                boolean flag = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:

                            flag = true;
                            // The onlyCode handling matches the member-field handler, except that
                            // here the RFID field is the one cleared.
                            if (prefs.contains("onlyCode")) {

                                if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
                                    loginGuest();
                                    // Cleared so that later typed input is not treated as coming
                                    // from the serial reader.
                                    flagCardRead = false;

                                } else {
                                    editTextNumSocioRFID.setText("");
                                    linearLayoutReservaAula.setVisibility(View.GONE);
                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                    textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
                                    buttonLogin.setVisibility(View.GONE);
                                    editTextNumSocio.setVisibility(View.GONE);
                                    editTextNumSocioRFID.setVisibility(View.VISIBLE);
                                    prefs.edit().remove("onlyCode").commit();

                                }

                            } else {

                                if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
                                    loginGuest();
                                    flagCardRead = false;

                                } else if (editTextNumSocioRFID.length() == 0) {
                                    // Returning false leaves the empty ENTER to the field itself
                                    // after the toast.
                                    flag = false;
                                    Toast.makeText(VirtualGymLoginClassActivity.this, "Introduza o seu número de sócio correcto.", Toast.LENGTH_SHORT).show();

                                } else {
                                    String[] dados = new String[0];
                                    if (prefs.contains("numSocio")) {
                                        prefs.edit().remove("numSocio").commit();
                                    }
                                    dados = new String[]{editTextNumSocioRFID.getText().toString()};
                                    try {
                                        loginNew(3, dados);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    editTextNumSocioRFID.setText("");

                                }
                            }
                            break;
                    }
                }
                return flag;
            }
        });


        //----- verificar se contem o leitor de cartoes no cabo USB ------//
        if (prefs.contains("VendorIDRFID")) {

            // USB setup runs only when a reader vendor ID is configured. The receiver is
            // registered before onClickStart so that it is already listening when the permission
            // broadcast comes back.
            usbManagerGroupClasses = (UsbManager) getSystemService(Context.USB_SERVICE);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(broadcastReceiverGroupClasses, filter);
            onClickStart();

        }

        // Called last in onCreate, after every view it might use has been looked up; it receives
        // the menu ListView and the shared preferences.
        ConstantsNew.configSideMenu(prefs, getApplicationContext(), VirtualGymLoginClassActivity.this, (ListView) findViewById(R.id.listViewMenu), "2");


    }

    /**
     * Shows the valid plan pane and the side menu when answer is true, and the invalid pane with
     * the menu hidden otherwise. It is called with false before every licence request and by that
     * request's callbacks.
     */
    @SuppressLint("NewApi")
    public void makeValid(boolean answer) {

        ListView listViewMenu = (ListView) findViewById(R.id.listViewMenu);
        if (answer) {
            linearLayoutValidPlanoTreino.setVisibility(View.VISIBLE);
            listViewMenu.setVisibility(View.VISIBLE);
            linearLayoutInvalidPlanoTreino.setVisibility(View.GONE);
        } else {
            linearLayoutValidPlanoTreino.setVisibility(View.GONE);
            listViewMenu.setVisibility(View.GONE);
            linearLayoutInvalidPlanoTreino.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered only when VendorIDRFID was present, and unregistering a
        // receiver that was never registered throws IllegalArgumentException, so the call is
        // wrapped and that error is ignored.
        try {
            if (broadcastReceiverGroupClasses != null) {
                unregisterReceiver(broadcastReceiverGroupClasses);
            }
        } catch (Exception ignored) {
        }
        if (serialPort_RFID != null) {
            serialPort_RFID.close();
        }
        // Dismissing here keeps a dialog from loginClass from leaking its window when the activity
        // goes away during loading.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // super finishes the activity; the Activity marker and any loginUser marker are then
        // removed so other screens do not see this one as current.
        super.onBackPressed();
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        prefs.edit().remove("Activity").commit();
        if (prefs.contains("loginUser")) {
            prefs.edit().remove("loginUser").commit();
        }
    }

    /**
     * Runs after onCreate and on every return to this screen. It clears onlyCode and the RFID
     * field, reads tipoLogin again, reapplies the mode layout, sizes the panes and finally moves
     * focus.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideKeyboard();
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        prefs.edit().putInt("Activity", 1).commit();

        prefs.edit().remove("onlyCode").commit();
        editTextNumSocioRFID.setText("");
        tipoLogin = prefs.getString("tipoLogin2", "Número de Sócio");
        // The side menu width as a percentage, 30 by default.
        int sideMenuSize = prefs.getInt("sideMenuSize", 30);

        if (prefs.contains("onlyCard")) {
            linearLayoutReservaAula.setVisibility(View.GONE);
            textViewgymName.setText(prefs.getString("gymName", ""));
            buttonLogin.setVisibility(View.VISIBLE);

            if (tipoLogin.equals("Número de Sócio")) {
                editTextNumSocio.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
            } else {
                editTextNumSocio.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.VISIBLE);
            }

            editTextNumSocioRFID.setVisibility(View.GONE);


        } else if (prefs.contains("cardAndLogin")) {
            if (prefs.contains("visibleLogin")) {

                linearLayoutReservaAula.setVisibility(View.GONE);
                textViewgymName.setText(prefs.getString("gymName", ""));
                buttonLogin.setVisibility(View.VISIBLE);

                if (tipoLogin.equals("Número de Sócio")) {
                    editTextNumSocio.setVisibility(View.VISIBLE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextPassword.setVisibility(View.GONE);
                } else {
                    editTextNumSocio.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.VISIBLE);
                    editTextPassword.setVisibility(View.VISIBLE);
                }

                editTextNumSocioRFID.setVisibility(View.GONE);

            } else {

                linearLayoutReservaAula.setVisibility(View.GONE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
                buttonLogin.setVisibility(View.GONE);
                editTextNumSocio.setVisibility(View.GONE);
                editTextNumSocioRFID.setVisibility(View.VISIBLE);

            }
        }

        //configurar o tamanho do menu lateral e das outras paginas da app

        LinearLayout linearLayoutLeft = (LinearLayout) findViewById(R.id.linearLayoutLeft);
        LinearLayout linearLayoutRight = (LinearLayout) findViewById(R.id.linearLayoutRight);

        // With more than one menu option the screen is split by weight; the float cast avoids
        // integer division. With sideMenuSize 30, the left pane gets 1 - 0.3 = 0.7 and the right
        // gets 0.3, whereas 30 / 100 in integers would give 0. With one option or none, the left
        // pane takes the full width and the right is hidden.
        if (ConstantsNew.allOptions.size() > 1) {

            LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
            paramsLeft.weight = 1 - sideMenuSize / (float) 100;
            linearLayoutLeft.setLayoutParams(paramsLeft);

            LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) linearLayoutRight.getLayoutParams();
            paramsRight.weight = sideMenuSize / (float) 100;
            linearLayoutRight.setLayoutParams(paramsRight);

        } else {

            LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
            paramsLeft.weight = 1;
            linearLayoutLeft.setLayoutParams(paramsLeft);

            linearLayoutRight.setVisibility(View.GONE);
        }
        // Focus is set last so that it lands on a field made visible by the steps above.
        correctFocus();

    }

    /**
     * With visibleLogin set, the member field gets focus (both tipoLogin branches do this);
     * otherwise the RFID field gets it so that a reader acting as a keyboard types into it. It
     * reads the prefs field, so it must not run before onCreate assigns prefs; loginGuest's
     * callbacks call it as well.
     */
    @SuppressWarnings("deprecation")
    private void correctFocus() {
        //ir ao campo do codigo se o login estiver visivel
        if (prefs.contains("visibleLogin")) {
            if (tipoLogin.equals("Credências de entrada na aplicação")) {
                editTextNumSocio.requestFocus();

            } else {

                editTextNumSocio.requestFocus();
            }

        }
        // caso contrario ir ao campo dos cartoes
        else {
            editTextNumSocioRFID.requestFocus();
        }

    }

    /**
     * Hides the keyboard and then takes the same path as the back key, which also clears the
     * Activity and loginUser markers.
     */
    public void backToChooseMode(View v) {
        hideKeyboard();
        onBackPressed();
    }

    /**
     * Repeats the licence check under the same conditions as onCreate: no "MAC" preference, and
     * the intent's MACADRESS extra is not "sim".
     */
    public void repetirPedido(View v) {
        try {
            SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
            if (!prefs.contains("MAC")) {
                Bundle getBundle = this.getIntent().getExtras();

                if (getBundle != null) {
                    String nameBundle = getBundle.getString("MACADRESS");
                    if (!"sim".equals(nameBundle)) {
                        makeValid(false);
                        validateMacAdress();
                    }
                } else {
                    makeValid(false);
                    validateMacAdress();
                }
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Builds a one-button alert with the warning icon; the Ok listener is empty, so pressing it
     * only closes the dialog.
     */
    private void showAlertDialogMessage(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // Setting Dialog Title
        builder.setTitle(title);
        builder.setMessage(message);
        // Setting Positive "Ok" Button
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Showing Alert Message
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Opens the class chooser with tipoPedido "1" and no credentials, clears flagCardRead, and
     * finishes this screen.
     */
    public void startChooseClasses(View view) {
        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymChooseClasses.class);
        Bundle b = new Bundle();
        b.putString("tipoPedido", "1");
        mainScreen.putExtras(b);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
        flagCardRead = false;
        finish();
    }

    /**
     * getCurrentFocus() returns null when no view has focus, and the resulting
     * NullPointerException is caught and printed, so calling this early is harmless.
     * HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(this
                                .getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"LongLogTag", "NewApi"})
    public void connectToServer_DataBaseClass(View v) throws UnsupportedEncodingException, JSONException {

        // flagCardRead is cleared first, so a button press never counts as a card read.
        flagCardRead = false;
        hideKeyboard();
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // Unlike the ENTER handler, the maintenance value is accepted in either the member field
        // or the password field, and both fields are cleared before the update screen opens.
        if (editTextNumSocio.getText().toString().equals("1234598765") || editTextPassword.getText().toString().equals("1234598765")) {
            editTextNumSocio.setText("");
            editTextPassword.setText("");
            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainScreen);

        } else if (prefs.contains("onlyCode")) {

            if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
                loginGuest();
                flagCardRead = false;

            } else {
                editTextNumSocio.setText("");
                linearLayoutReservaAula.setVisibility(View.GONE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
                buttonLogin.setVisibility(View.GONE);
                editTextNumSocio.setVisibility(View.GONE);
                editTextNumSocioRFID.setVisibility(View.VISIBLE);
                prefs.edit().remove("onlyCode").commit();

            }

        } else {

            if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
                loginGuest();
                flagCardRead = false;

            } else {

                String[] dados;
                if (prefs.contains("numSocio")) {
                    prefs.edit().remove("numSocio").commit();
                }

                // The normal button path never sends a tag: "Número de Sócio" sends the member
                // number as tipo 2, and any other tipoLogin sends username and password as tipo 1,
                // clearing the fields afterwards.
                if (tipoLogin.equals("Número de Sócio")) {
                    dados = new String[]{editTextNumSocio.getText().toString()};
                    try {
                        loginNew(2, dados);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    editTextNumSocio.setText("");

                } else {
                    dados = new String[]{editTextUsername.getText().toString(),editTextPassword.getText().toString()};
                    try {
                        loginNew(1, dados);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    editTextUsername.setText("");
                    editTextPassword.setText("");
                }

            }
        }
    }

    /**
     * Sends the device identifier and gym name to apiUsers.php with method checkLicenseTablets.
     * The answer is handled in the callbacks, which run after this method returns, so the invalid
     * pane stays up until then. The retry pane is hidden at the start and shown again only on
     * failure.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"LongLogTag", "InlinedApi"})
    public void validateMacAdress() throws JSONException, UnsupportedEncodingException {


        linearLayoutRepeatRequest.setVisibility(View.GONE);
        // ------ Generate Mac Adress - Device ID ----------

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // From API 23 the identifier is read from the wlan0 interface; older versions ask
        // WifiManager. getMacAddr never returns null, so the Ethernet fallback below is reached
        // only from getMacAddress. The value is stored under valorMacAdress before and after the
        // fallback.
        if (Build.VERSION.SDK_INT >= 23) {
            macAdressWiFi = getMacAddr();
        } else {
            macAdressWiFi = getMacAddress(getBaseContext());
        }
        prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

        if (macAdressWiFi == null) {
            macAdressWiFi = getMacAddressEthernet();
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        }

        // ------- Make Request to JSON --------

        RequestParams params = new RequestParams();
        params.put("method", "checkLicenseTablets");
        params.put("gymName", prefs.getString("gymName", ""));
        params.put("macAddress", macAdressWiFi);

        RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {
            @SuppressLint("LongLogTag")
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String response = "";

                try {
                    response = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    // ---------- Make JSON Object --------
                    JSONObject json = new JSONObject(response);

                    // ---------- Confirm if the mac adress is correct -------
                    if (Integer.parseInt(json.getString("successCheckLicenseTablets")) == 1) {
                        makeValid(true);
                        JSONArray usersArray = json.getJSONArray("checkLicenseTablets");
                        JSONObject c = usersArray.getJSONObject(0);

                        ConstantsNew.LOGIN_FUNCIONARIO_AULAS = c.getString("codigo");

                    } else {
                        makeValid(false);
                        Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
                        linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
                        showAlertDialogMessage("Erro", "" + macAdressWiFi);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    makeValid(false);
                    linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
                    Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
                    showAlertDialogMessage("Erro", "" + macAdressWiFi);
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
                Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
                showAlertDialogMessage("Erro", "" + macAdressWiFi);
                makeValid(false);
            }

        });

    }

    /**
     * Returns the Wi-Fi address only when Wi-Fi is on and the supplicant state maps to CONNECTED
     * or OBTAINING_IPADDR; in every other case it returns null, which sends callers to the
     * Ethernet lookup.
     */
    public String getMacAddress(Context context) {
        // wifi mac address
        WifiManager wimanager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        String macAddress;
        if (wimanager.isWifiEnabled()) {
            WifiInfo wifiInfo = wimanager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo
                        .getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED

                        || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    macAddress = wifiInfo.getMacAddress();
                } else {
                    macAddress = null;
                }
            } else {
                macAddress = null;
            }
        } else {

            macAddress = null;
        }

        return macAddress;

    }

    /**
     * Reads the whole file in chunks of 1024 characters and returns it as one string, line breaks
     * included.
     */
    public static String loadFileAsString(String filePath)
            throws IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(
                new FileReader(filePath));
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
     * Reads the sysfs address of eth0, upper-cases it and keeps the first 17 characters, the
     * length of six colon-separated hex pairs such as "AA:BB:CC:DD:EE:FF", which drops the
     * trailing newline. A missing file gives an IOException, so null is returned.
     */
    public String getMacAddressEthernet() {
        String macAddressEhternet;
        try {
            macAddressEhternet = loadFileAsString(
                    "/sys/class/net/eth0/address").toUpperCase()
                    .substring(0, 17);
        } catch (IOException e) {
            e.printStackTrace();
            macAddressEhternet = null;
        }

        return macAddressEhternet;

    }

    /**
     * Returns the address of the first interface named wlan0, compared ignoring case; an empty
     * string if it has no hardware address; and the fixed string at the end if no such interface
     * exists or the lookup throws. The result is lower case, unlike the Ethernet path.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte macBytes[] = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // The mask turns Java's signed byte into 0..255, so -1 gives "ff" rather than
                    // "ffffffff". toHexString does not pad, so the bytes 00 1A give "0:1a" rather
                    // than "00:1a".
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    // Removes the colon left after the last byte.
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    //------ rfid functions --------//
    public void onClickStart() {

        // Requests permission for the first attached device whose vendor ID equals VendorIDRFID;
        // the answer comes asynchronously to broadcastReceiverGroupClasses. With no devices
        // attached or no match, nothing happens, and because attach broadcasts are not acted on, a
        // reader plugged in later is not opened by this screen.
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        HashMap<String, UsbDevice> usbDevices = null;
        usbDevices = usbManagerGroupClasses.getDeviceList();
        if (!usbDevices.isEmpty()) {
            boolean keep = true;
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                device = entry.getValue();
                int deviceVID = device.getVendorId();

                if (deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {

                    device = entry.getValue();
                    // The PendingIntent carries ACTION_USB_PERMISSION, the action the receiver
                    // filters on; the system adds the device and the granted flag as extras.
                    PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManagerGroupClasses.requestPermission(device, pi);
                    keep = false;
                }
                if (!keep)
                    break;
            }

        }
    }

    /**
     * Runs on the UI thread. While loginUser is set, incoming data is dropped, and the marker is
     * cleared once the RFID field is empty, so one card gives one login. Otherwise the chunk is
     * appended, and a chunk holding "\n" starts the login. With TipoRFID "DECIMAL", the field text
     * "00FF\n" is trimmed to "00FF" and replaced by "255" first.
     */
    private void tvAppend(final EditText tv, final CharSequence text) {
        final EditText ftv = tv;
        final CharSequence ftext = text;
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (prefs.contains("loginUser")) {
                    if (editTextNumSocioRFID.getText().toString().length() == 0) {
                        prefs.edit().remove("loginUser").apply();
                    }
                } else {

                    ftv.append(ftext);
                    if (ftext.toString().contains("\n")) {
                        try {
                            if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
                                Long i = hex2decimal(editTextNumSocioRFID.getText().toString().trim());
                                editTextNumSocioRFID.setText("" + i);
                            }
                            loginClass();
                        } catch (NumberFormatException e) {
                            Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }
        });
    }

    /**
     * Parses hex digits in either case, most significant first. For example, "1A" gives 1 * 16 +
     * 10 = 26, and an empty string gives 0. Any other character throws NumberFormatException, and
     * more than 16 digits wrap around the long range.
     */
    public static long hex2decimal(String s) {
        String digits = "0123456789ABCDEF";
        String hex = s.toUpperCase();
        long val = 0;
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            int d = digits.indexOf(c);
            if (d < 0)
                throw new NumberFormatException(s);
            val = 16 * val + d;
        }
        return val;
    }

    /**
     * Shows a progress dialog, sets loginUser so that tvAppend ignores further reader data, and
     * sends the RFID field as a tag (tipo 3) through loginNew, which finishes this screen. The
     * progress dialog is dismissed in onDestroy.
     */
    @SuppressLint("NewApi")
    public void loginClass() {
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);


        try {

            progressDialog = ProgressDialog
                    .show(VirtualGymLoginClassActivity.this,
                            "",
                            "A carregar mapa de aulas.\n\nPor favor aguarde...");

            prefs.edit().putString("loginUser", "1").apply();
            String[] dados;
            dados = new String[]{editTextNumSocioRFID.getText().toString()};
            try {
                loginNew(3, dados);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editTextNumSocioRFID.setText("");

        } catch (RuntimeException e) {
            prefs.edit().remove("loginUser").commit();
            editTextNumSocio.setText("");
            if (checkIfExistPtLoginActivityOnStack()) {
                Toast.makeText(getBaseContext(),
                        "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
                        Toast.LENGTH_LONG).show();
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                finish();
            } else if (checkIfExistLoginUserActivityOnStack()) {
                Toast.makeText(getBaseContext(),
                        "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
                        Toast.LENGTH_LONG).show();

                Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                finish();

            } else if (checkIfExistLoginClassActivityOnStack()) {
                Toast.makeText(getBaseContext(),
                        "Erro na leitura do Cartão.\n\nPor favor tente novamente...",
                        Toast.LENGTH_LONG).show();

                Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                finish();
            }

            editTextNumSocioRFID.setText("");
        }

    }

    /**
     * Asks for the single most recent task, logs its base and top activity names, and returns true
     * when the top activity's short name contains "OnVirtualGymPTSessionLogin". Any Throwable is
     * logged and gives false.
     */
    @SuppressWarnings("deprecation")
    public Boolean checkIfExistPtLoginActivityOnStack() {

        try {
            ActivityManager am = (ActivityManager) getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);

            for (ActivityManager.RunningTaskInfo aTask : alltasks) {
                Log.i("login activity =", "===============================");
                Log.i("login activity =", "aTask.baseActivity: "
                        + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =", "aTask.baseActivity: "
                        + aTask.baseActivity.getClassName());
                Log.i("login activity =", "aTask.topActivity: "
                        + aTask.topActivity.flattenToShortString());
                Log.i("login activity =", "aTask.topActivity: "
                        + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");

                if (aTask.topActivity.flattenToShortString().contains(
                        "OnVirtualGymPTSessionLogin")) {
                    return true;
                }
            }

        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
        }

        return false;
    }

    /**
     * Same check as above for "VirtualGymLoginActivity"; that text does not occur inside
     * "VirtualGymLoginClassActivity", so this screen never matches it.
     */
    @SuppressWarnings("deprecation")
    public Boolean checkIfExistLoginUserActivityOnStack() {

        try {
            ActivityManager am = (ActivityManager) getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);

            for (ActivityManager.RunningTaskInfo aTask : alltasks) {
                Log.i("login activity =", "===============================");
                Log.i("login activity =", "aTask.baseActivity: "
                        + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =", "aTask.baseActivity: "
                        + aTask.baseActivity.getClassName());
                Log.i("login activity =", "aTask.topActivity: "
                        + aTask.topActivity.flattenToShortString());
                Log.i("login activity =", "aTask.topActivity: "
                        + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");

                if (aTask.topActivity.flattenToShortString().contains(
                        "VirtualGymLoginActivity")) {
                    return true;
                }
            }

        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
        }

        return false;
    }

    /**
     * Same check for "VirtualGymLoginClassActivity", the name of this screen.
     */
    @SuppressWarnings("deprecation")
    public Boolean checkIfExistLoginClassActivityOnStack() {

        try {
            ActivityManager am = (ActivityManager) getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);

            for (ActivityManager.RunningTaskInfo aTask : alltasks) {
                Log.i("login activity =", "===============================");
                Log.i("login activity =", "aTask.baseActivity: "
                        + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =", "aTask.baseActivity: "
                        + aTask.baseActivity.getClassName());
                Log.i("login activity =", "aTask.topActivity: "
                        + aTask.topActivity.flattenToShortString());
                Log.i("login activity =", "aTask.topActivity: "
                        + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");

                if (aTask.topActivity.flattenToShortString().contains(
                        "VirtualGymLoginClassActivity")) {
                    return true;
                }
            }

        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
        }

        return false;
    }

    /**
     * Makes no network call: tipo 1 stores dados[0] and dados[1] as username and password, tipo 2
     * stores dados[0] as numSocio, and any other tipo stores dados[0] as tagRFID. It adds the
     * device identifier and tipoPedido "1", starts OnVirtualGymChooseClasses with CLEAR_TOP and
     * finishes. It uses the prefs field, so it must not run before onCreate assigns prefs.
     */
    public void loginNew(Integer tipo, String[] dados) throws JSONException {

        final JSONObject jsonInput = new JSONObject();

        jsonInput.put("gymName", prefs.getString("gymName", ""));

        // gravar informações
        Bundle b = new Bundle();
        if (tipo == 1) {
            b.putString("username", dados[0]);
            b.putString("password", dados[1]);
        } else if (tipo == 2) {
            b.putString("numSocio", dados[0]);
        } else {
            b.putString("tagRFID", dados[0]);
        }

        // ------ Generate Mac Adress - Device ID ----------

        if (Build.VERSION.SDK_INT >= 23) {
            macAdressWiFi = getMacAddr();
        } else {
            macAdressWiFi = getMacAddress(getBaseContext());
        }

        prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

        if (macAdressWiFi == null) {
            macAdressWiFi = getMacAddressEthernet();
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        }

        b.putString("macAddress", macAdressWiFi);

        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymChooseClasses.class);
        b.putString("tipoPedido", "1");
        mainScreen.putExtras(b);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(mainScreen);
        // Cleared here so that a later typed number is not counted as a card read.
        flagCardRead = false;

        finish();
    }

    /**
     * Logs in with the fixed member number below and the device identifier by POSTing JSON to
     * loginUserClientClasses. It is reached only when the password field matches the staff code,
     * and unlike loginNew it waits for the server before leaving this screen.
     */
    public void loginGuest() {

        JSONObject jsonInput = new JSONObject();


        if (Build.VERSION.SDK_INT >= 23) {
            macAdressWiFi = getMacAddr();
        } else {
            macAdressWiFi = getMacAddress(getBaseContext());
        }
        prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

        if (macAdressWiFi == null) {
            macAdressWiFi = getMacAddressEthernet();
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
        }

        try {
            jsonInput.put("numSocio", 1000000);
            jsonInput.put("macAddress", macAdressWiFi);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        RestClient.postJson(this, "https://server.example/api/", "apiUsers.php?method=loginUserClientClasses", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                // Both callbacks return focus to the right input field first, because a failure
                // keeps the user on this screen.
                correctFocus();
                String response = "";
                try {
                    response = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // successLoginUserClientClasses 1 stores numSocio and accessToken, then opens
                    // the chooser with imprimirAulas "3" and finishes. 0 and 2 show the
                    // incorrect-identification dialog, 3 shows the inactive-member dialog, and any
                    // other value shows nothing. Missing keys or a body that is not JSON fall to
                    // the generic server-failure dialog.
                    int res = Integer.parseInt(json.getString("successLoginUserClientClasses"));
                    if (res == 1) {
                        //gravar id na shared preferences
                        final String nSocio = json.getString("numSocio");
                        prefs.edit().putString("numSocio", nSocio).apply();
                        //gravar o accessToken

                        prefs.edit().putString("accessToken", json.getString("token")).apply();

                        // The value was already saved with apply, which updates memory at once but
                        // writes to disk later; removing and putting it again with commit leaves
                        // it written before the next activity starts.
                        if (prefs.contains("numSocio")) {
                            prefs.edit().remove("numSocio").commit();
                        }

                        prefs.edit().putString("numSocio", nSocio).commit();

                        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymChooseClasses.class);

                        Bundle b = new Bundle();
                        b.putString("imprimirAulas", "3");
                        mainScreen.putExtras(b);

                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);

                        finish();


                    } else if (res == 0) {
                        showAlertDialogMessage("Falha no Login", "A tua identificação está incorreta.");
                    } else if (res == 2) {
                        showAlertDialogMessage("Falha no Login", "A tua identificação está incorreta.");
                    } else if (res == 3) {
                        showAlertDialogMessage("Falha no Login", "O seu número de sócio não se encontra ativo.");
                    }

                } catch (Exception e) {
                    showAlertDialogMessage("Falha no Login", "Ocorreu uma falha a comunicar com o servidor.");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // The HTTP or network failure path shows the same server-failure dialog as a
                // response that cannot be parsed.
                correctFocus();
                showAlertDialogMessage("Falha no Login", "Ocorreu uma falha a comunicar com o servidor.");
            }
        });
    }
}
