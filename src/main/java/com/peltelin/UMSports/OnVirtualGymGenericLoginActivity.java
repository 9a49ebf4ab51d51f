package com.peltelin.UMSports;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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
import com.peltelin.UMSports.library.ConstantsNew;
import com.peltelin.UMSports.library.RestClient;
import com.peltelin.UMSports.printerLibrary.ClientPrinter;
import com.peltelin.UMSports.printerLibrary.StrategyPrinterContext;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method after importAssets dereferences the view fields without null checks, so
 * importAssets must have run before any of them.
 */
public class OnVirtualGymGenericLoginActivity extends Activity {

    private EditText editTextPassword, editTextUsername, editTextUsernameRFID, editTextNumSocio;
    private Button bt_regist, bt_connect;
    private Button buttonLogin, buttonChooseClass;
    private LinearLayout valid, invalid, linearLayoutRepeatRequest;
    private TextView versionName, textPageTitle, textViewPasseCartao;
    private ProgressBar progressBar;
    /**
     * Handle to the shared preferences file that carries state between this screen and others;
     * several methods open the same file again locally, and getSharedPreferences returns the same
     * instance for the same name, so all handles see the same keys.
     */
    SharedPreferences prefs;
    private LinearLayout linearLayoutLoginFuncionario;
    private LinearLayout linearLayoutSessaoPt;
    /**
     * Last device address resolved by validateMacAdress or goToReservation; it is sent to the
     * server and shown in error dialogs. On Android 6 and later getMacAddr never returns null, so
     * it can be null only on older devices when both Wi-Fi and eth0 give nothing.
     */
    private String macAdressWiFi;
    /**
     * Login kind read from the tipoLogin4 key; configScreen, the connect button and
     * goToReservation compare it literally against the credentials label and the member-number
     * label.
     */
    String tipoLogin;
    /**
     * Percentage of the width given to the side menu, default 30; configScreen turns it into
     * layout weights, so 30 gives the left panel 0.7 and the right panel 0.3.
     */
    int sideMenuSize;

    /**
     * The same action string is put into the PendingIntent in onClickStart and into the receiver
     * filter in onCreate; the two must match or the USB permission reply never reaches the
     * receiver.
     */
    String ACTION_USB_PERMISSION = "com.peltelin.UMSports.OnVirtualGymGenericLoginActivity.USB_PERMISSION";
    /**
     * Reservation mode id taken from the launching intent and its description looked up in
     * ConstantsNew; both are sent on with the reservation request and with the next screen.
     */
    String currentModeID, currentModeDesc;

    /**
     * Set only when a reader vendor id is stored; onClickStart uses it without a null check, so
     * onClickStart must only run on that path.
     */
    UsbManager usbManager;
    UsbDevice device;
    /**
     * Serial port opened in the permission receiver and closed in onDestroy; it stays null when no
     * reader is configured or permission is refused.
     */
    UsbSerialDevice serial;
    /**
     * Idle timer: onUserInteraction reschedules disconnectCallback 4 seconds out, and when it
     * fires enableLogin clears every input and hides the progress bar.
     */
    private Handler disconnectHandler = new Handler();
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            enableLogin();
        }
    };


    /**
     * Must run right after setContentView. buttonLogin and bt_connect both resolve
     * R.id.bt_connect, so enabling or disabling buttonLogin acts on the very view whose visibility
     * configScreen sets through bt_connect.
     */
    public void importAssets() {

        // import
        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        versionName = (TextView) findViewById(R.id.versionName);
        textPageTitle = (TextView) findViewById(R.id.textPageTitle);
        textViewPasseCartao = (TextView) findViewById(R.id.textViewPasseCartao);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextUsernameRFID = (EditText) findViewById(R.id.editTextUsernameRFID);
        editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
        valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
        invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
        linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
        linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
        linearLayoutSessaoPt = (LinearLayout) findViewById(R.id.linearLayoutSessaoPt);
        buttonLogin = (Button) findViewById(R.id.bt_connect);
        bt_regist = (Button) findViewById(R.id.bt_regist);
        bt_connect = (Button) findViewById(R.id.bt_connect);
        buttonChooseClass = (Button) findViewById(R.id.buttonChooseClass);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
    }

    /**
     * Order matters here: views are bound before any use, mode id and title are resolved, the
     * licence check may start, visibility is set before handlers are attached, the USB receiver is
     * registered before onClickStart so the permission reply is caught, and enableLogin runs last
     * to clear fields and focus the card field.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_login);

        importAssets();

        // A missing package entry only leaves the version label with its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName.setText("VERSÃO ATUAL - " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        /** Hide KeyBoard **/
        hideKeyboard();

        // The stored value is used when present, otherwise the member-number label is the default.
        tipoLogin = (prefs.contains("tipoLogin4") ?
                prefs.getString("tipoLogin4", "Número de Sócio") : "Número de Sócio");
        sideMenuSize = (prefs.contains("sideMenuSize") ? prefs.getInt("sideMenuSize", 30) : 30);

        // Without extras currentModeID and currentModeDesc stay null and the title keeps its
        // layout text.
        Bundle bundle2 = getIntent().getExtras();

        if (bundle2 != null) {
            if (bundle2.containsKey("currentModeId")) {
                currentModeID = (String) bundle2.get("currentModeId");
            } else {
                currentModeID = "Não disponivel";
            }

            // allOptionsIds and allOptions are read as parallel lists: the position of the
            // matching id picks the description. If the id is third in the list, index 2 selects
            // the third description. The loop does not stop at a match, so with a duplicated id
            // the last match wins, and with no match the description stays null.
            int index = 0;
            for (String modeId : ConstantsNew.allOptionsIds) {
                if (modeId.equals(currentModeID)) {
                    currentModeDesc = ConstantsNew.allOptions.get(index);
                    textPageTitle.setText(currentModeDesc);
                }
                index++;
            }
        }
        // app está em uso
        prefs.edit().putInt("Activity", 1).apply();

        // loginUser acts as a lock: while it exists, tvAppend and mCallbackGeneric drop card data,
        // so it is cleared on entry.
        prefs.edit().remove("loginUser").apply();

        editTextPassword.setText("");
        editTextUsername.setText("");
        editTextUsernameRFID.setText("");
        editTextNumSocio.setText("");

        /** Get Device Mac Adress **/
        if (!prefs.contains("MAC")) {
            if (bundle2 != null) {
                String name = bundle2.getString("MACADRESS");

                if (name != null) {
                    if (!name.equals("sim")) {
                        makeValid(false);
                        validateMacAdress();
                    }
                } else {
                    makeValid(false);
                    validateMacAdress();
                }
            } else {
                makeValid(false);
                validateMacAdress();
            }
        }

        // With a reader configured, self-registration is hidden and every input starts empty so
        // leftover text cannot be mixed into the next card read.
        if (prefs.contains("VendorIDRFID")) {
            bt_regist.setVisibility(View.GONE);
            prefs.edit().remove("loginUser").apply();
            editTextUsername.setText("");
            editTextPassword.setText("");
            editTextUsernameRFID.setText("");
            editTextNumSocio.setText("");
        } else {
            bt_regist.setVisibility(View.VISIBLE);
        }

        configDecorView();
        configScreen();
        configEvents();

        // The receiver is registered only on this path; onDestroy depends on that when it
        // unregisters.
        if (prefs.contains("VendorIDRFID")) {
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(broadcastReceiverGenericLogin, filter);
            onClickStart();
        }

        // Built after the mode id is known, since the side menu receives currentModeID.
        ConstantsNew.configSideMenu(prefs,getApplicationContext(),this,(ListView) findViewById(R.id.listViewMenu),currentModeID);

        /** prevent keyboard to be opened on create activity **/
        enableLogin();
    }


    /** Methods to Activity **/
    @Override
    protected void onResume() {
        // Re-reads the login kind and menu width so that changes saved by other screens show when
        // returning here, then lays out the screen again.
        super.onResume();

        tipoLogin = (prefs.contains("tipoLogin4") ?
                prefs.getString("tipoLogin4", "Número de Sócio") : "Número de Sócio");
        sideMenuSize = (prefs.contains("sideMenuSize") ? prefs.getInt("sideMenuSize", 30) : 30);

        configScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered only when a reader is configured, so in every other case
        // unregistering throws and the exception is swallowed here.
        try {
            if (broadcastReceiverGenericLogin != null) {
                unregisterReceiver(broadcastReceiverGenericLogin);
            }
        } catch (Exception ignored) {
        }
        // Releases the serial port opened in the permission receiver.
        if (serial != null) {
            serial.close();
        }
        System.gc();
        Runtime.getRuntime().gc();
    }


    /** Hide Keyboard **/
    private void hideKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if (inputManager.isAcceptingText())
                inputManager.hideSoftInputFromWindow(
                        this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Toggles the licensed and unlicensed panels together with the side menu list, so the menu is
     * never usable while the invalid panel is shown.
     */
    public void makeValid(boolean b) {
        ListView listViewMenu = (ListView) findViewById(R.id.listViewMenu);

        if (b) {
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
     * Resolves the device address, stores it under valorMacAdress and asks apiUsers.php (method
     * checkLicenseTablets) whether that address is licensed for the stored gym name; every outcome
     * except success shows the retry panel, a toast and a dialog that shows the address.
     */
    public void validateMacAdress() {

        linearLayoutRepeatRequest.setVisibility(View.GONE);
        // This local handle shadows the field but points to the same preferences file.
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        /** Get de MacAdress **/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.macAdressWiFi = getMacAddr();
        } else {
            this.macAdressWiFi = getMacAddress(this.getBaseContext());
        }
        // On older devices the Wi-Fi path returns null when Wi-Fi is off or not connected; the
        // eth0 address is then tried and the stored value is overwritten with that result, which
        // may itself be null.
        prefs.edit().putString("valorMacAdress", this.macAdressWiFi).commit();
        if (this.macAdressWiFi == null) {
            this.macAdressWiFi = getMacAddressEthernet();
            prefs.edit().putString("valorMacAdress", this.macAdressWiFi).commit();
        }

        RequestParams params = new RequestParams();
        params.put("method", "checkLicenseTablets");
        params.put("gymName", prefs.getString("gymName", ""));
        params.put("macAddress", this.macAdressWiFi);

        /** Check the license on the server **/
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
                    /** Server response the StringResponse	 **/
                    JSONObject json = new JSONObject(stringResponse);
                    // The flag arrives as a string and is parsed; a missing key or a body that is
                    // not JSON ends in the JSONException branch with the same result as a refusal.
                    int success = Integer.parseInt(json.getString("successCheckLicenseTablets"));
                    if (success == 1) {
                        makeValid(true);
                        // The codigo of the first licence row is stored in a static field for
                        // other screens to read; an empty array would throw and fall into the
                        // catch branch.
                        ConstantsNew.LOGIN_FUNCIONARIO_AULAS = json.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigo");
                    } else {
                        makeValid(false);

                        Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\n" +
                                "Por favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
                        linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
                        showAlertDialogMessage("Erro", ""+macAdressWiFi);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    makeValid(false);
                    linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
                    Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\n" +
                            "Por favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
                    showAlertDialogMessage("Erro", ""+macAdressWiFi);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                linearLayoutRepeatRequest.setVisibility(View.VISIBLE);
                Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\n" +
                        "Por favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
                showAlertDialogMessage("Erro", ""+macAdressWiFi);
                makeValid(false);
            }
        });
    }

    /**
     * Detects the soft keyboard from layout changes: when the visible frame's bottom is more than
     * 15% of the root height above the bottom, the keyboard counts as open. With a 1280 px root
     * and r.bottom at 800, 480 exceeds 192, so the staff-login panel and version label are hidden.
     */
    public void configDecorView() {
        final View decorView = getWindow().peekDecorView();

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = decorView.getRootView().getHeight();

                        // r.bottom is the position above soft keypad or device button.
                        // if keypad is shown, the r.bottom is smaller than that before.
                        int keypadHeight = screenHeight - r.bottom;

                        if (keypadHeight > screenHeight * 0.15) {
                            // keyboard is opened
                            linearLayoutLoginFuncionario.setVisibility(View.GONE);
                            versionName.setVisibility(View.GONE);
                        } else {
                            // When the keyboard closes, the staff-login panel comes back only in
                            // card-and-login mode and only while visibleLogin is absent.
                            if (prefs.contains("cardAndLogin")) {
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
    }

    /**
     * Applies visibility in layers: first the cardAndLogin block, then onlyCard or a second
     * cardAndLogin block that overrides it, then the side-menu weights, the class button and the
     * card field. onlyCard is tested first in the if/else chain, so when both flags exist its
     * layout wins.
     */
    public void configScreen() {

        /***** CARTÃO E LOGIN & INVISIVEL *****/
        if (prefs.contains("cardAndLogin")) {

            if (prefs.contains("visibleLogin")) {
                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.GONE);
                bt_connect.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.VISIBLE);
                linearLayoutLoginFuncionario.setVisibility(View.GONE);

                // The credentials label shows username and password with registration; any other
                // value shows only the member-number field.
                if (tipoLogin.equals("Credências de entrada na aplicação")) {
                    editTextPassword.setVisibility(View.VISIBLE);
                    editTextUsername.setVisibility(View.VISIBLE);
                    editTextNumSocio.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.VISIBLE);
                } else {
                    editTextPassword.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextNumSocio.setVisibility(View.VISIBLE);
                    bt_regist.setVisibility(View.GONE);
                }

            } else {
                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.VISIBLE);
                bt_connect.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
                linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
            }
        }

        /***** LEITOR DE CARTÂO - ONLY CARD *****/
        if (prefs.contains("onlyCard")) {
            linearLayoutSessaoPt.setVisibility(View.GONE);
            textViewPasseCartao.setVisibility(View.GONE);
            bt_connect.setVisibility(View.VISIBLE);
            editTextUsername.setVisibility(View.VISIBLE);
            editTextPassword.setVisibility(View.VISIBLE);
        }

        /***** LEITOR DE CARTÂO - CARD AND LOGIN *****/
        else if (prefs.contains("cardAndLogin")) {

            if (prefs.contains("visibleLogin")) {
                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.GONE);
                bt_connect.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.VISIBLE);
                if (tipoLogin.equals("Credências de entrada na aplicação")) {
                    editTextPassword.setVisibility(View.VISIBLE);
                    editTextUsername.setVisibility(View.VISIBLE);
                    editTextNumSocio.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.VISIBLE);
                } else {
                    editTextPassword.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextNumSocio.setVisibility(View.VISIBLE);
                    bt_regist.setVisibility(View.GONE);
                }
            } else {
                // Card-only prompt: the soft keyboard is kept hidden and every typed field is
                // removed, leaving only the reader text.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.VISIBLE);
                textViewPasseCartao.setText("Passe o seu cartão no leitor de cartões.");
                bt_regist.setVisibility(View.GONE);
                bt_connect.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
                editTextNumSocio.setVisibility(View.GONE);
            }
        }

        LinearLayout left = (LinearLayout) findViewById(R.id.linearLayoutLeft);
        LinearLayout right = (LinearLayout) findViewById(R.id.linearLayoutRight);
        // With more than one mode the two panels share the width by weight; 25 gives 0.75 and
        // 0.25. With a single mode the right panel is hidden and the left panel takes the full
        // width.
        if(ConstantsNew.allOptions.size() > 1) {
            LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) left.getLayoutParams();
            paramsLeft.weight = 1.0f-((float)sideMenuSize)/100;
            left.setLayoutParams(paramsLeft);

            LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) right.getLayoutParams();
            paramsRight.weight = ((float)sideMenuSize)/100;
            right.setLayoutParams(paramsRight);
        }else{
            LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) left.getLayoutParams();
            paramsLeft.weight = 1f;
            left.setLayoutParams(paramsLeft);
            right.setVisibility(View.GONE);
        }

        // For the ModusOperandi values 6, 0 and 1 the class-choice button is hidden; a missing key
        // reads as -1 and leaves it visible.
        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);
        if (ModusOperandi == 6 || ModusOperandi == 0 || ModusOperandi == 1) {
            findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
        }
        if (prefs.contains("VendorIDRFID"))
            editTextUsernameRFID.setVisibility(View.VISIBLE);
        else
            editTextUsernameRFID.setVisibility(View.GONE);
    }

    /**
     * Attaches the input handlers. Every submit path first compares the field against the literal
     * code string and opens OnVirtualGymUpdateApp on a match; otherwise the onlyCode flag decides
     * whether the input becomes a reservation or just resets the card prompt.
     */
    public void configEvents() {

        // Tapping the staff-login panel shows the credential fields and sets onlyCode. While that
        // flag exists, submitting anything except the literal code string only restores the card
        // prompt and removes onlyCode.
        linearLayoutLoginFuncionario.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                linearLayoutSessaoPt.setVisibility(View.GONE);
                bt_connect.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.VISIBLE);
                linearLayoutLoginFuncionario.setVisibility(View.VISIBLE);
                prefs.edit().putString("onlyCode", "YES").apply();
            }
        });

        /**
         * VALIDAR SE É LOGIN ou CARTÂO **
         */
        /** Se for para usar LOGIN ***/
        editTextPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();
                    if (editTextPassword.getText().toString().equals("1234598765")) {
                        editTextPassword.setText("");
                        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);
                        return true;
                    } else if (!prefs.contains("onlyCode")) {
                        if (editTextPassword.getText().toString().equals("1234598765")) {
                            editTextPassword.setText("");
                            prefs.edit().remove("loginUser").commit();
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            return true;
                        } else if (editTextUsername.length() != 0 && prefs.contains("VendorIDRFID")) {
                            goToReservation(2);
                            return true;
                        } else if (editTextPassword.length() != 0 && prefs.contains("VendorIDRFID")) {
                            goToReservation(2);
                            return true;
                        } else if (editTextPassword.length() == 0) {
                            Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduz a tua password.", Toast.LENGTH_SHORT).show();
                        } else if (editTextUsername.length() == 0) {
                            Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
                        } else {
                            goToReservation(1);
                            return true;
                        }
                    }
                    else{
                        if (editTextPassword.getText().toString().equals("1234598765")) {
                            editTextPassword.setText("");
                            prefs.edit().remove("loginUser").commit();
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            return true;
                        } else {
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
                }
                // Returning false lets every other key reach the EditText as normal input.
                return false;
            }
        });
        // The Enter handler on the username field is attached only when a reader is configured,
        // and it follows the same decision steps as the password handler.
        if (prefs.contains("VendorIDRFID")) {
            bt_regist.setVisibility(View.GONE);
            editTextUsername.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        hideKeyboard();
                        if (editTextPassword.getText().toString().equals("1234598765")) {
                            editTextPassword.setText("");
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            return true;
                        } else if (!prefs.contains("onlyCode")) {
                            if (editTextPassword.getText().toString().equals("1234598765")) {
                                editTextPassword.setText("");
                                prefs.edit().remove("loginUser").commit();
                                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(mainScreen);
                                return true;
                            } else if (editTextUsername.length() != 0 && prefs.contains("VendorIDRFID")) {
                                goToReservation(2);
                                return true;
                            } else if (editTextPassword.length() != 0 && prefs.contains("VendorIDRFID")) {
                                goToReservation(2);
                                return true;
                            } else if (editTextPassword.length() == 0) {
                                Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduz a tua password.", Toast.LENGTH_SHORT).show();
                            } else if (editTextUsername.length() == 0) {
                                Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
                            } else {
                                goToReservation(1);
                                return true;
                            }
                        }else{
                            if (editTextPassword.getText().toString().equals("1234598765")) {
                                editTextPassword.setText("");
                                prefs.edit().remove("loginUser").commit();
                                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(mainScreen);
                                return true;
                            } else {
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
                    }
                    // Non-Enter keys pass through unchanged.
                    return false;
                }
            });
        }

        /** SE FOR PARA USAR CARTÃO ***/
        editTextUsernameRFID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();
                    if (editTextUsernameRFID.getText().toString().equals("1234598765")) {
                        editTextUsernameRFID.setText("");
                        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);
                        return true;
                    } else if (!prefs.contains("onlyCode")) {
                        if (editTextUsernameRFID.getText().toString().equals("1234598765")) {
                            editTextUsernameRFID.setText("");
                            prefs.edit().remove("loginUser").commit();
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            return true;
                        } else if (editTextUsernameRFID.length() == 0) {
                            Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Falha na leitura!", Toast.LENGTH_SHORT).show();
                        } else {
                            goToReservation(2);
                            return true;
                        }
                    }else{
                        if (editTextUsernameRFID.getText().toString().equals("1234598765")) {
                            editTextUsernameRFID.setText("");
                            prefs.edit().remove("loginUser").commit();
                            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainScreen);
                            return true;
                        } else {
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
                }
                return false;
            }
        });

        /************ END VALIDAR CARS ************/
        bt_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                if (editTextPassword.getText().toString().equals("1234598765")) {
                    editTextPassword.setText("");
                    Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainScreen);
                } else if (editTextNumSocio.getText().toString().equals("1234598765")) {
                    editTextNumSocio.setText("");
                    Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainScreen);
                } else if (!prefs.contains("onlyCode")) {
                    if (editTextPassword.getText().toString().equals("1234598765")) {
                        editTextPassword.setText("");
                        prefs.edit().remove("loginUser").commit();
                        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);
                    } else {
                        if (tipoLogin.equals("Credências de entrada na aplicação")) {
                            if (editTextPassword.length() == 0) {
                                Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduza a sua password.", Toast.LENGTH_SHORT).show();
                                return;
                            } else if (editTextUsername.length() == 0) {
                                Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduza o seu username.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            if (editTextNumSocio.length() == 0) {
                                Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduza o seu numero de sócio.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        goToReservation(1);
                    }
                }else{
                    if (editTextPassword.getText().toString().equals("1234598765")) {
                        editTextPassword.setText("");
                        prefs.edit().remove("loginUser").commit();
                        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);
                    } else {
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
            }
        });

        // Clears the static reservation lists before leaving so the previous screen does not see
        // entries from a login made here.
        buttonChooseClass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                ConstantsNew.reservationEmpIDs.clear();
                ConstantsNew.reservationEmpDescs.clear();
                ConstantsNew.reservationOptionsIDs.clear();
                ConstantsNew.reservationOptionsDescs.clear();
                hideKeyboard();
                onBackPressed();
            }
        });
    }

    /**
     * Leaving clears the in-use flag and any loginUser lock so the next screen starts without a
     * block on card input.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        prefs.edit().remove("Activity").commit();
        if (prefs.contains("loginUser")) {
            prefs.edit().remove("loginUser").commit();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; finishing this screen keeps it out of the
     * back stack after registration opens.
     */
    public void changeToRegistActivity(View v) {
        Intent registScreen = new Intent(getApplicationContext(), OnVirtualGymRegistActivity.class);
        OnVirtualGymGenericLoginActivity.this.startActivity(registScreen);
        OnVirtualGymGenericLoginActivity.this.finish();
    }

    /**
     * Resets the form after a request, on idle timeout and at the end of onCreate: the progress
     * bar is hidden, the login button is enabled again and all four inputs are emptied. With a
     * reader configured, focus returns to the card field so the next card read lands there.
     */
    public void enableLogin() {

        progressBar.setVisibility(View.GONE);
        buttonLogin.setEnabled(true);

        editTextNumSocio.setText("");
        editTextPassword.setText("");
        editTextUsername.setText("");
        editTextUsernameRFID.setText("");

        if (prefs.contains("VendorIDRFID")) {
            hideKeyboard();
            editTextUsernameRFID.requestFocus();
        }
    }

    /**
     * Sends one login-and-reserve request. Mode 2 sends a card tag; mode 1 sends username and
     * password or a member number depending on tipoLogin. The button stays disabled until a
     * callback or the error path calls enableLogin.
     */
    public void goToReservation(final Integer buttonOrCard) {

        progressBar.setVisibility(View.VISIBLE);
        buttonLogin.setEnabled(false);

        // The response appends to these static lists, so they are emptied first to keep entries
        // from an earlier login out.
        ConstantsNew.reservationEmpIDs.clear();
        ConstantsNew.reservationEmpDescs.clear();
        ConstantsNew.reservationOptionsIDs.clear();
        ConstantsNew.reservationOptionsDescs.clear();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("gymName", prefs.getString("gymName", ""));

            /** Create POST **/
            if (buttonOrCard == 2) {
                String valorEditText = editTextUsername.getText().toString();
                if (valorEditText.length() == 0) {
                    valorEditText = editTextUsernameRFID.getText().toString();
                }
                jsonParams.put("tagRFID", valorEditText.trim());
            } else {
                if (tipoLogin.equals("Credências de entrada na aplicação")) {
                    jsonParams.put("username", editTextUsername.getText().toString());
                    jsonParams.put("password", editTextPassword.getText().toString());
                } else if (tipoLogin.equals("Número de Sócio")) {
                    jsonParams.put("numSocio", editTextNumSocio.getText().toString());
                }
            }

            /** Get de MacAdress **/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.macAdressWiFi = getMacAddr();
            } else {
                this.macAdressWiFi = getMacAddress(this.getBaseContext());
            }
            prefs.edit().putString("valorMacAdress", this.macAdressWiFi).apply();
            if (this.macAdressWiFi == null) {
                this.macAdressWiFi = getMacAddressEthernet();
                prefs.edit().putString("valorMacAdress", this.macAdressWiFi).apply();
            }

            jsonParams.put("macAddress", this.macAdressWiFi);
            jsonParams.put("idTiposReserva", currentModeID);

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            RestClient.postJson(getApplicationContext(), "https://www.gym-booking.example/reservations/", "apiCalendarAndSchedule.php?method=loginGenericReservation", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // Fields are cleared at once; their values are already in the request body,
                    // and the next user can start while the response is handled.
                    enableLogin();

                    String stringResponse = "";
                    try {
                        stringResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonResponse = new JSONObject(stringResponse);
                        // Any parse or lookup failure in this block, including a missing numSocio,
                        // falls into the catch below with the generic failure message.
                        int success = Integer.parseInt(jsonResponse.getString("successLoginGenericReservation"));

                        if (success == 1) {

                            if (jsonResponse.has("token")) {
                                prefs.edit().putString("accessToken", jsonResponse.getString("token")).apply();
                            }

                            // Employee ids and nicknames go into parallel static lists, so index i
                            // in both refers to the same row; options are stored the same way.
                            if (jsonResponse.has("getEmployees")) {
                                JSONArray getEmployees = jsonResponse.getJSONArray("getEmployees");
                                JSONObject row;
                                for (int i = 0; i < getEmployees.length(); i++) {
                                    row = getEmployees.getJSONObject(i);
                                    ConstantsNew.reservationEmpIDs.add(row.getInt("numFuncionario"));
                                    ConstantsNew.reservationEmpDescs.add(row.getString("nickname"));
                                }
                            }

                            if (jsonResponse.has("getOptions")) {
                                JSONArray getOptions = jsonResponse.getJSONArray("getOptions");
                                JSONObject row;
                                for (int i = 0; i < getOptions.length(); i++) {
                                    row = getOptions.getJSONObject(i);
                                    ConstantsNew.reservationOptionsIDs.add(row.getInt("idOpcoesReserva"));
                                    ConstantsNew.reservationOptionsDescs.add(row.getString("descricao"));
                                }
                            }

                            // Read after the token and lists are stored, so if this key is missing
                            // those values stay saved while the generic failure message is shown.
                            String numSocio = jsonResponse.getString("numSocio");

                            // When the server reports a reservation outcome, the result is shown
                            // or printed here; without that key the member moves on to
                            // OnVirtualGymGenericActivity to choose with the lists just loaded.
                            if (jsonResponse.has("successAddGenericReservation")) {
                                if (jsonResponse.getInt("successAddGenericReservation") == 1) {
                                    // Ticket printing runs off the UI thread and passes no teacher
                                    // or option, so the ticket carries only the mode description
                                    // and member number.
                                    if (prefs.getBoolean("use_printer", false)) {
                                        new PrinterJobTicket(currentModeDesc, numSocio, null, null, prefs).execute();
                                    } else {
                                        showAlertDialogMessage("Reserva", "Reserva efetuada com sucesso");
                                    }
                                } else {
                                    String message = "Lamentamos, mas não foi possivel efetuar a reserva!";
                                    if (jsonResponse.has("message")) {
                                        message = jsonResponse.getString("message");
                                    }

                                    showAlertDialogMessage("Reserva", message);
                                }
                            } else {
                                Intent myIntent = new Intent(OnVirtualGymGenericLoginActivity.this, OnVirtualGymGenericActivity.class);
                                myIntent.putExtra("numeroSocio", numSocio);
                                myIntent.putExtra("currentModeDesc", currentModeDesc);
                                myIntent.putExtra("currentModeID", currentModeID);
                                startActivity(myIntent);
                            }
                        } else {
                            // A refusal shows the server's message when it sends one, otherwise a
                            // fixed text.
                            String message = "Lamentamos, mas não foi possivel verificar o número de sócio!";
                            if (jsonResponse.has("message")) {
                                message = jsonResponse.getString("message");
                            }
                            showAlertDialogMessage("Reserva", message);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        String message = "Lamentamos, mas não foi possivel efetuar a reserva!";
                        showAlertDialogMessage("Reserva", message);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    // Network or HTTP failure re-enables the form and shows the fixed failure
                    // message.
                    enableLogin();
                    showAlertDialogMessage("Reserva", "Lamentamos, mas não foi possivel efetuar a reserva!");
                }
            });

        } catch (Exception e1) {
            e1.printStackTrace();

            enableLogin();
        }
    }

    /**
     * Posts to the UI thread because it changes views and is called from the serial read callback.
     * Chunks build up in the card field until one contains a comma or newline, which starts the
     * lookup; while loginUser exists the chunk is dropped, and the lock is removed once the field
     * is empty.
     */
    private void tvAppend(final EditText ftv, final CharSequence ftext) {
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        runOnUiThread(new Runnable() {
            public void run() {

                if (prefs.contains("loginUser")) {
                    if (editTextUsernameRFID.getText().toString().length() == 0) {
                        prefs.edit().remove("loginUser").commit();
                    }
                } else {
                    ftv.append(ftext);

                    if (ftext.toString().contains(",") || ftext.toString().contains("\n")) {
                        try {
                            // In DECIMAL mode the collected hex text is replaced by its decimal
                            // value before sending: "0A1B2C" becomes 662316. Characters outside
                            // 0-9 and A-F make hex2decimal throw and show the read-error toast.
                            if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
                                long i = hex2decimal(editTextUsernameRFID.getText().toString().trim());
                                editTextUsernameRFID.setText(String.valueOf(i));
                            }
                            goToReservation(2);

                        } catch (NumberFormatException nfe) {
                            Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Transform Hexadecimal to Decimal
     **/
    public static long hex2decimal(String s) {
        // Reads left to right, multiplying the total by 16 and adding each digit: "1F" gives 1,
        // then 16×1+15 = 31. Lower case is accepted after upper-casing, an empty string gives 0,
        // and more than 16 digits overflow the long and wrap.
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
     * Broadcast Receiver Generic Login
     */
    BroadcastReceiver broadcastReceiverGenericLogin = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (dev != null) {
                            try {
                                SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                                // The stored vendor id is kept as a string; a non-numeric value
                                // throws here and is caught below, so no port is opened.
                                if (dev.getVendorId() == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
                                    UsbDeviceConnection connection = usbManager.openDevice(dev);
                                    serial = UsbSerialDevice.createUsbSerialDevice(dev, connection, 0);
                                    if (serial != null) {
                                        // Serial settings are applied only after open succeeds:
                                        // 9600 baud, 8 data bits, 1 stop bit, no parity and no
                                        // flow control.
                                        if (serial.open()) { //Set Serial Connection Parameters.
                                            serial.setBaudRate(9600);
                                            serial.setDataBits(UsbSerialInterface.DATA_BITS_8);
                                            serial.setStopBits(UsbSerialInterface.STOP_BITS_1);
                                            serial.setParity(UsbSerialInterface.PARITY_NONE);
                                            serial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                                            serial.read(mCallbackGeneric);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Callback to receive the Generic Login data
     */
    UsbSerialInterface.UsbReadCallback mCallbackGeneric = new UsbSerialInterface.UsbReadCallback() {

        @Override
        public void onReceivedData(byte[] arg0) {
            SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

            String data = null;
            try {
                // The same loginUser lock as in tvAppend is tested here so chunks are dropped
                // before any decoding while a login is pending.
                if (prefs.contains("loginUser")) {
                    if (editTextUsernameRFID.getText().toString().length() == 0) {
                        prefs.edit().remove("loginUser").commit();
                    }
                } else {
                    data = new String(arg0, "UTF-8");
                    data.concat("/n");
                    tvAppend(editTextUsernameRFID, data);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Asks permission for the first attached USB device whose vendor id matches the stored one;
     * the answer comes back as an ACTION_USB_PERMISSION broadcast to
     * broadcastReceiverGenericLogin. With no devices or no match nothing is requested.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onClickStart() {
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        HashMap<String, UsbDevice> usbDevices = new HashMap<String, UsbDevice>();
        usbDevices = usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            Iterator<HashMap.Entry<String, UsbDevice>> deviceIterator = usbDevices.entrySet()
                    .iterator();
            while (deviceIterator.hasNext()) {
                Map.Entry<String, UsbDevice> entry = deviceIterator.next();
                device = entry.getValue();
                int deviceVID = device.getVendorId();
                if (deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
                    device = entry.getValue();
                    PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(device, pi);
                    break;
                }
            }
        }
    }

    /**
     * Formats the wlan0 hardware address as colon-separated hex without zero padding, so bytes
     * 0x02 and 0x0A give "2:a". Returns "" when wlan0 has no hardware address, and the fixed
     * fallback string when wlan0 is missing or enumeration throws.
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
     * Returns the Wi-Fi address only while Wi-Fi is enabled and the link is connected or obtaining
     * an IP; in every other case it returns null, which sends callers to the eth0 fallback.
     */
    public String getMacAddress(Context context) {

        String macAddress = null;

        WifiManager wifiMan = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);

        if (wifiMan.isWifiEnabled())
        {
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            if (wifiInfo != null)
            {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());

                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR)
                    macAddress = wifiInfo.getMacAddress();
            }

        }

        return macAddress;
    }

    /**
     * Shows an alert dialog that is dismissed automatically after 10 seconds
     */
    private void showAlertDialogMessage(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        builder.setTitle(title);

        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                prefs.edit().remove("loginUser").apply();
                prefs.edit().putString("ClicarOk", "NAO").apply();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        final AlertDialog alertDialog = builder.create();
        try {
            alertDialog.show();
        } catch (Exception e1) {
        }

        // Only onFinish matters; the one-second ticks do nothing.
        new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            // After 10 seconds the login button is always enabled again and ClicarOk is removed,
            // so the next dialog starts with the flag cleared.
            public void onFinish() {
                if (alertDialog != null && !prefs.contains("ClicarOk")) {
                    prefs.edit().remove("loginUser").commit();
                    editTextUsername.setText("");
                    editTextPassword.setText("");
                    editTextUsernameRFID.setText("");
                    alertDialog.dismiss();
                }

                buttonLogin.setEnabled(true);
                prefs.edit().remove("ClicarOk").commit();
            }

        }.start();
    }

    /**
     * Reads the eth0 address from sysfs, upper-cases it and keeps the first 17 characters, which
     * is six two-digit hex pairs joined by colons; an IOException gives null.
     */
    public String getMacAddressEthernet() {
        String edward;
        try {
            edward = loadFileAsString("/sys/class/net/eth0/address")
                    .toUpperCase().substring(0, 17);
        } catch (IOException e) {
            e.printStackTrace();
            edward = null;
        }
        return edward;
    }

    /**
     * Reads the whole file in 1024-character chunks and joins them; the file must exist and be
     * readable, or an IOException goes to the caller.
     */
    public static String loadFileAsString(String filePath) throws java.io.IOException{
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(
                new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while((numRead = reader.read(buf)) != -1){
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    /**
     * Handler for the retry panel: it repeats the licence check under the same conditions onCreate
     * uses.
     */
    public void repetirPedido(View view){
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        if (!prefs.contains("MAC")) {
            Bundle bundle2 = getIntent().getExtras();
            if (bundle2 != null) {
                String name = bundle2.getString("MACADRESS");

                if (name != null) {
                    if (!name.equals("sim")) {
                        makeValid(false);
                        validateMacAdress();
                    }
                } else {
                    makeValid(false);
                    validateMacAdress();
                }
            } else {
                makeValid(false);
                validateMacAdress();
            }
        }
    }

    /** IDLE DISCONNECT **/
    public void resetDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, 4000);
    }

    public void stopDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    /**
     * Any touch, key or trackball event on this screen restarts the idle timer.
     */
    @Override
    public void onUserInteraction() {
        resetDisconnectTimer();
    }

    /**
     * The timer is stopped so enableLogin does not run while the screen is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopDisconnectTimer();
    }

    /**
     * Prints a reservation ticket on a background thread through the shared printer context. Being
     * a static nested class, it holds no reference to the activity and gets its settings through
     * the preferences handle passed in.
     */
    public static class PrinterJobTicket extends AsyncTask<Void, Void, Void> {
        String tipoReserva, nomeProf, numSocio, opcao;
        boolean error;
        SharedPreferences prefs;

        public PrinterJobTicket(String tipoReserva, String numSocio, String nomeProf, String opcao, SharedPreferences prefs) {
            this.tipoReserva = tipoReserva;
            this.numSocio = numSocio;
            this.nomeProf = nomeProf;
            this.opcao = opcao;
            this.prefs = prefs;
            // Starts as true; doInBackground replaces it with openSocket's result, or with false
            // when an exception is thrown.
            error = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Printer
                SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                String date = DATE_FORMAT.format(new Date());

                StrategyPrinterContext strategyContext = ClientPrinter.getSingletonInstance().getContext();
                error = strategyContext.openSocket();
                // For the 76mm printer type every line is indented by four spaces; other types
                // print without indent, and within that branch 58mm adds fifteen blank lines at
                // the end where the others add two.
                if (prefs.getString("tipoImpresora", "80mm").equals("76mm")) {
                    strategyContext.printString("    " + tipoReserva + "\n", "center", "large");
                    if (nomeProf != null) {
                        strategyContext.printString("    (Prof: " + nomeProf + ")\n", "center", "bold");
                    }
                    if (opcao != null) {
                        strategyContext.printString("\n    " + date + " - Opção: " + opcao + "\n\n", "left", "largenotbold");
                    }
                    strategyContext.printString("    Socio N.: " + numSocio, "left", "");
                    if (prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
                        strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
                    } else {
                        strategyContext.printString("\n\n", "left", "");
                    }
                } else {
                    strategyContext.printString(tipoReserva + "\n", "center", "large");
                    if (nomeProf != null) {
                        strategyContext.printString("(Prof: " + nomeProf + ")\n", "center", "bold");
                    }
                    if (opcao != null) {
                        strategyContext.printString("\n" + date + " - Opção: " + opcao + "\n\n", "left", "largenotbold");
                    }
                    strategyContext.printString("Socio N.: " + numSocio, "left", "");
                    if (prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
                        strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
                    } else {
                        strategyContext.printString("\n\n", "left", "");
                    }
                }

                // The cut is sent before the socket closes, so the paper is cut at the end of the
                // printed lines.
                strategyContext.cut();
                strategyContext.closeSocket();

            } catch (Exception ignored) {
                error = false;
                ClientPrinter.getSingletonInstance().getContext().closeSocket();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!error) {
            }
        }
    }
}
