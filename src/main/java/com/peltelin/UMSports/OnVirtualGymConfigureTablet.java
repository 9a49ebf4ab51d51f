/*
 * Sets the tablet up for one gym and sends it to its working screen. The gym name comes from the
 * text field through configureTablet or, on later starts, from the stored preference.
 * loadConfiguration posts the name to the configuration URL and hides the form behind a progress
 * bar. When the server accepts the name, storeConfiguration writes the settings to the preferences
 * and fills the static option lists in ConstantsNew, and openMode then reads ModusOperandi back.
 * If the server does not know the name or the reply cannot be read, the form is shown again with a
 * toast.
 */
package com.peltelin.UMSports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.UMSports.library.Constants;
import com.peltelin.UMSports.library.ConstantsNew;
import com.peltelin.UMSports.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start screen. It asks for the gym's name once, loads the gym's configuration into the
 * preferences and opens the mode's screen, or stays as the chooser of the modes. Later starts
 * reload the stored gym's configuration by themselves.
 */
public class OnVirtualGymConfigureTablet extends Activity {

    private EditText editTextGymName;
    private View linearLayoutConfigure;
    private ProgressBar progressConfigure;
    private ListView listViewMenu;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure_tablet);

        editTextGymName = (EditText) findViewById(R.id.editTextGymName);
        linearLayoutConfigure = findViewById(R.id.linearLayoutConfigure);
        progressConfigure = (ProgressBar) findViewById(R.id.progressConfigure);
        listViewMenu = (ListView) findViewById(R.id.listViewMenu);
        prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

        // gymName is written only after a successful reply, so this branch runs only for a gym the
        // server has accepted before.
        if (prefs.contains("gymName")) {
            loadConfiguration(prefs.getString("gymName", ""));
        }
    }

    public void configureTablet(View v) {
        // Surrounding spaces are trimmed, so a name made only of spaces counts as empty.
        String gymName = editTextGymName.getText().toString().trim();
        if (gymName.length() == 0) {
            Toast.makeText(this, "Por favor, indique o nome do ginásio.", Toast.LENGTH_SHORT).show();
        } else {
            loadConfiguration(gymName);
        }
    }

    private void loadConfiguration(final String gymName) {
        // On success the form stays hidden, because the screen is either replaced or turned into
        // the mode menu.
        linearLayoutConfigure.setVisibility(View.GONE);
        progressConfigure.setVisibility(View.VISIBLE);

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("gymName", gymName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.postJson(this, Constants.ALL_GYMS_URL_CONF, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressConfigure.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(new String(response, "UTF-8"));
                    // The flag arrives as a string and is parsed; only 1 counts as a known gym.
                    if (Integer.parseInt(json.getString("successGetConfigurationsDataTablet")) == 1) {
                        storeConfiguration(gymName, json);
                        openMode();
                        // Returning here keeps the form hidden; every other path falls through and
                        // shows it again.
                        return;
                    }
                    Toast.makeText(getBaseContext(), "O ginásio \"" + gymName + "\" não é conhecido.", Toast.LENGTH_LONG).show();
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "Resposta inválida do servidor.", Toast.LENGTH_LONG).show();
                }
                linearLayoutConfigure.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressConfigure.setVisibility(View.GONE);
                linearLayoutConfigure.setVisibility(View.VISIBLE);
                Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void storeConfiguration(String gymName, JSONObject json) throws JSONException {
        // Only the first configuration object in the array is used.
        JSONObject conf = json.getJSONArray("getConfigurationsDataTablet").getJSONObject(0);
        // Every value is read from conf before commit, so a missing field throws before anything
        // is written, and the caller shows the invalid-reply toast. commit writes synchronously,
        // which openMode relies on when it reads ModusOperandi right after.
        prefs.edit()
                .putString("gymName", gymName)
                .putInt("ModusOperandi", conf.getInt("ModusOperandi"))
                .putBoolean("use_printer", conf.getBoolean("use_printer"))
                .putString("TipoRFID", conf.getString("TipoRFID"))
                .putString("preResStart", conf.getString("preResStart"))
                .putString("preResEnd", conf.getString("preResEnd"))
                .putString("resStart", conf.getString("resStart"))
                .putString("resEnd", conf.getString("resEnd"))
                .commit();

        // Both lists are cleared and refilled together, so index i of allOptionsIds and of
        // allOptions describe the same option. If an option entry is malformed, the preferences
        // are already committed while the lists hold only the entries read before it.
        ConstantsNew.allOptions.clear();
        ConstantsNew.allOptionsIds.clear();
        JSONArray options = json.getJSONArray("getOptions");
        for (int i = 0; i < options.length(); i++) {
            ConstantsNew.allOptionsIds.add(options.getJSONObject(i).getString("id"));
            ConstantsNew.allOptions.add(options.getJSONObject(i).getString("descricao"));
        }
    }

    /**
     * ModusOperandi 0, 1 and 6 open their one screen in place of this one; any other value keeps
     * this screen as the chooser of the modes.
     */
    private void openMode() {
        // Defaults to -1 when unset, which falls into the menu branch. For example, 6 opens
        // OnVirtualGymPTSessionLogin and finishes this screen, while 3 shows the side menu that
        // ConstantsNew.configSideMenu builds from the preferences.
        int modusOperandi = prefs.getInt("ModusOperandi", -1);
        Class<?> screen = modusOperandi == 0 ? VirtualGymLoginActivity.class
                : modusOperandi == 1 ? VirtualGymLoginClassActivity.class
                : modusOperandi == 6 ? OnVirtualGymPTSessionLogin.class : null;
        if (screen != null) {
            startActivity(new Intent(this, screen));
            // Finishing removes this screen, so going back from the mode's screen does not return
            // to the setup form.
            finish();
        } else {
            listViewMenu.setVisibility(View.VISIBLE);
            ConstantsNew.configSideMenu(prefs, getApplicationContext(), this, listViewMenu, null);
        }
    }
}
