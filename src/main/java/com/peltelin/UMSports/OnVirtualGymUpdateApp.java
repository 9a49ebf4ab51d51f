package com.peltelin.UMSports;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.UMSports.library.Constants;
import com.peltelin.UMSports.library.RestClient;
import com.peltelin.UMSports.printerLibrary.ClientPrinter;
import com.peltelin.UMSports.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for the tablet. Every choice is saved in the "com.onvirtualgym.tablet"
 * preferences file, and the screen closes itself after 40 s without user interaction.
 */
public class OnVirtualGymUpdateApp extends Activity {

    /**
     * Shared by the test print and the vendor ID lookup. Each flow shows it and dismisses it
     * again.
     */
    private ProgressDialog progressDialog;

    private TextView versionName;

    //switch e botões que guardam os dados consoante a preferência seleccionada.
    private Button butaoSelecionarImpressora,botaoSelecionarEndPoint,
            botaoObterVendorID, botaoSelectLoginType, botaoSelectLoginType2
    , botaoSelectLoginType3, botaoSelectLoginType4, botaoSelectLoginOutType, botaoSelectShowName1;

    //Linear layouts para visibilidade (escondidos consoante a preferência seleccionada)
    private LinearLayout  linearVisible,
            linearGone,linearButton5, linearButton6,  linearButton7, linearButton8;

    //Tempo limite (ms) para voltar a trás automaticamente
    public long DISCONNECT_TIMEOUT = 40000;

    //Número de tentativas de impressão já repetidas.
    public int condicaoParagem = 0;

    //Handler para voltar ao login
    private Handler disconnectHandler = new Handler() {
        // Used only to post disconnectCallback with a delay, so handleMessage stays empty. It is
        // created during field initialisation, so the callback runs on the main thread.
        @Override
        public void handleMessage(Message msg) {
        }
    };

    //Faz com que ao fim de um tempo seja realizado um canccelamento da sessão corrente
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {

            // Runs 40000 ms (40 s) after the last interaction. Any touch reposts it, and onStop
            // cancels it.
            finish();
        }
    };

    /**Criação da página e atribuição dos botões a zero
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_app);

        //preferências do sharedpreferences de todos os valroes pré definidos de configuração
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        //versão do tablet
        versionName = (TextView) findViewById(R.id.textViewVersion);
        //Linear e switch layouts para visibilidade (escondidos consoante a preferência seleccionada)
        linearVisible = (LinearLayout) findViewById(R.id.linearVisible);
        linearGone =  (LinearLayout) findViewById(R.id.linearGone);

        //Obtenção de informação do layout e mudança de acordo com os valores guardados no sharedreferences
        //Tipo de impressora
        butaoSelecionarImpressora = (Button) findViewById(R.id.butaoSelecionarImpressora);
        //Tipo de login para planos de treino.
        botaoSelectLoginType = (Button) findViewById(R.id.botaoSelectLoginType);
        //Tipo de login para marcação de aulas de grupo
        botaoSelectLoginType2 = (Button) findViewById(R.id.botaoSelectLoginType2);
        //Tipo de login para marcação de sessões de Personal Trainning
        botaoSelectLoginType3 = (Button) findViewById(R.id.botaoSelectLoginType3);
        //Tipo de login para aceder as outras áreas
        botaoSelectLoginType4 = (Button) findViewById(R.id.botaoSelectLoginType4);
        //Tipo de saida
        botaoSelectLoginOutType = (Button) findViewById(R.id.botaoSelectLoginOutType);
        //Mostrar nome após login
        botaoSelectShowName1 = (Button) findViewById(R.id.botaoSelectShowName1);
        linearButton5 = (LinearLayout) findViewById(R.id.linearButton5);
        linearButton6 = (LinearLayout) findViewById(R.id.linearButton6);
        //Obter o VendorID
        botaoObterVendorID = (Button) findViewById(R.id.botaoObterVendorID);

        // The "80mm" default must match the one in PrinterJobTicket. Otherwise the button shows a
        // size different from the one used when printing.
        butaoSelecionarImpressora.setText(prefs.getString("tipoImpresora", "80mm"));
        // The saved value is the label text itself, not an index. The "(Planos de Treino)" prefix
        // is for display only and is never stored.
        botaoSelectLoginType.setText("(Planos de Treino)\n"+prefs.getString("tipoLogin", "Número de Sócio"));
        botaoSelectLoginType2.setText("(Reserva de Aulas)\n"+prefs.getString("tipoLogin2", "Número de Sócio"));
        botaoSelectLoginType3.setText("(Reserva de Sessões PT)\n"+prefs.getString("tipoLogin3", "Credências de entrada na aplicação"));
        botaoSelectLoginType4.setText("(Outras)\n"+prefs.getString("tipoLogin4", "Número de Sócio"));
        botaoSelectLoginOutType.setText("Modo de LogOut\n"+prefs.getString("logOutMode", "Área seleccionada"));
        botaoSelectShowName1.setText("Mostrar nome:\n"+prefs.getString("showName", "Sim"));

        //EndPoint
        botaoSelecionarEndPoint = (Button) findViewById(R.id.botaoEndPoint);
        // Shows 0 when no endPoint was ever chosen.
        botaoSelecionarEndPoint.setText(""+prefs.getInt("endPoint", 0));
        linearButton7 = (LinearLayout) findViewById(R.id.linearButton7);
        linearButton8 = (LinearLayout) findViewById(R.id.linearButton8);
        // This row is visible in every configuration.
        linearButton8.setVisibility(View.VISIBLE);
        //Opções visíveis apenas com printer_mod 3 ou com VendorIDRFID definido
        if(prefs.getInt("printer_mod",0)==3 || prefs.contains("VendorIDRFID")) {
            // These options appear when printer_mod is 3 or a VendorIDRFID is stored. A
            // VendorIDRFID saved later by getVendorID only takes effect the next time this screen
            // is created.
            linearButton5.setVisibility(View.VISIBLE);
            linearButton6.setVisibility(View.VISIBLE);
            botaoSelecionarEndPoint.setVisibility(View.VISIBLE);
            botaoObterVendorID.setVisibility(View.VISIBLE);
        }
        else{
            linearButton5.setVisibility(View.GONE);
            linearButton6.setVisibility(View.GONE);
            botaoObterVendorID.setVisibility(View.GONE);
            botaoSelecionarEndPoint.setVisibility(View.GONE);
        }
        if(prefs.contains("VendorIDRFID")){
            // Unlike the rows above, this row depends only on VendorIDRFID and ignores
            // printer_mod.
            linearButton7.setVisibility(View.VISIBLE);
        }else{
            linearButton7.setVisibility(View.GONE);
        }
        //Obtem a versão actual do tablet
        try {
            // If the package lookup fails, the error is only logged and the version label keeps
            // its layout text.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName.setText("VERSÃO ATUAL - "+pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    /**
     * Inicia o ciclo para voltar a trás após um tempo sem interação.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Starts the 40 s countdown on every resume. onStop cancels it, so it has to be restarted
        // here.
        resetDisconnectTimer();

    }

    /**
     * Direcionar o utilizador para o google play para actualizar a aplicação
     * @param v Botão seleccionado foi o de Actualizar a app
     * @throws UnsupportedEncodingException
     * @throws JSONException
     */
    public void updateApp(View v) throws UnsupportedEncodingException, JSONException {
        // Callback to update the app in the Playstore
        Uri uri = Uri.parse("market://details?id=" + getBaseContext().getPackageName());

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName())));
        }

        // Closes this screen whether the store app or the browser was opened.
        finish();
    }

    /**
     * Limpar dados já carregados e retornar ao layout de configuração
     * @param v Botão seleccionado foi o de reconfigurar a app
     * @throws UnsupportedEncodingException
     * @throws JSONException
     */
    public void reconfigApp(View v) throws UnsupportedEncodingException, JSONException {
        // Limpar dados e vai configurar novamente
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        // Removes every key in this preferences file, including endPoint, VendorID, VendorIDRFID
        // and the stored MAC address. apply() writes to disk asynchronously.
        prefs.edit().clear().apply();

        Intent returnMainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);

        // Clears any activities above OnVirtualGymConfigureTablet if it is already in the stack,
        // so configuration starts from its own screen.
        returnMainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(returnMainScreen);

        finish();
    }

    /**
     * Voltar ao login manualmente com o click do botão.
     * @param view Botão corrente.
     */
    public void backToLogin(View view){
        finish();
    }

    /**
     * Cancelar último timer e schedular outro para fechar o ecrã caso não haja movimento
     */
    public void resetDisconnectTimer(){
        // Removing the pending callback first keeps at most one finish() scheduled. Without it, an
        // earlier post would still close the screen early.
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    /**
     * Parar o timer
     */
    public void stopDisconnectTimer(){
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    /**
     * Quando existir movimento é feito um reset automático.
     */
    @Override
    public void  onUserInteraction(){
        // Any touch or key press restarts the full 40 s countdown.
        resetDisconnectTimer();
    }

    /**
     * Mostra mensagem de alerta ao utilizador com o texto recebido como
     * parâmetro
     *
     * @param title
     * @param message
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Mostra mensagem de alerta dos rádio buttons de visibilidade
     * @param title
     * @param message
     */
    private void showAlertDialogMessageHideLogin(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int id) {
                // Both answers set cardAndLogin to "YES" and remove onlyCard. Only visibleLogin
                // differs: "YES" here, removed on "NÃO".
                prefs.edit().remove("onlyCard").commit();
                prefs.edit().putString("visibleLogin", "YES").commit();
                prefs.edit().putString("cardAndLogin", "YES").commit();
            }
        });
        builder.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int id) {
                prefs.edit().putString("cardAndLogin", "YES").commit();
                prefs.edit().remove("onlyCard").commit();
                if(prefs.contains("visibleLogin")){
                    prefs.edit().remove("visibleLogin").commit();
                }
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Teste da impressora
     * @param v botão corrente
     */
    public void retirarSenha(View v){
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        // When use_printer is false or absent, the button does nothing and shows no message.
        boolean use_printer = prefs.getBoolean("use_printer", false);

        //Se modo printer a false bloqueia e não mostra nada
        if(use_printer){

            progressDialog = ProgressDialog.show(
                    OnVirtualGymUpdateApp.this, "",
                    "A retirar senha de teste\n\nPor favor aguarde...");

            // A new task is created each time because an AsyncTask instance can only be executed
            // once.
            PrinterJobTicket task = new PrinterJobTicket();
            task.execute();
        }
    }

    /**
     * Verificar se o dispositivo possui bluetooth
     * @param v Botão corrente
     */
    public void ligarBluetooth(View v){

        // A null adapter means the device has no Bluetooth hardware.
        BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothadapter == null)
            Toast.makeText(this, "O seu dispositivo não possui bluetooth", Toast.LENGTH_SHORT).show();
        else {
            Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(settingsIntent);
        }
    }

    /**
     * Mudar o tamanho da impressora (tamanho dos cortes)
     * @param v
     */
    public void selecionarImpressora(View v){
        // The stored value is the label text. PrinterJobTicket compares against the literal
        // strings "76mm" and "58mm", so renaming a label changes which layout is printed.
        final ArrayList < String > items = new ArrayList< String > ();
        items.add("80mm");
        items.add("58mm");
        items.add("76mm");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tipo de impressora")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        butaoSelecionarImpressora.setText(items.get(which));
                        SharedPreferences prefs = getSharedPreferences(
                                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                        // Saves the text just put on the button, which equals items.get(which).
                        prefs.edit().putString("tipoImpresora", butaoSelecionarImpressora.getText().toString()).commit();
                    }
                });
        builder.create().show();
    }

    /**
     * Alterar o tipo de login se é pelo email ou número de sócio na pg planos de treino.
     * @param v botão corrente
     */
    public void selecionarLoginType(View v){
        final ArrayList < String > items = new ArrayList< String > ();
        items.add("Número de Sócio");
        items.add("Credências de entrada na aplicação");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tipo de login para os planos de treino")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        botaoSelectLoginType.setText("(Planos de Treino)\n"+items.get(which));
                        SharedPreferences prefs = getSharedPreferences(
                                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                        // Stores the label text. Changing the wording changes the saved value, and
                        // the default "Número de Sócio" shown in onCreate.
                        prefs.edit().putString("tipoLogin", items.get(which)).commit();
                    }
                });
        builder.create().show();
    }

    /**
     * Alterar o tipo de login se é pelo email ou número de sócio na pg marcação de aulas de grupo.
     * @param v botão corrente
     */
    public void selecionarLoginType2(View v){
        final ArrayList < String > items = new ArrayList< String > ();
        items.add("Número de Sócio");
        items.add("Credências de entrada na aplicação");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tipo de login para a reserva de aulas")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        botaoSelectLoginType2.setText("(Reserva de Aulas)\n"+items.get(which));
                        SharedPreferences prefs = getSharedPreferences(
                                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                        // Same two labels as tipoLogin, saved under the tipoLogin2 key.
                        prefs.edit().putString("tipoLogin2", items.get(which)).commit();
                    }
                });
        builder.create().show();
    }

    /**
     * Alterar o tipo de login se é pelo email ou número de sócio na pg de marcação de sessões pt
     * @param v botão corrente
     */
    public void selecionarLoginType3(View v){
        final ArrayList < String > items = new ArrayList< String > ();
        items.add("Número de Sócio");
        items.add("Credências de entrada na aplicação");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tipo de login para os planos de treino")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        botaoSelectLoginType3.setText("(Reserva de Sessões PT)\n"+items.get(which));
                        SharedPreferences prefs = getSharedPreferences(
                                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                        // Saved under tipoLogin3. The default shown in onCreate for this key is
                        // the credentials label, not the member number.
                        prefs.edit().putString("tipoLogin3", items.get(which)).commit();
                    }
                });
        builder.create().show();
    }

    /**
     * Alterar o tipo de login se é pelo email ou número de sócio nas restante areas
     * @param v botão corrente
     */
    public void selecionarLoginType4(View v){
        final ArrayList < String > items = new ArrayList< String > ();
        items.add("Número de Sócio");
        items.add("Credências de entrada na aplicação");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tipo de login")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        botaoSelectLoginType4.setText("(Outras)\n"+items.get(which));
                        SharedPreferences prefs = getSharedPreferences(
                                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                        // apply() writes asynchronously, while the other login types use commit(),
                        // which writes synchronously.
                        prefs.edit().putString("tipoLogin4", items.get(which)).apply();
                    }
                });
        builder.create().show();
    }

    /**
     * Alterar o tipo de logout se é para regressar á área seleccionada ou ao primeiro ecrã
     * @param v botão corrente
     */
    public void selecionarLogoutType(View v){
        final ArrayList< String > items = new ArrayList<String>();
        items.add("Área seleccionada");
        items.add("Primeiro ecrã");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tipo de logout")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        botaoSelectLoginOutType.setText("Modo de LogOut\n"+items.get(which));
                        SharedPreferences prefs = getSharedPreferences(
                                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                        // The stored value is one of the two label strings, "Área seleccionada" by
                        // default.
                        prefs.edit().putString("logOutMode", items.get(which)).apply();
                    }
                });
        builder.create().show();
    }

    /**
     * Mudar o estado da variável que indica se a opção de mostrar ou não o nome do cliente após
     * realizar 'login' está ligado ou desligado. E o botão que é apresentado irá mudar de acordo
     * com essa mesma opção.
     * @param v botão corrente
     */
    public void selecionarMostratNome(View v){
        final ArrayList< String > items = new ArrayList<String>();
        items.add("Sim");
        items.add("Não");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Mostrar nome após login?")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        botaoSelectShowName1.setText("Mostrar nome:\n"+items.get(which));
                        SharedPreferences prefs = getSharedPreferences(
                                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                        // Stores "Sim" or "Não". The default shown in onCreate is "Sim".
                        prefs.edit().putString("showName", items.get(which)).apply();
                    }
                });
        builder.create().show();
    }

    /**
     * Alterar o ENDPOINT e reiniciar a app
     * @param v botão corrente
     */
    public void selecionarEndPoint(View v){

        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        final ArrayList < String > items = new ArrayList< String > ();

        // countEndPoint defaults to 5, giving the choices "0" to "4". Each label equals its index,
        // so which is also the chosen value.
        for(int i = 0; i< prefs.getInt("countEndPoint", 5); i++) {
            items.add(i + "");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um valor para o EndPoint")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        botaoSelecionarEndPoint.setText(items.get(which));

                        // The value is parsed back from the button text just set. This always
                        // succeeds because every label is a decimal number.
                        prefs.edit().putInt("endPoint", Integer.parseInt(botaoSelecionarEndPoint.getText().toString())).commit();

                        //Reinicia a app
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                        // The launch intent with CLEAR_TOP restarts the app from its entry
                        // activity so the new endPoint is read from scratch. This screen is not
                        // finished here.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                });
        builder.create().show();
    }

    /**
     * Escolher o tamanho do menu lateral
     * @param v botão corrente
     */
    public void selectMenuSize(View v){
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        final ArrayList < String > items = new ArrayList< String > ();

        // Produces 10, 15, 20, 25, 30, 35, 40, 45: eight entries, because 50 fails the i < 50
        // test.
        for(int i = 10; i < 50; i = i+ 5) {
            items.add(i + "");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tamanho")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen size is only saved. No button on this screen displays it.
                        prefs.edit().putInt("sideMenuSize", Integer.parseInt(items.get(which))).apply();
                    }
                });
        builder.create().show();

    }

    /**
     * Mostrar os dados dos dispositivos USB e o MAC ADRESS guardado
     * @param v Botão corrente
     */
    @TargetApi(12)
    public void obterVendorID(View v){
        //cria um managar para usb
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        //lista o dispositivo
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        //usb device , usb signature
        Iterator<String> iterator = deviceList.keySet().iterator();
        // textHelp starts empty. With no USB devices attached the dialog shows "NÚMERO DE
        // DISPOSITIVOS: 0" and no device lines.
        String vendorUSB, productUSB,textHelp="";

        while (iterator.hasNext()) {
            String deviceName = iterator.next();

            // The dialog text shows vendor and product ids in decimal, together with whether this
            // app holds USB permission for the device.
            UsbDevice device = deviceList.get(deviceName);
            vendorUSB = Integer.toHexString(device.getVendorId()).toUpperCase();
            productUSB = Integer.toHexString(device.getProductId()).toUpperCase();

            //interface count do dispositivo e verifica se tem permissões.
            textHelp += "\nDEVICENAME: "+device.getDeviceName()+"\nVENDORID: "+device.getVendorId()+"\nPRODUCTID: "+device.getProductId()+"\nINTERFACECOUNT: "+device.getInterfaceCount()+"\nPERMISSION: "+manager.hasPermission(device)+"\n";

        }
        //Obtenção do Mac Adress guardado

        SharedPreferences prefsLogin = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        // "0" is shown when no MAC address was ever stored. The same value is sent to the server
        // by the dialog buttons.
        String macAdressWiFi = prefsLogin.getString("valorMacAdress", "0");

        showAlertDialogMessageUSB("Valores de configuração", "NÚMERO DE DISPOSITIVOS: "+deviceList.size() +"\n" + textHelp+"\n\nMACADRESS: "+macAdressWiFi);
    }

    /**
     * Pergunta se o login deve aceitar as duas opções
     * @param v botão corrente
     */
    public void esconderLogin(View v){
        // The SIM/NÃO handling that writes the login preferences is in
        // showAlertDialogMessageHideLogin.
        showAlertDialogMessageHideLogin("Login com duas opções.","Deseja realizar login com as duas opções?");

    }

    /**
     * Quando usuário sai do ecrã força o cancelamento do timer
     */
    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending finish() while the screen is not visible. onResume schedules it
        // again.
        stopDisconnectTimer();

    }

    /**
     * Obter o vendor id do dispositivo através de uma querystring.
     * @param macAdressWiFi Mac Adress do dispositivo
     * @param tipo tipo de obtenção do vendor ID (1 envia o parâmetro "tipo" para o RFID)
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    public void getVendorID(final String macAdressWiFi, final int tipo)
            throws JSONException, UnsupportedEncodingException {

        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // The dialog is dismissed in every response branch, on JSON errors and on HTTP failure.
        progressDialog = ProgressDialog.show(
                OnVirtualGymUpdateApp.this , "",
                "A carregar definições\n\nPor favor aguarde...");

        // One editor is shared by both response branches. Each put is committed right away.
        final SharedPreferences.Editor editorPrefs = prefs.edit();

        RequestParams params = new RequestParams();
        params.put("method", "checkLicenseTabletsVendorId");
        params.put("gymName", prefs.getString("gymName", ""));
        params.put("macAddress", macAdressWiFi);
        // Only tipo 1 (the "TAG RFID" button) adds the tipo parameter. Any other value, such as 2
        // from "USB Printer", sends the request without it.
        if(tipo==1){
            params.put("tipo", "1");
        }

        //Parâmetro para a chamada assincróna
        RestClient.get("apiUsers.php", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {

                        String str = "";
                        try {
                            // UTF-8 is always supported by Java, so this catch is not expected to
                            // run. If it did, str would stay "" and the JSONObject parse below
                            // would throw and be caught.
                            str = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        JSONObject json;
                        try {
                            json = new JSONObject(str);

                            //Método que trata os dados que são retornados da página "apiUser"
                            if((Integer.parseInt(json.getString("successCheckLicenseTabletsVendorId")))==1){
                                // Response code 1 carries the printer VendorID, and code 2 carries
                                // the RFID one. Any other code only closes the dialog. The field
                                // is read as a string and then parsed to int.
                                if(progressDialog != null)
                                    progressDialog.dismiss();

                                JSONArray json_UserData;

                                json_UserData = new JSONObject(str).getJSONArray("checkLicenseTabletsVendorId");
                                //Apenas o primeiro registo é usado
                                if(json_UserData.length() > 0){
                                    // Only the first entry is used. An empty array leaves the
                                    // stored VendorID unchanged and shows no toast.
                                    JSONObject userData = json_UserData.getJSONObject(0);

                                    editorPrefs.putString("VendorID", userData.getString("vendorId")).commit();
                                    Toast.makeText(getBaseContext(), "USB "+userData.getString("vendorId"), Toast.LENGTH_SHORT).show();
                                }
                            }else if((Integer.parseInt(json.getString("successCheckLicenseTabletsVendorId")))==2){
                                if(progressDialog != null)
                                    progressDialog.dismiss();

                                JSONArray json_UserData;

                                json_UserData = new JSONObject(str).getJSONArray("checkLicenseTabletsVendorIdRFID");

                                //Apenas o primeiro registo é usado
                                if(json_UserData.length() > 0){
                                    JSONObject userData = json_UserData.getJSONObject(0);
                                    // No toast is shown for the RFID value. The RFID rows become
                                    // visible only the next time onCreate runs.
                                    editorPrefs.putString("VendorIDRFID", userData.getString("vendorIdRFID")).commit();
                                }
                            }else{
                                if(progressDialog != null)
                                    progressDialog.dismiss();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(progressDialog != null)
                                progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable error) {
                        // On HTTP failure the dialog is closed and no message is shown.
                        if(progressDialog != null)
                            progressDialog.dismiss();


                    }
                });
    }

    /**
     * Imprime uma senha de teste; em caso de falha repete até duas vezes.
     */
    private class PrinterJobTicket extends AsyncTask<Void, Void, Void> {

        /**
         * True means the ticket went out: openSocket returned true and nothing threw. False sends
         * onPostExecute into the retry path.
         */
        boolean error;

        @Override
        protected Void doInBackground(Void... params) {
            error = true;

            try {

                SharedPreferences prefs = getSharedPreferences(
                        "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

                String date = DATE_FORMAT.format(new Date());

                Calendar rightNow = Calendar.getInstance();
                int currentHour = rightNow.get(Calendar.HOUR_OF_DAY);
                int currentMinuts = rightNow.get(Calendar.MINUTE);

                StrategyPrinterContext strategyContext = ClientPrinter.getSingletonInstance().getContext();
                // Printing continues even when openSocket returns false. Its result still decides
                // whether onPostExecute retries.
                error = strategyContext.openSocket();
                boolean verificaGinasio = false;

                // When "UMSports" is in the list, the member number is left off the test ticket.
                for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER.length; i++) {
                    if(Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER[i].equals("UMSports")){
                        verificaGinasio = true;
                        break;
                    }
                }

                // The 76mm layout indents every line by four spaces and cuts once more right after
                // the title.
                if (prefs.getString("tipoImpresora", "80mm").equals("76mm")) {

                    strategyContext.printString("    CYCLING\n", "center", "large");
                    strategyContext.cut();
                    strategyContext.printString("    (Prof. "+"Teste)", "center", "small");
                    strategyContext.printString("\n\n    " + date + " - " + currentHour
                            + ":" + currentMinuts + "\n\n", "center", "largenotbold");

                    if (!verificaGinasio) {
                        strategyContext.printString("    Cliente" + " Teste" + " - N.: " + "1000000\n", "left", "");
                    } else {
                        strategyContext.printString("    Cliente" + " Teste\n", "left", "");
                    }

                    strategyContext.printString("    " + "SALA TESTE\n", "left", "");

                    if (prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
                        strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
                    } else {
                        strategyContext.printString("\n", "left", "");
                    }
                } else {

                    strategyContext.printString("CYCLING\n", "center", "large");
                    strategyContext.printString("(Prof. "+"Teste)", "center", "small");

                    strategyContext.printString("\n\n" + date + " - " + currentHour
                            + ":" + currentMinuts + "\n\n", "center", "largenotbold");

                    if (!verificaGinasio) {
                        strategyContext.printString("Cliente" + " Teste" + " - N.: " + "1000000\n", "left", "");
                    } else {
                        strategyContext.printString("Cliente" + " Teste\n", "left", "");
                    }

                    strategyContext.printString("" + "SALA TESTE\n", "left", "");

                    // 58mm paper gets fifteen line feeds before the final cut. The other sizes get
                    // one.
                    if (prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
                        strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
                    } else {
                        strategyContext.printString("\n", "left", "");
                    }
                }

                // Cut and close run for both layouts, after all lines are sent.
                strategyContext.cut();
                strategyContext.closeSocket();

            } catch (Exception e) {

                // Any exception during printing marks the attempt as failed, which leads to a
                // retry.
                error = false;
                ClientPrinter.getSingletonInstance().getContext().closeSocket();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!error) {

                SharedPreferences prefs = getSharedPreferences(
                        "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                boolean use_printer = prefs.getBoolean("use_printer", false);

                // Retries while condicaoParagem is 0 or 1, so at most two retries follow the first
                // attempt. A third failure shows the error toast.
                if (use_printer && condicaoParagem <= 1) {

                    // Restarts the 40 s screen timeout so it cannot close the screen while a retry
                    // is pending.
                    resetDisconnectTimer();
                    condicaoParagem++;

                    // Connection mode defaults to "Bluetooth" when it is not stored.
                    if (prefs.getString("ModoConexao", "Bluetooth").equals("Bluetooth")) {
                        BluetoothAdapter bluetoothadapter =
                                BluetoothAdapter.getDefaultAdapter();

                        if (bluetoothadapter != null && bluetoothadapter.isEnabled()) {
                            // Bluetooth is turned off, back on after 2 s, and the print is retried
                            // 5 s later, about 7 s in total. This cycle only starts when the
                            // adapter is currently enabled; otherwise the print is retried at once.
                            bluetoothadapter.disable();

                            final BluetoothAdapter finalBluetoothadapter = bluetoothadapter;
                            // The tick handlers are empty because the timers are used only as
                            // one-shot delays.
                            new CountDownTimer(2000, 1000) {

                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    finalBluetoothadapter.enable();

                                    new CountDownTimer(5000, 1000) {

                                        public void onTick(long millisUntilFinished) {
                                        }

                                        public void onFinish() {
                                            PrinterJobTicket task = new PrinterJobTicket();
                                            task.execute();
                                        }

                                    }.start();
                                }

                            }.start();

                        } else {
                            PrinterJobTicket task = new PrinterJobTicket();
                            task.execute();
                        }
                    } else {
                        // Other connection modes retry immediately, without a delay.
                        PrinterJobTicket task = new PrinterJobTicket();
                        task.execute();
                    }
                } else {

                    Toast.makeText(getBaseContext(),
                            "Erro ao imprimir a senha de teste.",
                            Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    condicaoParagem = 0;
                }
            } else {

                Toast.makeText(getBaseContext(),
                        "Retire o ticket.",
                        Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                // The retry counter is set back to 0 here too, after a successful print, and then
                // the settings screen closes.
                condicaoParagem = 0;
                finish();
            }
        }
    }


    /**
     * Mostra os dados USB e permite pedir o vendor ID do RFID ou da impressora USB
     * @param title
     * @param message
     */
    private void showAlertDialogMessageUSB(String title, String message) {
        // Shows the USB and MAC details. The two buttons ask the server for the RFID or the USB
        // printer vendor ID.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("TAG RFID", new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int id) {
                //VendorIDRFID
                    try {

                        SharedPreferences prefsLogin = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                        String macAdressWiFi = prefsLogin.getString("valorMacAdress", "0");
                        // tipo 1 adds the tipo parameter to the request. The server's response
                        // code decides which preference key is written.
                        getVendorID(macAdressWiFi, 1);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

            }
        });
        builder.setNegativeButton("USB Printer", new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int id) {
                try {

                    SharedPreferences prefsLogin = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                    String macAdressWiFi = prefsLogin.getString("valorMacAdress", "0");
                    // Any tipo other than 1 sends no tipo parameter, so 2 only marks the USB
                    // printer request.
                    getVendorID(macAdressWiFi, 2);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });


        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


}
