/*
 * Shows the logged-in member's training plan from the ListaPlanoTreino singleton and the member
 * data kept in the preferences. onCreate builds one button per entry of listOfPlans and shows one
 * plan at start. mostrarPlano filters the singleton's exercises by plan letter into the exercicios
 * list and the list rows. Tapping a row shows that exercise's details and passes its image button
 * to LazyAdapter. Leaving, by button or back key, returns to the login screen.
 */
package com.peltelin.UMSports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peltelin.UMSports.lazyImages.LazyAdapter;
import com.peltelin.UMSports.library.Alongamentos;
import com.peltelin.UMSports.library.CardioFitness;
import com.peltelin.UMSports.library.ListaPlanoTreino;
import com.peltelin.UMSports.library.Musculacao;
import com.peltelin.UMSports.library.SubPlanoTreino;
import com.peltelin.UMSports.library.TreinoFuncional;

import java.util.ArrayList;

/**
 * The logged-in member's training plan: the plan's data, one button per plan, the exercises of the
 * plan shown and, for the tapped exercise, its details and image.
 */
public class VirtualGymListExercisesActivity extends Activity {

    private SharedPreferences prefs;
    private ListaPlanoTreino planoTreino;
    /**
     * Holds the exercises of the plan on screen in row order, so a row position indexes it
     * directly; mostrarPlano clears and refills it.
     */
    private final ArrayList<SubPlanoTreino> exercicios = new ArrayList<SubPlanoTreino>();
    private ListView listViewExercicios;
    private ImageButton imageButtonExercicio;
    private TextView textViewDetalhe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_exercises);

        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        planoTreino = ListaPlanoTreino.getSingletonInstance();
        listViewExercicios = (ListView) findViewById(R.id.listViewExercicios);
        imageButtonExercicio = (ImageButton) findViewById(R.id.imageButtonExercicio);
        textViewDetalhe = (TextView) findViewById(R.id.textViewDetalhe);

        String numSocio = prefs.getString("numSocio", "");
        ((TextView) findViewById(R.id.textViewSocio)).setText(prefs.getString("showName", "Sim").equals("Sim")
                ? prefs.getString("nome", "") + " - N.º " + numSocio : "N.º " + numSocio);
        ((TextView) findViewById(R.id.textViewDadosPlano)).setText(prefs.getString("programaTreino", "")
                + "\nProfessor:" + prefs.getString("professor", "")
                + "\nPlano: " + prefs.getString("inicioPlano", "") + " - " + prefs.getString("fimPlano", "")
                + "\nFrequência:" + prefs.getString("frequenciaTreino", "")
                + "\nObservações:" + prefs.getString("observacoesTreino", ""));

        LinearLayout linearLayoutPlanos = (LinearLayout) findViewById(R.id.linearLayoutPlanos);
        // The plans come as one string separated by ";", so "PLANO A;PLANO B" gives two buttons;
        // an empty piece, such as the one after a trailing ";", is skipped.
        String[] planos = prefs.getString("listOfPlans", "").split(";");
        for (final String plano : planos) {
            if (plano.length() == 0)
                continue;
            Button botao = new Button(this);
            botao.setText(plano);
            botao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button shows the full plan name, but only its letter is matched against
                    // the exercises.
                    mostrarPlano(letraDoPlano(plano));
                }
            });
            linearLayoutPlanos.addView(botao);
        }

        listViewExercicios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SubPlanoTreino exercicio = exercicios.get(position);
                textViewDetalhe.setText(exercicio.getNome() + "\n\n" + exercicio.getEspecificacao() + "\n" + exercicio.getObservacoes());
                // The button is reset to the logo before LazyAdapter is handed the button and the
                // exercise.
                imageButtonExercicio.setImageResource(R.drawable.logo_gym);
                new LazyAdapter(VirtualGymListExercisesActivity.this, planoTreino, imageButtonExercicio, exercicio);
            }
        });

        // LastTrainingPlan takes precedence over planoTreinoMenu; when both are missing or empty,
        // the first plan in listOfPlans is used. With an empty listOfPlans, split returns one
        // empty string, so the letter is empty and no exercise matches.
        String plano = prefs.getString("LastTrainingPlan", prefs.getString("planoTreinoMenu", ""));
        mostrarPlano(plano.length() > 0 ? plano : letraDoPlano(planos[0]));
    }

    /** "PLANO B" gives "B". */
    private static String letraDoPlano(String plano) {
        return plano.replace("PLANO", "").trim();
    }

    private void mostrarPlano(String plano) {
        exercicios.clear();
        ArrayList<String> linhas = new ArrayList<String>();
        // Reads indexes 0 to receberTamanho()-1 and skips null entries.
        for (int i = 0; i < planoTreino.receberTamanho(); i++) {
            SubPlanoTreino exercicio = planoTreino.receberExercicioPorId(i);
            // getPlano is compared as text, so plan "B" matches the exercises whose plan value
            // prints as B.
            if (exercicio != null && plano.equals(String.valueOf(exercicio.getPlano()))) {
                exercicios.add(exercicio);
                linhas.add(exercicio.getNome() + "\n" + figuras(exercicio));
            }
        }
        listViewExercicios.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, linhas));
        // The detail area shows the plan name until a row is tapped.
        textViewDetalhe.setText("PLANO " + plano);
    }

    /**
     * Builds the row's second line by exercise type; a Musculacao with 3 series of 12, for
     * example, starts with "3 x 12". Any type other than the first three is cast to Alongamentos.
     */
    private static String figuras(SubPlanoTreino e) {
        if (e instanceof Musculacao) {
            Musculacao m = (Musculacao) e;
            return m.getSeries() + " x " + m.getRepeticoes() + " | Carga: " + m.getCarga() + " | Intervalo: " + m.getIntervalo() + " | Máquina: " + m.getNumeroMaq();
        } else if (e instanceof TreinoFuncional) {
            TreinoFuncional t = (TreinoFuncional) e;
            return t.getSeries() + " x " + t.getRepeticoes() + " | Carga: " + t.getCarga() + " | Intervalo: " + t.getIntervalo() + " | Tempo: " + t.getTempo();
        } else if (e instanceof CardioFitness) {
            CardioFitness c = (CardioFitness) e;
            return "Tempo: " + c.getTempo() + " | Velocidade: " + c.getVelocidade() + " | Inclinação: " + c.getInclinacaoNivel() + " | FCT: " + c.getFCT();
        }
        Alongamentos a = (Alongamentos) e;
        return "Séries: " + a.getSeries() + " | Tempo: " + a.getTempo();
    }

    public void sair(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Intent login = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(login);
        finish();
    }
}
