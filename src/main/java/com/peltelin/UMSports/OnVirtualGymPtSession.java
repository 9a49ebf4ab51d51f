/*
 * Lets a member found by the PT login book a personal-trainer session. onCreate reads the member,
 * the trainer and the offer from the intent extras and builds a four-column grid of tiles. Tapping
 * a tile calls insertReservation, which posts to one of two endpoints chosen by versionOfPt and
 * ends in a printed ticket or an alert. The trainer can be swapped through the static otherEmpIDs
 * and otherEmpDescs lists of OnVirtualGymPTSessionLogin. Every exit, including the inactivity
 * timer, goes through voltar back to that login.
 */
package com.peltelin.UMSports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.UMSports.lazyImages.ImageLoaderImageProf;
import com.peltelin.UMSports.library.Constants;
import com.peltelin.UMSports.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking of a personal-trainer session for the member the PT login found: one tile per paid
 * session (versionOfPt "1") or per duration on offer ("0"), with the trainer that can be changed.
 */
public class OnVirtualGymPtSession extends Activity {

    // logout automatico após 15s de inatividade
    public long DISCONNECT_TIMEOUT = 15000;

    private Handler disconnectHandler = new Handler();
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            // On timeout the screen returns to the PT login instead of only closing.
            voltar();
        }
    };

    private SharedPreferences prefs;
    private ImageLoaderImageProf imageLoader;
    private TextView textViewNomeProf;
    /**
     * numeroFuncinario and nickName start from the extras and are replaced when another trainer is
     * picked; the booking and the ticket use whatever values are current.
     */
    private String versionOfPt, numeroSocio, numeroFuncinario, nickName;
    /**
     * Set by the first tile tap and never cleared, so each screen sends at most one booking; every
     * outcome of that booking ends in voltar.
     */
    private boolean reservating = false;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic);

        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        Bundle bundle = getIntent().getExtras();
        // Without a member number there is nothing to book, so the screen goes straight back to
        // the login.
        if (bundle == null || bundle.getString("numeroSocio") == null) {
            voltar();
            return;
        }
        versionOfPt = bundle.getString("versionOfPt");
        numeroSocio = bundle.getString("numeroSocio");
        numeroFuncinario = bundle.getString("numeroFuncinario");
        nickName = bundle.getString("nickName");

        TextView textViewNomeSocio = (TextView) findViewById(R.id.textViewNomeSocio);
        textViewNomeSocio.setText(bundle.getString("nomeUser"));
        // Hidden unless showName is "Sim" or unset; the member number is shown either way.
        textViewNomeSocio.setVisibility(prefs.getString("showName", "Sim").equals("Sim") ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.textViewNumSocio)).setText(numeroSocio);
        textViewNomeProf = (TextView) findViewById(R.id.textViewNomeProf);
        imageLoader = new ImageLoaderImageProf(this);
        showTrainer();

        View imageButtonChangeEmp = findViewById(R.id.imageButtonChangeEmp);
        // The change button only appears when the login supplied other trainers.
        imageButtonChangeEmp.setVisibility(OnVirtualGymPTSessionLogin.otherEmpIDs.isEmpty() ? View.GONE : View.VISIBLE);
        imageButtonChangeEmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEmp();
            }
        });
        findViewById(R.id.buttonChooseClass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voltar();
            }
        });

        GridLayout gl = (GridLayout) findViewById(R.id.mainGridLayout);
        gl.setColumnCount(4);
        if (versionOfPt.equals("1")) {
            // With version "1", mylist is a HashMap from idPagamentoSessoes to duration, so each
            // tile carries its payment id; otherwise mylist is a list of durations and the tiles
            // carry no id.
            for (Map.Entry<String, String> session : ((HashMap<String, String>) bundle.getSerializable("mylist")).entrySet())
                addTile(gl, session.getKey(), session.getValue());
        } else {
            for (String duracao : (ArrayList<String>) bundle.getSerializable("mylist"))
                addTile(gl, null, duracao);
        }
    }

    private void addTile(GridLayout gl, final String idPagamentoSessoes, final String duracao) {
        View vi = getLayoutInflater().inflate(R.layout.grid_layout, null);
        ((TextView) vi.findViewById(R.id.text)).setText(duracao + " min");
        vi.setPadding(15, 15, 15, 15);
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that come while a booking is pending are ignored.
                if (!reservating) {
                    reservating = true;
                    insertReservation(idPagamentoSessoes, duracao);
                }
            }
        });
        gl.addView(vi);
    }

    private void showTrainer() {
        textViewNomeProf.setText(nickName);
        // The photo URL is AMAZON_USER_IMAGES_URL_PROF followed by the trainer number, so trainer
        // 17 loads 17.jpg.
        imageLoader.DisplayImage(Constants.AMAZON_USER_IMAGES_URL_PROF + numeroFuncinario + ".jpg",
                (ImageView) findViewById(R.id.imageViewFoto));
    }

    private void changeEmp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um Personal Trainer")
                .setItems(OnVirtualGymPTSessionLogin.otherEmpDescs.toArray(new CharSequence[0]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row index and is used for both lists, so the
                                // two lists must keep the same order.
                                numeroFuncinario = OnVirtualGymPTSessionLogin.otherEmpIDs.get(which);
                                nickName = OnVirtualGymPTSessionLogin.otherEmpDescs.get(which);
                                showTrainer();
                            }
                        });
        builder.create().show();
    }

    /**
     * Version "1" books one of the member's paid sessions, version "0" a session of the chosen
     * duration.
     */
    private void insertReservation(String idPagamentoSessoes, final String duracao) {
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("gymName", prefs.getString("gymName", ""));
            jsonInput.put("numSocio", numeroSocio);
            jsonInput.put("numFuncionario", numeroFuncinario);
            // Only version "1" tiles carry an id, so a version "0" request sends just the
            // duration.
            if (idPagamentoSessoes != null)
                jsonInput.put("idPagamentoSessoes", idPagamentoSessoes);
            jsonInput.put("duracao", duracao);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The stored token, or the literal "accessToken" when none is stored, is set on RestClient
        // before the post.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(),
                versionOfPt.equals("1") ? Constants.INSERT_RESERVATION_OF_PT_NEW : Constants.INSERT_RESERVATION_OF_PT_OLD,
                new StringEntity(jsonInput.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        try {
                            JSONObject json = new JSONObject(new String(response, "UTF-8"));
                            // The ticket is printed and the screen left only when the booking
                            // succeeded and the printer is enabled. A success without the printer,
                            // or a refusal, shows the server's message instead, and that dialog's
                            // Ok also calls voltar.
                            if (Integer.parseInt(json.getString("successAddReservationOfPt")) == 1 && prefs.getBoolean("use_printer", false)) {
                                new OnVirtualGymGenericLoginActivity.PrinterJobTicket("Sessão de PT", numeroSocio, nickName, duracao + " min", prefs).execute();
                                voltar();
                            } else {
                                showAlertDialogMessageReserve("Sessão de PT", json.getString("message"));
                            }
                        } catch (Exception e) {
                            // Any reply that cannot be read falls back to the generic refusal.
                            showAlertDialogMessageReserve("Sessão de PT", "Lamentamos, mas não foi possivel efetuar a reserva.");
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        showAlertDialogMessageReserve("Sessão de PT", "Lamentamos, mas não foi possivel efetuar a reserva.");
                    }
                });
    }

    /**
     * Pressing Ok on any dialog from this screen ends the screen.
     */
    private void showAlertDialogMessageReserve(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                voltar();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    /** Ends the screen and returns to the PT login. */
    private void voltar() {
        Intent login = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes the screens stacked above an existing login instance, so
        // repeated bookings do not pile up screens.
        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(login);
        finish();
    }

    /**
     * Removing before posting keeps only one timeout queued; each touch gives another 15 s.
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
        // Cancels the timeout while the screen is hidden; onResume starts it again.
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    @Override
    public void onUserInteraction() {
        resetDisconnectTimer();
    }
}
