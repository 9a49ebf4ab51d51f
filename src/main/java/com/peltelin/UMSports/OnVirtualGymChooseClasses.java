/*
 * Loads today's group classes from a web API and shows them as a grid of tappable cards, each of
 * which opens OnVirtualGymClassActivity for that class. onCreate picks one of two requests from
 * the intent extras. The first is a token-based JSON POST that identifies the member by username
 * and password, RFID tag or member number. The second is a GET without a member number that reuses
 * the token the first one stored. Each reply is checked for status codes and for today's holidays,
 * turned into ClassItem objects, cached in a private preferences file and rendered by
 * configureGridLayout, while images load in the background and per-card timers copy them into the
 * cards. The no-class dialogs, the back press, backToLogin, a network failure and 15 seconds
 * without touch all share one exit: start the login activity when the logout mode asks for it,
 * then finish.
 */
package com.peltelin.UMSports;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.UMSports.lazyImages.ImageLoaderImageGroupClass;
import com.peltelin.UMSports.library.ClassItem;
import com.peltelin.UMSports.library.Constants;
import com.peltelin.UMSports.library.ListaPlanoTreino;
import com.peltelin.UMSports.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single screen that owns the request, the grid and the idle timeout. Its fields are changed only
 * on the main thread: the Timer threads hand their work back through runOnUiThread, and the HTTP
 * and Handler callbacks already run there.
 */
public class OnVirtualGymChooseClasses extends Activity {

    private Handler mHandler = new Handler();
    private EditText editTextNumSocio;
    private Button buttonLogin;
    private RelativeLayout relativeChooseClass;

    private String numSocio;
    private String errorTitle;
    private String errorMsg;

    private ProgressDialog progressDialog;
    private ProgressBar progressBar;

    /**
     * DisplayImage receives the ClassItem itself rather than an ImageView. The cards never get a
     * bitmap from the loader directly and instead poll ci.getImagem() on their timers.
     */
    public ImageLoaderImageGroupClass imageLoaderGroupClasses;

    int item;

    /**
     * Replaced with a fresh list by each successful reply before configureGridLayout reads it. The
     * empty list set in onCreate only covers the time before that.
     */
    ArrayList<ClassItem> listClasses;
    /**
     * One Timer per card built by configureGridLayout. onDestroy cancels them all, and that is the
     * only place their once-a-second UI posts are stopped.
     */
    ArrayList<Timer> cardTimers = new ArrayList<Timer>();
    StringBuilder planos;

    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

    private int countHttpResponses = 0;

    TextView[] text;

    private ArrayList<HolidaysItem> arrayHolidays = new ArrayList<HolidaysItem>();

    private TextView txtNSocio;

    /**
     * Matches connectivity change broadcasts, the kind ConnectionDetector handles.
     */
    protected final IntentFilter mIntentFilter =
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    /**
     * Idle time in milliseconds (15000 is 15 seconds) before disconnectCallback leaves this
     * screen. It is public and not final, so a new value takes effect on the next
     * resetDisconnectTimer.
     */
    public long DISCONNECT_TIMEOUT = 15000;

    /**
     * Copied from the intent extras in onCreate. getClassesForToday uses the first usable identity
     * in the order username plus password, tagRFID, numSocioNew. Both requests send macAddress.
     */
    String username = null;
    String password = null;
    String numSocioNew = null;
    String tagRFID = null;
    String macAddress = null;

    /**
     * Reads the launch extras and starts one class request. An imprimirAulas extra of "3" selects
     * the request without a member number; any other number, no such extra, or no extras at all
     * select getClassesForToday.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_classes);

        // All state in this activity goes through this one private preferences file; the other
        // methods reopen it by the same name.
        SharedPreferences prefs =
                getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        relativeChooseClass = (RelativeLayout) findViewById(R.id.relativeChooseClass);

        txtNSocio = (TextView) findViewById(R.id.textViewNumSocio);

        // A stored member number of "0000" hides the number label. The same value also drops the
        // studio filter in getClassesForToday.
        if (prefs.getString("numSocio", "").equals("0000")) {
            txtNSocio.setVisibility(View.INVISIBLE);
        } else {
            txtNSocio.setVisibility(View.VISIBLE);
        }

        // Check if the gym letter code exists in case of VerifyGym
        for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; i++) {
            if (Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[i]
                    .equals("UMSports")) {
                break;
            }
        }

        // Shows the number stored by an earlier session. The member reply overwrites it once the
        // server answers.
        txtNSocio.setText(prefs.getString("numSocio", ""));

        // The class panel stays hidden until a success handler makes it visible, so only the
        // progress dialog shows while loading.
        relativeChooseClass.setVisibility(View.GONE);

        try {
            Intent in = getIntent();
            Bundle b = in.getExtras();

            if (b != null) {

                Integer requestType = 0;
                String tipoPedido = b.getString("tipoPedido");

                username = b.getString("username");
                password = b.getString("password");
                numSocioNew = b.getString("numSocio");
                tagRFID = b.getString("tagRFID");
                macAddress = b.getString("macAddress");
                String imprimirAulas = b.getString("imprimirAulas");

                if (imprimirAulas != null) {
                    // parseInt throws on a non-numeric extra. The surrounding catch swallows it,
                    // and in that case no request is started.
                    requestType = Integer.parseInt(imprimirAulas);

                    if (requestType == 3) {
                        // Verify Gym: load the classes without a member number
                        getClassesForTodayWithoutNumSocio();

                        // Marks this session as printing. The flag is removed again by
                        // onBackPressed, by backToLogin and by any member reply, and the card
                        // click handler checks for it.
                        prefs.edit().putString("imprimirAulas", "YES").commit();
                    } else {
                        getClassesForToday();
                    }
                } else {
                    getClassesForToday();
                }

            } else {
                getClassesForToday();
            }

        } catch (Exception ex) {
        }


        // These two are set after the request has started. The HTTP callbacks are posted to the
        // main thread and cannot run before onCreate returns, so both exist by the time a reply is
        // handled.
        listClasses = new ArrayList<ClassItem>();

        imageLoaderGroupClasses = new ImageLoaderImageGroupClass(getApplicationContext());
    }


    /**
     * Removes the printing flag so it does not reach a later session, then runs the shared exit.
     * The login activity is started, cleared to the top, with MACADRESS set to "sim", only when
     * logOutMode is "Área seleccionada" or ModusOperandi is 1. "Área seleccionada" is also the
     * default when the key is missing.
     */
    @Override
    public void onBackPressed() {

        SharedPreferences prefs =
                getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        prefs.edit().remove("imprimirAulas").commit();

        String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");

        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);


        if (tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {

            Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Bundle bundle = new Bundle();
            bundle.putString("MACADRESS", "sim");

            mainScreen.putExtras(bundle);

            startActivity(mainScreen);
        }


        // finish runs on both paths, so with any other logout mode the user lands on whatever
        // activity sits below this one in the task.
        finish();
    }


    /**
     * Click handler that takes a View, so it can be bound from a layout. It repeats onBackPressed
     * step for step.
     */
    public void backToLogin(View view) {

        SharedPreferences prefs =
                getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        prefs.edit().remove("imprimirAulas").commit();

        String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");

        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

        if (tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {


            Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Bundle bundle = new Bundle();
            bundle.putString("MACADRESS", "sim");

            mainScreen.putExtras(bundle);

            startActivity(mainScreen);
        }


        finish();
    }

    /**
     * Maps Calendar's Sunday-first numbering to the web service's Monday-based index, so Monday
     * gives 0 and Sunday gives 6. For example, Calendar.SUNDAY, which is 1, falls through to the
     * last branch and returns 6. It uses the device's default time zone.
     */
    public int getDayOfWeek() {

        int diaSemanaCalculado = 0;

        Calendar c = Calendar.getInstance();
        int diaSemana = c.get(Calendar.DAY_OF_WEEK);

        //Para o webService a segunda feira e o 0
        if (Calendar.MONDAY == diaSemana) {
            diaSemanaCalculado = 0;
        } else {

            if (Calendar.TUESDAY == diaSemana) {
                diaSemanaCalculado = 1;
            } else if (Calendar.WEDNESDAY == diaSemana) {
                diaSemanaCalculado = 2;
            } else if (Calendar.THURSDAY == diaSemana) {
                diaSemanaCalculado = 3;
            } else if (Calendar.FRIDAY == diaSemana) {
                diaSemanaCalculado = 4;
            } else if (Calendar.SATURDAY == diaSemana) {
                diaSemanaCalculado = 5;
            } else if (Calendar.SUNDAY == diaSemana) {
                diaSemanaCalculado = 6;
            }

        }

        return diaSemanaCalculado;

    }

    /**
     * Rebuilds the grid from listClasses and must run after a reply has filled that list. The
     * column count, card size and padding all depend only on the number of classes.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void configureGridLayout() {


        GridLayout gl;
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // find the grid view
        gl = (GridLayout) findViewById(R.id.mainGridLayout);

        // Without this, a second reply would append its cards after the first set.
        gl.removeAllViews();

        final int numAulas = listClasses.size();

        // Column choice, traced: 3 or fewer classes use 3 columns, 4 uses 2 (a 2 by 2 grid), 5 or
        // 6 use 3, 7 or 8 use 4, 9 or 10 use 5, 11 or 12 use 4, 13 to 15 use 5, and anything
        // larger uses 6. Zero classes also get 3 columns and an empty grid.
        if (numAulas <= 3) {
            gl.setColumnCount(3);
        } else if (numAulas <= 4) {
            gl.setColumnCount(2);
        } else if (numAulas <= 6) {
            gl.setColumnCount(3);
        } else if (numAulas <= 8) {
            gl.setColumnCount(4);
        } else if (numAulas <= 10) {
            gl.setColumnCount(5);
        } else if (numAulas <= 12) {
            gl.setColumnCount(4);
        } else if (numAulas <= 15) {
            gl.setColumnCount(5);
        } else {
            gl.setColumnCount(6);
        }

        // ci, image and text are final locals of each pass, so this card's timer task and click
        // listener refer to this card only.
        for (final ClassItem ci : listClasses) {

            final View vi = inflater.inflate(R.layout.custom_class, null);

            final LinearLayout mainLinearLayout = (LinearLayout) vi.findViewById(R.id.mainLinearLayout);

            Resources r = getResources();
            ViewGroup.LayoutParams params = mainLinearLayout.getLayoutParams();

            // Card size is given in dp and converted to pixels for the screen density; for
            // example, 6 classes give cards of 213 by 160 dp. From 11 classes on no branch
            // matches, and the card keeps the size set in the custom_class layout.
            if (numAulas == 1) {
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 333, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, r.getDisplayMetrics());
            } else if (numAulas == 2) {
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 266, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, r.getDisplayMetrics());
            } else if ((numAulas == 3 || numAulas == 4)) {
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, r.getDisplayMetrics());
            } else if (numAulas == 5 || numAulas == 6) {
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 213, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
            } else if (numAulas == 7 || numAulas == 8) {
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 193, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics());
            } else if (numAulas == 10 || numAulas == 9) {
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 179, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, r.getDisplayMetrics());
            }

            mainLinearLayout.setLayoutParams(params);

            final ImageView image = (ImageView) vi.findViewById(R.id.image);

            // The logo is shown until the class bitmap becomes available.
            image.setImageResource(R.drawable.logo_gym);

            // Refresh the class image every second until onDestroy cancels the timer
            Timer myTimer = new Timer();
            // A Timer runs its task on its own thread, so the task only posts to the UI thread,
            // where views may be changed. The initial delay is 0, so the first check happens right
            // away.
            cardTimers.add(myTimer);
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The bitmap is read again on every tick, so an image that arrives
                            // after the grid was built still appears. A null bitmap falls back to
                            // the logo.
                            Bitmap imag = ci.getImagem();
                            if (imag != null)
                                image.setImageBitmap(imag);
                            else
                                image.setImageResource(R.drawable.logo_gym);
                        }
                    });
                }
            }, 0, 1000);


            // Padding is in raw pixels, not dp, and shrinks with the class count: 4 or fewer get
            // 15, 5 or 6 get 12, 7 or 8 get 10, 9 or 10 get 8, 11 to 15 get 5, and more get 3.
            if (numAulas <= 4) {
                vi.setPadding(15, 15, 15, 15);
            } else if (numAulas <= 6) {
                vi.setPadding(12, 12, 12, 12);
            } else if (numAulas <= 8) {
                vi.setPadding(10, 10, 10, 10);
            } else if (numAulas <= 10) {
                vi.setPadding(8, 8, 8, 8);
            } else if (numAulas <= 15) {
                vi.setPadding(5, 5, 5, 5);
            } else {
                vi.setPadding(3, 3, 3, 3);
            }

            final TextView text = (TextView) vi.findViewById(R.id.text);
            text.setText(ci.nomeAula);

            TextView textNextGroupClass = (TextView) vi.findViewById(R.id.textNextGroupClasse);

            // The server sends times as HH:mm:ss, so "18:30:00" is shown as "18:30". A missing
            // horaProximaAula arrives here as an empty string, which fails to parse, so the card
            // reads "RESERVAS FECHADAS" instead of a time.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

            String newFormat = "";

            try {

                Date aulaNova = sdf.parse(ci.horaProximaAula);

                SimpleDateFormat sdfNew2 = new SimpleDateFormat("HH:mm");

                newFormat = sdfNew2.format(aulaNova);

            } catch (final Exception e) {
                e.printStackTrace();
                newFormat = "RESERVAS FECHADAS";
            }

            textNextGroupClass.setText("PRÓXIMA AULA: " + newFormat);

            // Opening a class passes the name from this card's TextView (set from ci.nomeAula),
            // the image name and ci.imagem as extras. CLEAR_TOP applies if the class screen is
            // already in the task.
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SharedPreferences prefs =
                            getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                    Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymClassActivity.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainScreen.putExtra("NomeDaAula", text.getText().toString());
                    mainScreen.putExtra("ImagemDaAula", ci.nome_imagem);
                    mainScreen.putExtra("ImagemDaAulaBitmap", ci.imagem);

                    // Only the key's presence is checked, so both the "YES" and "1" values written
                    // in this class forward "1".
                    if (prefs.contains("imprimirAulas")) {
                        mainScreen.putExtra("imprimirAulas", "1");
                    }

                    // Today's date in yyyy-MM-dd, the text format compared with
                    // HolidaysItem.diaFeriado.
                    Calendar c = Calendar.getInstance();
                    Date currentDate = c.getTime();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    String formattedDate = df.format(currentDate);

                    for (HolidaysItem hi : arrayHolidays) {

                        // A holiday dated today with an opening or closing hour means shortened
                        // hours. The first such entry is forwarded and the rest are ignored.
                        // Entries for today with an empty opening hour never get this far, because
                        // the success handler stops before building the grid.
                        if (formattedDate.equals(hi.diaFeriado)) {
                            if ((hi.getHoraAbertura().length() > 0) || (hi.getHoraEncerramento().length() > 0)) {
                                mainScreen.putExtra("horaAbertura", hi.getHoraAbertura());
                                mainScreen.putExtra("horaEncerramento", hi.getHoraEncerramento());
                                break;
                            }
                        }
                    }

                    startActivity(mainScreen);
                }
            });

            gl.addView(vi);
        }

    }


    /**
     * Posts a JSON request for today's classes for the member named by the launch extras and
     * handles the reply in onSuccess or onFailure. It starts with an empty holiday list and an
     * empty RestClient.currentToken. The reply's "token" field, when present, is stored as
     * accessToken.
     */
    public void getClassesForToday() {

        final SharedPreferences prefs =
                getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // The dialog is shown before the identity check, so when finish() below closes the
        // activity early, onDestroy is what dismisses it.
        progressDialog = ProgressDialog.show(OnVirtualGymChooseClasses.this, "", "A carregar aulas de hoje.\n\nPor favor aguarde...");

        arrayHolidays = new ArrayList<HolidaysItem>();

        JSONObject params = new JSONObject();

        try {

            String idEstudio = prefs.getString("classRoomID", "");

            params.put("gymName", prefs.getString("gymName", ""));
            params.put("dia_semana", String.valueOf(getDayOfWeek()));

            // The studio filter is sent only when a classroom is configured and the stored member
            // number is not "0000".
            if (idEstudio.length() > 0) {
                if (!prefs.getString("numSocio", "").equals("0000")) {
                    params.put("estudios", idEstudio);
                }
            }

            // Identity priority: username and password together win over tagRFID, which wins over
            // numSocioNew. A username without a password falls through to the next option. A
            // member number is also saved as numSocio in preferences.
            if (username != null && password != null) {
                params.put("username", username);
                params.put("password", password);
            } else if (tagRFID != null) {
                params.put("tagRFID", tagRFID);
            } else if (numSocioNew != null) {
                prefs.edit().putString("numSocio", numSocioNew).apply();
                params.put("numSocio", numSocioNew);
            } else {
                // With no identity at all the activity closes without sending anything, and return
                // skips the request.
                finish();
                return;
            }

            // Android's JSONObject.put removes the key when given null, so no macAddress field is
            // sent if the extra was absent.
            params.put("macAddress", macAddress);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The JSON object is sent as the UTF-8 body of the POST below.
        StringEntity entity = new StringEntity(params.toString(), "UTF-8");

        // The token is emptied for this call. The reply's "token" field, if any, is then saved for
        // later calls.
        RestClient.currentToken = "";

        RestClient.postJson(getApplicationContext(), "apiGroupClasses.php?method=getAllActivitiesOfTodayInGymFilteredWithToken", entity, new AsyncHttpResponseHandler() {

            // Two reply shapes are told apart by which success key is present: the member reply
            // and the reply without a member number. A reply with neither key just leaves the
            // panel visible with no cards. Any JSONException, including a body that is not JSON or
            // a missing required key, shows a toast and finishes.
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // called when response HTTP status is "200 OK"

                String stringResponse = "";

                try {
                    // On an encoding failure stringResponse stays empty; parsing it below then
                    // throws JSONException, which is handled by the toast and finish.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try {

                    // The dialog is dismissed and the panel shown before the body is parsed. Each
                    // failing branch below hides the panel again.
                    progressDialog.dismiss();

                    relativeChooseClass.setVisibility(View.VISIBLE);

                    JSONObject json_Data = new JSONObject(stringResponse);

                    // getClassesForTodayWithoutNumSocio reads this value back from accessToken.
                    if (json_Data.has("token")) {
                        prefs.edit().putString("accessToken", json_Data.getString("token")).apply();
                    }

                    if (json_Data.has("successGetAllActivitiesOfTodayInGymFilteredWithToken")) {

                        // A member reply ends printing mode whatever its status.
                        prefs.edit().remove("imprimirAulas").apply();

                        // Status codes of the member reply, judged by the messages they show: 0
                        // means nothing bookable or an unknown member, 1 means success, 2 and 3
                        // mean an inactive client, 4 pending, 5 suspended, and any other value is
                        // reported as a member number problem.
                        Integer status = Integer.parseInt(json_Data.getString("successGetAllActivitiesOfTodayInGymFilteredWithToken"));

                        if (status == 0) {

                            // With status 0 a server message wins over maxMinutes; with neither,
                            // the member number is reported as unknown.
                            String title = "Carregamento das Aulas de Grupo";

                            if (json_Data.has("title")) {
                                title = json_Data.getString("title");
                            }

                            if (json_Data.has("message")) {
                                String message = json_Data.getString("message");

                                showAlertDialogMessageNoClass(title, message);

                                relativeChooseClass.setVisibility(View.GONE);

                            } else if (json_Data.has("maxMinutes")) {
                                checkMaxMinutes(json_Data.getString("maxMinutes"));
                            } else {
                                showAlertDialogMessageNoClass("Número de sócio inexistente", "Por favor verifique o número de sócio inserido");
                                relativeChooseClass.setVisibility(View.GONE);
                            }

                        } else if (status == 1) {

                            // Holidays are optional in this reply. A missing key gives an empty
                            // list, and a malformed entry stops the loop while keeping the entries
                            // read so far.
                            JSONArray json_arrayDataHolidays;

                            try {

                                if (new JSONObject(stringResponse).has("getAllHolidaysInGym")) {
                                    json_arrayDataHolidays = new JSONObject(stringResponse).getJSONArray("getAllHolidaysInGym");
                                } else {
                                    json_arrayDataHolidays = new JSONArray();
                                }

                                for (int i = 0; i < json_arrayDataHolidays.length(); i++) {
                                    JSONObject json_dataHolidays = json_arrayDataHolidays.getJSONObject(i);
                                    String diaFeriado = json_dataHolidays.getString("dia");
                                    String descricaoFeriado = json_dataHolidays.getString("descricao");
                                    String horaAbertura = json_dataHolidays.getString("horaAbertura");
                                    String horaEncerramento = json_dataHolidays.getString("horaEncerramento");

                                    HolidaysItem newHoliday = new HolidaysItem(diaFeriado, descricaoFeriado, horaAbertura, horaEncerramento);
                                    arrayHolidays.add(newHoliday);
                                }
                            } catch (JSONException e3) {
                            }

                            Calendar c = Calendar.getInstance();
                            Date currentDate = c.getTime();
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            String formattedDate = df.format(currentDate);

                            // A holiday dated today with an empty opening hour means the gym is
                            // closed for the day: a dialog is shown, the panel is hidden and no
                            // grid is built. Only the date and the opening hour decide this.
                            for (HolidaysItem hi : arrayHolidays) {
                                if (formattedDate.equals(hi.diaFeriado)) {
                                    if (hi.getHoraAbertura().length() == 0) {
                                        showAlertDialogMessageNoClass("Ginásio Encerrado", "Informamos que durante o dia de hoje, o ginásio não possui aulas de grupo disponíveis");
                                        relativeChooseClass.setVisibility(View.GONE);
                                        return;
                                    }
                                }
                            }

                            // The client name and number from the reply replace the stored ones,
                            // and the number label is refreshed from preferences right after.
                            if (json_Data.has("nameOfClient")) {
                                prefs.edit().putString("nomeSocio", json_Data.getString("nameOfClient")).apply();
                            }

                            if (json_Data.has("numSocio")) {
                                prefs.edit().putString("numSocio", json_Data.getString("numSocio")).apply();
                            }

                            for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; i++) {
                                if (Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[i]
                                        .equals("UMSports")) {
                                    break;
                                }
                            }

                            txtNSocio.setText(prefs.getString("numSocio", ""));


                            // The class array is required here. If it is missing, getJSONArray
                            // throws and the handler shows the failure toast.
                            JSONArray json_classes = new JSONObject(stringResponse).getJSONArray("getAllActivitiesOfTodayInGymFilteredWithToken");

                            // A fresh list and builder are made for each reply, so a second reply
                            // never mixes with the first.
                            listClasses = new ArrayList<ClassItem>();

                            planos = new StringBuilder();

                            SharedPreferences.Editor editorPrefs = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE).edit();

                            // Each class needs descricao and nome_imagem. horaProximaAula is
                            // optional and defaults to an empty string, which a card shows as
                            // closed bookings. Names are cached as aula_0, aula_imagem0 and so on.
                            // Keys at an index of numero_aulas or above are not removed, so
                            // readers must stop at numero_aulas.
                            for (int i = 0; i < json_classes.length(); i++) {
                                JSONObject json_aula = json_classes.getJSONObject(i);

                                String horaProximaAula = "";

                                if (json_aula.has("horaProximaAula")) {
                                    horaProximaAula = json_aula.getString("horaProximaAula");
                                }

                                listClasses.add(new ClassItem(json_aula.getString("descricao"), json_aula.getString("nome_imagem"), null, horaProximaAula));

                                editorPrefs.putString("aula_" + i, json_aula.getString("descricao"));
                                editorPrefs.putString("aula_imagem" + i, json_aula.getString("nome_imagem"));
                            }

                            // Image URLs are built from nome_imagem plus ".jpg" under a fixed
                            // storage path; an image name of cycling requests cycling.jpg. The
                            // loader is handed each ClassItem so the card timers can pick up the
                            // bitmap.
                            for (final ClassItem ci : listClasses) {
                                String imageUrlGroupClasses = "https://s3.amazonaws.com/VirtualGYM/images/UMSports/group_classes/mobile/" + ci.nome_imagem + ".jpg";
                                imageLoaderGroupClasses.DisplayImage(imageUrlGroupClasses, ci.nome_imagem, ci);
                            }

                            editorPrefs.putInt("numero_aulas", json_classes.length());

                            // Day of this fetch in dd-MM-yyyy, a different format from the
                            // yyyy-MM-dd used for holidays.
                            Date today = new Date();

                            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

                            String date = DATE_FORMAT.format(today);

                            editorPrefs.putString("lastRequestClasses", date);

                            editorPrefs.apply();

                            //CARREGA AS IMAGENS
                            configureGridLayout();

                        } else if (status == 2) {
                            // Statuses 2 and 3 show the same text. Every dialog in this chain runs
                            // the shared exit when its Ok is pressed.
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas neste momento não se encontra como cliente ativo.");
                            relativeChooseClass.setVisibility(View.GONE);
                        } else if (status == 3) {
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas neste momento não se encontra como cliente ativo.");
                            relativeChooseClass.setVisibility(View.GONE);
                        } else if (status == 4) {
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas uma vez que o seu estado se encontra como pendente não é possível reservar senhas para as aulas de grupo.\n\nPara mais informações dirija-se à receção.");
                            relativeChooseClass.setVisibility(View.GONE);
                        } else if (status == 5) {
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas uma vez que o seu estado se encontra como suspenso não é possível reservar senhas para as aulas de grupo.\n\nPara mais informações dirija-se à receção.");
                            relativeChooseClass.setVisibility(View.GONE);
                        } else {
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Por favor verifique o número de sócio inserido");
                            relativeChooseClass.setVisibility(View.GONE);
                        }

                    } else if (json_Data.has("successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken")) {

                        // The reply without a member number switches printing mode on, so each
                        // class opened afterwards receives imprimirAulas "1".
                        prefs.edit().putString("imprimirAulas", "1").apply();

                        // This shape carries a numeric status field. Anything other than 200 is
                        // treated as a permission refusal, and nothing else is read.
                        Integer status = Integer.valueOf(json_Data.getInt("status"));

                        if (status != 200) {
                            showAlertDialogMessageNoClass("Carregamento de Aulas", "Lamentamos, mas você não possui permissão para realizar esta operação.");
                            relativeChooseClass.setVisibility(View.GONE);
                            return;
                        }

                        // Past the permission check, the success key holds the same codes as the
                        // member reply, but only 0 and 1 are handled. Other values leave the panel
                        // visible and empty.
                        status = Integer.parseInt(json_Data.getString("successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken"));

                        if (status == 0) {

                            String title = "Carregamento das Aulas de Grupo";

                            if (json_Data.has("title")) {
                                title = json_Data.getString("title");
                            }

                            if (json_Data.has("message")) {
                                String message = json_Data.getString("message");

                                showAlertDialogMessageNoClass(title, message);
                                relativeChooseClass.setVisibility(View.GONE);

                            } else if (json_Data.has("maxMinutes")) {
                                checkMaxMinutes(json_Data.getString("maxMinutes"));
                            } else {
                                showAlertDialogMessageNoClass("Número de sócio inexistente", "Por favor verifique o número de sócio inserido");
                                relativeChooseClass.setVisibility(View.GONE);
                            }

                        } else if (status == 1) {

                            JSONArray json_arrayDataHolidays;

                            try {

                                // Holidays are handled as in the member reply, using the
                                // WithoutNumSocio key.
                                if (new JSONObject(stringResponse).has("getAllHolidaysInGymWithoutNumSocio")) {
                                    json_arrayDataHolidays = new JSONObject(stringResponse).getJSONArray("getAllHolidaysInGymWithoutNumSocio");
                                } else {
                                    json_arrayDataHolidays = new JSONArray();
                                }

                                for (int i = 0; i < json_arrayDataHolidays.length(); i++) {
                                    JSONObject json_dataHolidays = json_arrayDataHolidays.getJSONObject(i);
                                    String diaFeriado = json_dataHolidays.getString("dia");
                                    String descricaoFeriado = json_dataHolidays.getString("descricao");
                                    String horaAbertura = json_dataHolidays.getString("horaAbertura");
                                    String horaEncerramento = json_dataHolidays.getString("horaEncerramento");

                                    HolidaysItem newHoliday = new HolidaysItem(diaFeriado, descricaoFeriado, horaAbertura, horaEncerramento);
                                    arrayHolidays.add(newHoliday);
                                }
                            } catch (JSONException e3) {
                            }

                            Calendar c = Calendar.getInstance();
                            Date currentDate = c.getTime();
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            String formattedDate = df.format(currentDate);

                            for (HolidaysItem hi : arrayHolidays) {
                                if (formattedDate.equals(hi.diaFeriado)) {
                                    if (hi.getHoraAbertura().length() == 0) {
                                        showAlertDialogMessageNoClass("Ginásio Encerrado", "Informamos que durante o dia de hoje, o ginásio não possui aulas de grupo disponíveis");
                                        relativeChooseClass.setVisibility(View.GONE);
                                        return;
                                    }
                                }
                            }

                            if (json_Data.has("numSocio")) {
                                prefs.edit().putString("numSocio", json_Data.getString("numSocio")).apply();
                            }

                            // Unlike the member reply, this branch does not read the client name
                            // and does not refresh the number label.
                            JSONArray json_classes = new JSONObject(stringResponse).getJSONArray("getAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken");

                            listClasses = new ArrayList<ClassItem>();

                            planos = new StringBuilder();

                            SharedPreferences.Editor editorPrefs = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE).edit();

                            for (int i = 0; i < json_classes.length(); i++) {
                                JSONObject json_aula = json_classes.getJSONObject(i);

                                String horaProximaAula = "";

                                if (json_aula.has("horaProximaAula")) {
                                    horaProximaAula = json_aula.getString("horaProximaAula");
                                }

                                listClasses.add(new ClassItem(json_aula.getString("descricao"), json_aula.getString("nome_imagem"), null, horaProximaAula));

                                editorPrefs.putString("aula_" + i, json_aula.getString("descricao"));
                                editorPrefs.putString("aula_imagem" + i, json_aula.getString("nome_imagem"));
                            }

                            for (final ClassItem ci : listClasses) {
                                String imageUrlGroupClasses = "https://s3.amazonaws.com/VirtualGYM/images/UMSports/group_classes/mobile/" + ci.nome_imagem + ".jpg";
                                imageLoaderGroupClasses.DisplayImage(imageUrlGroupClasses, ci.nome_imagem, ci);
                            }

                            editorPrefs.putInt("numero_aulas", json_classes.length());

                            Date today = new Date();

                            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

                            String date = DATE_FORMAT.format(today);

                            editorPrefs.putString("lastRequestClasses", date);

                            editorPrefs.commit();

                            //CARREGA AS IMAGENS
                            configureGridLayout();
                        }
                    }

                } catch (JSONException e) {

                    e.printStackTrace();

                    // This path finishes without the login return used by the other exits.
                    Toast.makeText(getBaseContext(), "Falhou o carregamento das aulas de grupo\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
                    finish();

                    return;
                }

            }

            // On a network or HTTP error the dialog is dismissed, the shared exit runs and a toast
            // reports the failure. The toast is raised after finish(), and toasts outlive their
            // activity.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when the request fails
                progressDialog.dismiss();

                SharedPreferences prefs =
                        getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");

                Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);


                if (tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {

                    Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle bundle = new Bundle();
                    bundle.putString("MACADRESS", "sim");

                    mainScreen.putExtras(bundle);

                    startActivity(mainScreen);

                }

                OnVirtualGymChooseClasses.this.finish();

                Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Fetches today's classes for the whole gym without a member identity, as a GET on
     * apiGroupClasses.php with the method name in the query. It places the token an earlier member
     * request stored under accessToken into RestClient.currentToken; when none was stored, the
     * default string "accessToken" is set instead.
     */
    public void getClassesForTodayWithoutNumSocio() {

        progressDialog = ProgressDialog.show(OnVirtualGymChooseClasses.this, "", "A carregar aulas de hoje.\n\nPor favor aguarde...");

        arrayHolidays = new ArrayList<HolidaysItem>();

        RequestParams params = new RequestParams();

        params.put("method", "getAllActivitiesOfTodayInGymFilteredWithoutNumSocio");

        SharedPreferences prefs =
                getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        params.put("gymName", prefs.getString("gymName", ""));
        params.put("dia_semana", String.valueOf(getDayOfWeek()));
        params.put("macAddress", macAddress);

        // Obter o access token guardado
        SharedPreferences mPrefsAccess =
                getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        String accessToken = mPrefsAccess.getString("accessToken", "accessToken");
        RestClient.currentToken = accessToken;

        RestClient.get("apiGroupClasses.php", params, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // called when response HTTP status is "200 OK"

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try {

                    // Same order as the member reply: the dialog is dismissed and the panel shown
                    // before parsing.
                    progressDialog.dismiss();

                    relativeChooseClass.setVisibility(View.VISIBLE);

                    JSONObject json_Data = new JSONObject(stringResponse);


                    // The success and class keys of this reply differ from both shapes in
                    // getClassesForToday, and a missing success key reaches the failure toast.
                    // Status 0 means there is nothing to show; any other value is treated as
                    // success.
                    int status = Integer.parseInt(json_Data.getString("successGetAllGroupClassesOfTodayOfGymWithoutNumSocio"));


                    if (status == 0) {

                        // This repeats checkMaxMinutes inline; see there for how the hours and
                        // minutes are split.
                        if (json_Data.has("maxMinutes")) {

                            long segundosMaximos = Integer.parseInt(json_Data.getString("maxMinutes"));

                            String valorHoras = "";

                            if (segundosMaximos >= 60) {

                                long minutos = segundosMaximos % 60;

                                long horas = segundosMaximos / 60;

                                if (minutos == 0) {
                                    valorHoras = "na(s) próxima(s) " + horas + "hora(s)";
                                } else {
                                    valorHoras = "na(s) próxima(s) " + horas + " hora(s) e " + minutos + " minuto(s)";
                                }

                            } else {
                                valorHoras = "no(s) próximo(s) " + segundosMaximos + " minuto(s)";
                            }

                            String estudio = prefs.getString("classRoomDescrition", "");
                            int estudioSize = prefs.getInt("classRoomSize", 0);
                            int estudioSizeSelected = prefs.getInt("classRoomSizeSelected", 0);

                            // When a studio description is set and the selected count differs from
                            // the total, the studio names are added to the message, and the panel
                            // stays visible behind the dialog.
                            if (!(estudio.length() > 0) || estudioSize == estudioSizeSelected) {
                                showAlertDialogMessageNoClass("Tente mais tarde por favor", "Para o seu plano de aulas, " + valorHoras + ", não existem aulas que possa reservar.");
                                relativeChooseClass.setVisibility(View.GONE);
                            } else {
                                //Se existe Estudio
                                String estudios = estudio;
                                // The word "Estúdio" is stripped and ", " separators become bars,
                                // so "Estúdio 1, Estúdio 2" becomes " 1 |  2".
                                String estudiosF = estudios.replace("Estúdio", "");
                                String estudiosFinal = estudiosF.replaceAll(", ", " | ");
                                showAlertDialogMessageNoClass("Tente mais tarde por favor", "Para o seu plano de aulas, " + valorHoras + " e estúdio(s) " + estudiosFinal + ", não existem aulas que possa reservar.");
                            }

                        } else {
                            showAlertDialogMessageNoClass("Número de sócio inexistente", "Por favor verifique o número de sócio inserido");
                            relativeChooseClass.setVisibility(View.GONE);
                        }

                    } else {

                        JSONArray json_arrayDataHolidays;

                        try {

                            // There is no has check here: without the holiday key getJSONArray
                            // throws, the empty catch keeps the list empty, and loading continues.
                            json_arrayDataHolidays = new JSONObject(stringResponse).getJSONArray("getAllHolidaysInGymWithoutNumSocio");

                            for (int i = 0; i < json_arrayDataHolidays.length(); i++) {
                                JSONObject json_dataHolidays = json_arrayDataHolidays.getJSONObject(i);
                                String diaFeriado = json_dataHolidays.getString("dia");
                                String descricaoFeriado = json_dataHolidays.getString("descricao");
                                String horaAbertura = json_dataHolidays.getString("horaAbertura");
                                String horaEncerramento = json_dataHolidays.getString("horaEncerramento");

                                HolidaysItem newHoliday = new HolidaysItem(diaFeriado, descricaoFeriado, horaAbertura, horaEncerramento);
                                arrayHolidays.add(newHoliday);
                            }
                        } catch (JSONException e2) {
                        }

                        Calendar c = Calendar.getInstance();
                        Date currentDate = c.getTime();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        String formattedDate = df.format(currentDate);

                        for (HolidaysItem hi : arrayHolidays) {
                            if (formattedDate.equals(hi.diaFeriado)) {
                                if (hi.getHoraAbertura().length() == 0) {
                                    showAlertDialogMessageNoClass("Ginásio Encerrado", "Informamos que durante o dia de hoje, o ginásio não possui aulas de grupo disponíveis");
                                    relativeChooseClass.setVisibility(View.GONE);
                                    return;
                                }
                            }
                        }

                        // A fixed name and member number are written for this mode, replacing any
                        // member stored before, and the label shows them as "name - number".
                        prefs.edit().putString("nomeSocio", "Teste").commit();

                        prefs.edit().putString("numSocio", "1000000").commit();

                        txtNSocio.setText(prefs.getString("nomeSocio", "") + " - " + prefs.getString("numSocio", ""));

                        // The class array is required; if it is absent, the handler shows the
                        // failure toast.
                        JSONArray json_classes = new JSONObject(stringResponse).getJSONArray("getAllGroupClassesOfTodayOfGymWithoutNumSocio");
                        listClasses = new ArrayList<ClassItem>();

                        planos = new StringBuilder();

                        SharedPreferences.Editor editorPrefs = getSharedPreferences("com.onvirtualgym.tablet", MODE_PRIVATE).edit();

                        for (int i = 0; i < json_classes.length(); i++) {
                            JSONObject json_aula = json_classes.getJSONObject(i);


                            String horaProximaAula = "";

                            if (json_aula.has("horaProximaAula")) {
                                horaProximaAula = json_aula.getString("horaProximaAula");
                            }

                            listClasses.add(new ClassItem(json_aula.getString("descricao"), json_aula.getString("nome_imagem"), null, horaProximaAula));

                            editorPrefs.putString("aula_" + i, json_aula.getString("descricao"));
                            editorPrefs.putString("aula_imagem" + i, json_aula.getString("nome_imagem"));
                        }

                        for (final ClassItem ci : listClasses) {
                            String imageUrlGroupClasses = "https://s3.amazonaws.com/VirtualGYM/images/UMSports/group_classes/mobile/" + ci.nome_imagem + ".jpg";
                            imageLoaderGroupClasses.DisplayImage(imageUrlGroupClasses, ci.nome_imagem, ci);
                        }

                        editorPrefs.putInt("numero_aulas", json_classes.length());


                        Date today = new Date();

                        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

                        String date = DATE_FORMAT.format(today);

                        editorPrefs.putString("lastRequestClasses", date);

                        editorPrefs.commit();

                        //CARREGA AS IMAGENS
                        configureGridLayout();
                    }


                } catch (JSONException e) {

                    e.printStackTrace();

                    Toast.makeText(getBaseContext(), "Falhou o carregamento das aulas de grupo\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
                    finish();

                    return;
                }

            }

            // Same exit as onFailure in getClassesForToday.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when the request fails
                progressDialog.dismiss();

                SharedPreferences prefs =
                        getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");

                Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);


                if (tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {

                    Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle bundle = new Bundle();
                    bundle.putString("MACADRESS", "sim");

                    mainScreen.putExtras(bundle);

                    startActivity(mainScreen);

                }

                OnVirtualGymChooseClasses.this.finish();

                Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Dismissing the progress dialog here keeps it from outliving the window when the activity
     * finishes during loading. Cancelling each card timer stops further posts to views that are
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
        Runtime.getRuntime().gc();

        if (progressDialog != null)
            progressDialog.dismiss();
        for (Timer cardTimer : cardTimers)
            cardTimer.cancel();
    }

    /**
     * Final message for a failed or empty load. Pressing Ok runs the shared exit: login when the
     * logout mode asks for it, then finish. The builder keeps the default cancelable setting, so
     * closing the dialog with the back key skips that exit.
     */
    private void showAlertDialogMessageNoClass(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(OnVirtualGymChooseClasses.this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        SharedPreferences prefs =
                                getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                        String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");

                        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);


                        if (tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {

                            Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            Bundle bundle = new Bundle();
                            bundle.putString("MACADRESS", "sim");

                            mainScreen.putExtras(bundle);

                            startActivity(mainScreen);

                        }

                        OnVirtualGymChooseClasses.this.finish();

                    }
                });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        return;
    }

    /**
     * Informational dialog whose Ok only closes it. ConnectionDetector uses it for the
     * no-connection notice, and the activity stays open.
     */
    private void showAlertDialogMessage(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(OnVirtualGymChooseClasses.this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return;
    }

    /**
     * One holiday from a reply. diaFeriado is compared as text with today's yyyy-MM-dd, so the
     * server's date must match that exact format. An empty horaAbertura marks a closed day;
     * non-empty hours are forwarded to the class screen.
     */
    public class HolidaysItem {

        public String diaFeriado;
        public String descricaoFeriado;
        public String horaAbertura;
        public String horaEncerramento;

        public HolidaysItem(String diaFeriado, String descricaoFeriado, String horaAbertura, String horaEncerramento) {
            this.diaFeriado = diaFeriado;
            this.descricaoFeriado = descricaoFeriado;
            this.horaAbertura = horaAbertura;
            this.horaEncerramento = horaEncerramento;
        }

        public String getDiaFeriado() {
            return diaFeriado;
        }

        public String getHoraAbertura() {
            return horaAbertura;
        }

        public String getHoraEncerramento() {
            return horaEncerramento;
        }
    }

    /**
     * Used only as a main-thread queue for disconnectCallback. handleMessage is empty, and this
     * class sends it no messages.
     */
    private Handler disconnectHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Runs after DISCONNECT_TIMEOUT without user input. It performs the same exit as the back
     * button, except that imprimirAulas stays in preferences.
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            // Perform any required operation on disconnect

            SharedPreferences prefs =
                    getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

            String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");

            Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);


            if (tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {

                Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();
                bundle.putString("MACADRESS", "sim");

                mainScreen.putExtras(bundle);

                startActivity(mainScreen);

            }

            OnVirtualGymChooseClasses.this.finish();
        }
    };

    /**
     * Removing before posting keeps at most one pending callback, so each touch restarts the
     * 15-second window instead of stacking timeouts.
     */
    public void resetDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    public void stopDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    /**
     * Android calls this for every touch, key or trackball event before dispatching it, so any
     * interaction restarts the idle window.
     */
    @Override
    public void onUserInteraction() {
        resetDisconnectTimer();
    }


    /**
     * While the activity is stopped the timeout is off, so it cannot close the screen from the
     * background. onResume starts it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopDisconnectTimer();
    }

    /**
     * A btReservar key in preferences makes this screen leave on return. The key is removed first
     * so it acts only once, then the shared exit runs. resetDisconnectTimer runs on both paths,
     * and onStop removes the callback again once the finished activity stops.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs =
                getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        if (prefs.contains("btReservar")) {

            prefs.edit().remove("btReservar").apply();

            String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");

            Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);


            if (tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {

                Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();
                bundle.putString("MACADRESS", "sim");

                mainScreen.putExtras(bundle);

                startActivity(mainScreen);

            }

            OnVirtualGymChooseClasses.this.finish();
        }


        resetDisconnectTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Treats maxMinutes as whole minutes and splits it into hours and minutes for the message. For
     * example, "150" gives 2 hours and 30 minutes, "120" gives 2 hours with no minutes part, and
     * "45" stays 45 minutes.
     */
    public void checkMaxMinutes(String maxMinutes) {

        SharedPreferences prefs =
                getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        long segundosMaximos = Integer.parseInt(maxMinutes);

        String valorHoras = "";

        // The boundary is inclusive: exactly 60 already takes the hour branch and gives 1 hour
        // with no minutes.
        if (segundosMaximos >= 60) {

            long minutos = segundosMaximos % 60;

            long horas = segundosMaximos / 60;

            if (minutos == 0) {
                valorHoras = "na(s) próxima(s) " + horas + "hora(s)";
            } else {
                valorHoras = "na(s) próxima(s) " + horas + " hora(s) e " + minutos + " minuto(s)";
            }

        } else {
            valorHoras = "no(s) próximo(s) " + segundosMaximos + " minuto(s)";
        }

        // Studios are added only when a description is stored and the selected count differs from
        // the total. Otherwise the message leaves them out and the panel is hidden; in the studio
        // case the panel stays visible.
        String estudio = prefs.getString("classRoomDescrition", "");
        int estudioSize = prefs.getInt("classRoomSize", 0);
        int estudioSizeSelected = prefs.getInt("classRoomSizeSelected", 0);

        if (!(estudio.length() > 0) || estudioSize == estudioSizeSelected) {
            showAlertDialogMessageNoClass("Tente mais tarde por favor", "Para o seu plano de aulas, " + valorHoras + ", não existem aulas que possa reservar.");
            relativeChooseClass.setVisibility(View.GONE);
        } else {
            //Se existe Estudio
            String estudios = estudio;
            String estudiosF = estudios.replace("Estúdio", "");
            String estudiosFinal = estudiosF.replaceAll(", ", " | ");
            showAlertDialogMessageNoClass("Tente mais tarde por favor", "Para o seu plano de aulas, " + valorHoras + " e estúdio(s) " + estudiosFinal + ", não existem aulas que possa reservar.");
        }
    }


    /**
     * On a connectivity broadcast, EXTRA_NO_CONNECTIVITY set to true shows an error dialog and
     * disables buttonLogin, and false enables it again. The default is false, so a broadcast
     * without the extra counts as connected.
     */
    protected class ConnectionDetector extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity =
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (noConnectivity) {

                //Disable button
                Log.i("Test", "No connection");

                showAlertDialogMessage("Erro", "Lamentamos mas o seu smartphone não possui ligação à internet.");

                buttonLogin.setEnabled(false);
            } else {
                buttonLogin.setEnabled(true);
            }
        }
    }

}
