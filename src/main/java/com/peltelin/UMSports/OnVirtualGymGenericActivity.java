/*
 * Lets a member book a reservation option, optionally with a chosen employee, then sends the
 * booking to a remote API. onCreate reads the member number and reservation type from the Intent
 * extras. It reads the employee and option lists from the static lists on ConstantsNew, which must
 * be filled before launch and must stay index-aligned (IDs with descriptions). configGridLayout
 * turns each option into a tappable tile, and insertReservation posts the choice as JSON and
 * reports the result. The result is shown in a dialog or, with printing enabled, as a ticket. A
 * Handler-based idle timer finishes the activity after DISCONNECT_TIMEOUT ms without user
 * interaction.
 */
package com.peltelin.UMSports;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.UMSports.lazyImages.ImageLoaderImageProf;
import com.peltelin.UMSports.library.ConstantsNew;
import com.peltelin.UMSports.library.RestClient;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class OnVirtualGymGenericActivity extends Activity{


    public int condicaoParagem = 0;

    /**
     * Fetches employee photos by URL into imageViewFoto. The cache is cleared on every creation,
     * so a changed photo is fetched again.
     */
    private ImageLoaderImageProf imageLoader;

    private TextView textViewNomeSocio;
    private TextView textViewNumSocio;
    private TextView textViewNomeProf;
    private ImageView imageViewFoto;

    private ProgressDialog progressDialog;

    private LinearLayout imageButtonChangeEmp;

    private Button buttonChooseClass;

    /**
     * Member number from the "numeroSocio" extra. It is shown on screen and sent as fk_numSocio,
     * and it stays null if the Intent had no extras.
     */
    private String numeroSocio;

    private String nickName;
    private String currentModeDesc;
    /**
     * Selected employee ID as a string. It stays null when the employee list is empty, and in that
     * case fk_numFuncionario is left out of the request.
     */
    private String numeroFuncinario=null;
    private int numeroDeFuncionarios = 0;
    private int numeroDeOpcoes = 0;

    /**
     * Guards against double booking: the first tile tap sets it, and later taps are ignored. It is
     * never cleared here, because every booking path ends in finish() or in a dialog whose Ok
     * calls finish().
     */
    private boolean reservating = false;

    /**
     * ID and label of the tapped option, captured from the option lists at the same index. The
     * label is used only for the printed ticket.
     */
    private String choosedOption = null;
    private String choosedOptionDesc=null;
    private String currentModeID;

    private SharedPreferences prefs;


    // logout automatico após 15s de inatividade
    public long DISCONNECT_TIMEOUT = 15000;

    private Handler disconnectHandler = new Handler();
    /**
     * Posted by resetDisconnectTimer. If it runs, no user interaction happened for
     * DISCONNECT_TIMEOUT ms, and the screen closes.
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            // Perform any required operation on disconnect
            finish();
        }
    };

    /**
     * importFunction
     */
    public void importAssets()
    {

        // Every lookup here depends on setContentView(R.layout.generic) having run first.
        // Otherwise findViewById returns null and the later setText or setVisibility calls fail.
        textViewNomeSocio = (TextView) findViewById(R.id.textViewNomeSocio);

        textViewNumSocio = (TextView) findViewById(R.id.textViewNumSocio);

        textViewNomeProf = (TextView) findViewById(R.id.textViewNomeProf);

        imageViewFoto = (ImageView) findViewById(R.id.imageViewFoto);

        imageButtonChangeEmp = (LinearLayout) findViewById(R.id.imageButtonChangeEmp);

        buttonChooseClass = (Button) findViewById(R.id.buttonChooseClass);

        imageLoader = new ImageLoaderImageProf(this);

        imageLoader.clearCache();

        // The preferences file read here is the same one insertReservation reads for the token and
        // "use_printer".
        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic);

        // Must run before the branches below, which use imageButtonChangeEmp, buttonChooseClass
        // and the text views it binds.
        importAssets();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            numeroSocio = bundle.getString("numeroSocio");
            currentModeDesc = bundle.getString("currentModeDesc");
            currentModeID = bundle.getString("currentModeID");

        }

        // The employee count chooses the layout. With 0, the employee panel is hidden and no
        // employee is sent. With 1, that employee is fixed and the change button is removed. With
        // more, the first one is preselected and the button opens changeEmp.
        numeroDeFuncionarios = ConstantsNew.reservationEmpIDs.size();

        if(numeroDeFuncionarios== 0)
        {
            findViewById(R.id.relativePt).setVisibility(View.INVISIBLE);
        }
        else if(numeroDeFuncionarios == 1)
        {
            numeroFuncinario = String.valueOf(ConstantsNew.reservationEmpIDs.get(0));
            nickName = ConstantsNew.reservationEmpDescs.get(0);

            imageButtonChangeEmp.setVisibility(View.GONE);
        }
        else
        {
            numeroFuncinario = String.valueOf(ConstantsNew.reservationEmpIDs.get(0));
            nickName = ConstantsNew.reservationEmpDescs.get(0);

            imageButtonChangeEmp.setVisibility(View.VISIBLE);
            imageButtonChangeEmp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeEmp();
                }
            });
        }

        // Closes this screen so the member can pick another reservation type from the previous
        // activity.
        buttonChooseClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        numeroDeOpcoes = ConstantsNew.reservationOptionsIDs.size();

        // With a single option, its label is replaced by the fixed text "Reservar". This mutates
        // the shared static list, so the change is visible to anything that reads it after this
        // screen.
        if(numeroDeOpcoes==1)
        {
            ConstantsNew.reservationOptionsDescs.clear();
            ConstantsNew.reservationOptionsDescs.add("Reservar");
        }

        // Only loads a photo when an employee exists. With zero employees numeroFuncinario is
        // null, and parseInt would throw.
        if(numeroDeFuncionarios > 0 )
        {
            String imageUrl = "https://s3.amazonaws.com/example-bucket/images/example-club/users/employees/" + Integer.parseInt(numeroFuncinario)+".jpg";
            imageLoader.DisplayImage(imageUrl, imageViewFoto);
        }

        // The member's name view is hidden, so only the number and the employee nickname are
        // shown.
        textViewNumSocio.setText(numeroSocio);
        textViewNomeSocio.setVisibility(View.GONE);
        textViewNomeProf.setText(nickName);

        // Runs last so the option lists, including the single-option relabelling above, are final
        // before tiles are built.
        configGridLayout();
    }


    private void changeEmp()
    {
        // Shows the employee descriptions as a pick list. The tapped position is used as the index
        // into both the ID and description lists, so the two lists must have equal order and
        // length.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um funcionário")
                .setItems(ConstantsNew.reservationEmpDescs.toArray(
                        new CharSequence[ConstantsNew.reservationEmpDescs.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Updates the fields the next insertReservation will send and
                                // print, then refreshes the name and photo to match.
                                numeroFuncinario = String.valueOf(ConstantsNew.reservationEmpIDs.get(which));
                                nickName = ConstantsNew.reservationEmpDescs.get(which);
                                textViewNomeProf.setText(ConstantsNew.reservationEmpDescs.get(which));
                                // update image
                                String imageUrl = "https://s3.amazonaws.com/example-bucket/images/example-club/users/employees/" + Integer.parseInt(numeroFuncinario)+".jpg";
                                imageLoader.DisplayImage(imageUrl, imageViewFoto);
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * config GridLayout
     */
    @TargetApi(14)
    public void configGridLayout()
    {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        GridLayout gl = (GridLayout) findViewById(R.id.mainGridLayout);

        // Clears any tiles from an earlier call, so calling this again does not duplicate them.
        gl.removeAllViews();

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int comprimentoEcra = metrics.widthPixels;

        if (numeroDeOpcoes<=3)
        {
            // The division is integer division, and the float subtract-then-round returns that
            // same quotient. For a 1280 px wide screen, 1280/270 = 4, then 3.5 rounds to 4, giving
            // four columns. For 800 px, 800/270 = 2, then 1.5 rounds to 2.
            float numColunas = comprimentoEcra/270;
            int val = Math.round((float) (numColunas-0.5));
            ((android.widget.GridLayout) gl).setColumnCount(val);
        }
        else if (numeroDeOpcoes<=4)
        {
            float numColunas = comprimentoEcra/270;
            int val = Math.round((float) (numColunas-0.5));
            ((android.widget.GridLayout) gl).setColumnCount(val);
        }
        else if (numeroDeOpcoes<=6)
        {
            // More options use a narrower divisor, so more columns fit. For 1280 px with 5 or 6
            // options, 1280/240 = 5 columns.
            float numColunas = comprimentoEcra/240;
            int val = Math.round((float) (numColunas-0.5));
            ((android.widget.GridLayout) gl).setColumnCount(val);
        }
        else if (numeroDeOpcoes<=8)
        {
            float numColunas = comprimentoEcra/218;
            int val = Math.round((float) (numColunas-0.5));
            ((android.widget.GridLayout) gl).setColumnCount(val);
        }
        else if (numeroDeOpcoes<=10)
        {
            float numColunas = comprimentoEcra/204;
            int val = Math.round((float) (numColunas-0.5));
            ((android.widget.GridLayout) gl).setColumnCount(val);
        }
        else
        {
            float numColunas = comprimentoEcra/185;
            int val = Math.round((float) (numColunas-0.5));
            ((android.widget.GridLayout) gl).setColumnCount(val);
        }

        int index = 0;
        // The tile order matches the descriptions list, and index tracks the position, so each
        // tile's click maps back to the same position in reservationOptionsIDs.
        for (final String desc : ConstantsNew.reservationOptionsDescs) {

            // Inflated without a parent. The layout params used below come from the inner
            // mainLinearLayout, not from the root view.
            View vi=inflater.inflate(R.layout.grid_layout, null);

            LinearLayout mainLinearLayout = (LinearLayout) vi.findViewById(R.id.mainLinearLayout);
            Resources r = getResources();
            ViewGroup.LayoutParams params = mainLinearLayout.getLayoutParams();

            TextView text = (TextView) vi.findViewById(R.id.text);



            // Tile size in dp shrinks as the option count rises, for example 333x250 dp for one
            // option and 179x130 dp for nine or ten. With more than ten options, none of these
            // branches match, so the inflated layout's own size is kept.
            if(numeroDeOpcoes == 1)
            {
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 333, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, r.getDisplayMetrics());
                // The 50 dp value is converted to pixels and then passed to setTextSize, which
                // reads its argument as sp. On a 2.0-density screen the text is set to 100 sp.
                float pixels2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, getResources().getDisplayMetrics());
                text.setTextSize(pixels2);
            }
            else if (numeroDeOpcoes == 2)
            {
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 266, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, r.getDisplayMetrics());
                float pixels2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, getResources().getDisplayMetrics());
                text.setTextSize(pixels2);
            }
            else if (numeroDeOpcoes == 3 || numeroDeOpcoes == 4)
            {
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, r.getDisplayMetrics());
                float pixels2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, getResources().getDisplayMetrics());
                text.setTextSize(pixels2);
            }
            else if (numeroDeOpcoes == 5 || numeroDeOpcoes == 6)
            {
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 213, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
                float pixels2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, getResources().getDisplayMetrics());
                text.setTextSize(pixels2);
            }
            else if (numeroDeOpcoes == 7  || numeroDeOpcoes == 8)
            {
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 193, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics());
                float pixels2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, getResources().getDisplayMetrics());
                text.setTextSize(pixels2);
            }
            else if (numeroDeOpcoes == 10 || numeroDeOpcoes == 9)
            {
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 179, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, r.getDisplayMetrics());
                float pixels2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, getResources().getDisplayMetrics());
                text.setTextSize(pixels2);
            }
            mainLinearLayout.setLayoutParams(params);

            // setPadding takes raw pixels, so these margins between tiles do not scale with screen
            // density.
            if (numeroDeOpcoes<=4)
                vi.setPadding(15, 15, 15, 15);
            else  if (numeroDeOpcoes<=6)
                vi.setPadding(12, 12, 12, 12);
            else
                vi.setPadding(10, 10, 10, 10);

            text.setText(desc);
            // A copy of the loop counter is kept for the click listener, because the listener runs
            // later, after index has moved on.
            final int finalIndex = index;
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only the first tap proceeds. The flag is set before the network call, so
                    // taps made while the request is in flight do nothing.
                    if( reservating == false)
                    {
                        reservating = true;
                        choosedOption = String.valueOf(ConstantsNew.reservationOptionsIDs.get(finalIndex));
                        choosedOptionDesc = ConstantsNew.reservationOptionsDescs.get(finalIndex);
                        insertReservation();
                    }
                }
            });


            gl.addView(vi);
            index ++;
        }

    }


    /**
     * Builds the JSON body from the fields set in onCreate, changeEmp and the tile click, then
     * posts it asynchronously. Every outcome goes to a dialog or to finish().
     */
    private void insertReservation() {
        JSONObject jsonInput = new JSONObject();

        try {
            jsonInput.put("fk_numSocio", numeroSocio);
            jsonInput.put("fk_idTiposReserva", currentModeID);
            jsonInput.put("fk_idOpcoesReserva", choosedOption);
            // Without an employee (zero-employee case), the key is omitted rather than sent as
            // null.
            if(numeroFuncinario != null)
                jsonInput.put("fk_numFuncionario", numeroFuncinario);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        // read preferences from shared Preferences
        SharedPreferences settings = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // read the stored access token
        RestClient.currentToken = settings.getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(),
                "https://www.gym-service.example/ReservationsApi/", "apiCalendarAndSchedule.php?method=addGenericReservation", entity, new AsyncHttpResponseHandler() {

                    // Runs when the HTTP call succeeds. A missing "successAddGenericReservation"
                    // or "message" key, non-JSON text, or a non-numeric flag all throw, and the
                    // catch below turns that into a generic failure dialog.
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {

                        String stringResponse ="";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try
                        {

                            JSONObject jsonResponse  = new JSONObject(stringResponse);
                            int res = Integer.parseInt( jsonResponse.getString("successAddGenericReservation"));
                            String message = jsonResponse.getString("message");
                            // A flag of 1 means the booking was made. Any other value shows the
                            // server's message under an uppercase title.
                            if(res ==1 ){
                                boolean use_printer = false;
                                use_printer = prefs.getBoolean("use_printer",false);
                                if(use_printer == true)
                                {
                                    // With printing enabled, a ticket job is started from the
                                    // booking details, and the screen closes at once without
                                    // waiting for it or showing a dialog.
                                    OnVirtualGymGenericLoginActivity.PrinterJobTicket pjt = new OnVirtualGymGenericLoginActivity.PrinterJobTicket(currentModeDesc,numeroSocio, nickName , choosedOptionDesc,  prefs);
                                    pjt.execute();
                                    finish();
                                }
                                else
                                {
                                    showAlertDialogMessageReserve("Reserva", message);
                                }

                            }
                            else
                            {
                                showAlertDialogMessageReserve("RESERVA", message);
                            }

                        }
                        catch ( Exception e )
                        {
                            showAlertDialogMessageReserve("RESERVA", "Lamentamos, mas não foi possivel efetuar a reserva.");
                        }
                    }

                    @Override
                    public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, byte[] bytes, Throwable throwable) {
                        // Network or HTTP errors get the same generic failure text as a response
                        // that cannot be parsed.
                        showAlertDialogMessageReserve("RESERVA", "Lamentamos, mas não foi possivel efetuar a reserva.");
                    }
                });
    }


    /**
     * showAlertDialogMessage
     *
     * @param title
     * @param message
     */
    private void showAlertDialogMessageReserve(String title, String message) {

        // Every result dialog closes the activity when Ok is pressed. Dismissing it another way
        // leaves the screen open with the booking guard still set.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }


    /****
     * logout automatico após 15s de inatividade
     */
    public void resetDisconnectTimer()
    {
        // Stop any current pending disconnect task
        disconnectHandler.removeCallbacks(disconnectCallback);
        // Reset the handler
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }
    public void stopDisconnectTimer()
    {
        // Stop the pending disconnect timer
        disconnectHandler.removeCallbacks(disconnectCallback);
    }
    /**
     * Cancels the pending finish while the activity is not visible. onResume starts it again.
     */
    public void onStop()
    {
        super.onStop();
        stopDisconnectTimer();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The timer starts when the screen becomes active, so the screen closes after 15 s even if
        // the user never touches it.
        resetDisconnectTimer();
    }

    @Override
    public void onUserInteraction()
    {
        // Called by the framework for each touch, key or trackball event, which keeps the screen
        // open while it is in use.
        resetDisconnectTimer();
    }
}
