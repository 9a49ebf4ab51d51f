/*
 * Lists today's sessions of one group class. onCreate fills the header from the intent extras and
 * the preferences, shows a progress dialog and calls loadSessions. The response handler builds
 * ClassItem rows and hands them to CustomListViewClassesAdapter together with the opening-hours
 * message, then closes the dialog; a failed request closes the screen instead. A disconnect timer
 * shared by onResume, onUserInteraction and onStop finishes the screen after DISCONNECT_TIMEOUT
 * milliseconds without a touch.
 */
package com.peltelin.UMSports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.UMSports.library.ClassItem;
import com.peltelin.UMSports.library.Constants;
import com.peltelin.UMSports.library.CustomListViewClassesAdapter;
import com.peltelin.UMSports.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Today's sessions of one group class, each with its booking buttons (CustomListViewClassesAdapter).
 */
public class OnVirtualGymClassActivity extends Activity {

    // logout automatico após 15s de inatividade
    public long DISCONNECT_TIMEOUT = 15000;

    /**
     * Runs on the thread that created the activity; resetDisconnectTimer posts disconnectCallback
     * on it and onStop cancels it.
     */
    private Handler disconnectHandler = new Handler();
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private ProgressDialog progressDialog;
    private ListView listViewAulas;
    private String nomeAula;
    /**
     * Stays empty unless the extras carry horaAbertura; the adapter receives it unchanged for the
     * whole list.
     */
    private String msgFeriado = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_activity);

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        Bundle bundle = getIntent().getExtras();
        nomeAula = bundle.getString("NomeDaAula");
        Bitmap imagem = bundle.getParcelable("ImagemDaAulaBitmap");
        // horaEncerramento is only read when horaAbertura is present, so the two extras are
        // expected together.
        if (bundle.containsKey("horaAbertura")) {
            msgFeriado = "Hoje o ginásio abre às " + bundle.getString("horaAbertura") + " e encerra às " + bundle.getString("horaEncerramento") + ".";
        }

        ((TextView) findViewById(R.id.textViewNomeAula)).setText(nomeAula);
        ImageView imageViewAula = (ImageView) findViewById(R.id.imageViewAula);
        // Without a bitmap in the extras the image falls back to the gym logo.
        if (imagem != null)
            imageViewAula.setImageBitmap(imagem);
        else
            imageViewAula.setImageResource(R.drawable.logo_gym);
        TextView textViewSocio = (TextView) findViewById(R.id.textViewSocio);
        // The name line counts as shown when showName is unset; any value other than "Sim" leaves
        // the view as the layout defines it.
        if (prefs.getString("showName", "Sim").equals("Sim"))
            textViewSocio.setText(prefs.getString("nomeSocio", "") + " - " + prefs.getString("numSocio", ""));
        listViewAulas = (ListView) findViewById(R.id.listViewAulas);

        // The dialog stays up until closeDialog runs from one of the two response callbacks.
        progressDialog = ProgressDialog.show(this, "", "A carregar aulas.\n\nPor favor aguarde...");
        loadSessions(prefs.getString("gymName", ""));
    }

    /**
     * Asks the server for today's sessions of the class; Monday is day 0 for the server.
     */
    private void loadSessions(String gymName) {
        JSONObject params = new JSONObject();
        try {
            params.put("gymName", gymName);
            params.put("descricao", nomeAula);
            // Calendar counts Sunday as 1 and Monday as 2, so Monday gives (2+5)%7 = 0 and Sunday
            // gives (1+5)%7 = 6.
            params.put("dia_semana", String.valueOf((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RestClient.postJson(this, Constants.GROUPCLASSES_URL + "?method=getActivitiesOfTodayOfGroupClass",
                new StringEntity(params.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                ArrayList<ClassItem> items = new ArrayList<ClassItem>();
                try {
                    // A missing key or bad entry stops the loop, but the rows read before it are
                    // still shown, because the adapter is set after the catch.
                    JSONArray sessions = new JSONObject(new String(response, "UTF-8")).getJSONArray("getActivitiesOfTodayOfGroupClass");
                    for (int i = 0; i < sessions.length(); i++) {
                        JSONObject s = sessions.getJSONObject(i);
                        items.add(new ClassItem(nomeAula, s.getString("hora"), s.getString("professor"), s.getString("local"),
                                s.getInt("numVagasOcupadas"), s.getInt("numVagasTotal"), s.getInt("numVagasPreOcupadas"),
                                s.getInt("numVagasPreOcupadasTotal"), s.getInt("idFuncionariosAtividadesGrupo"), s.getString("duracao")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listViewAulas.setAdapter(new CustomListViewClassesAdapter(OnVirtualGymClassActivity.this, items, msgFeriado));
                closeDialog();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // The dialog is dismissed before finish, so it is gone when the screen closes.
                closeDialog();
                Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * Skips the dismiss when the dialog was never created or is already hidden, so calling this
     * again does nothing.
     */
    public void closeDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public void voltar(View v) {
        finish();
    }

    /**
     * Removing the pending callback first keeps at most one timeout queued, so each touch restarts
     * the full 15 s.
     */
    public void resetDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetDisconnectTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the timeout while the screen is not visible; onResume starts it again.
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    @Override
    public void onUserInteraction() {
        resetDisconnectTimer();
    }
}
