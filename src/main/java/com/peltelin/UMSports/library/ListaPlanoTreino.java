package com.peltelin.UMSports.library;

import java.util.ArrayList;

/**
 * The exercises of the logged-in member's plan, filled by the login and read by the plan screen.
 */
public class ListaPlanoTreino {

	private static ListaPlanoTreino singletonInstance;

	private final ArrayList<SubPlanoTreino> exercicios = new ArrayList<SubPlanoTreino>();

	public static synchronized ListaPlanoTreino getSingletonInstance() {
		if (singletonInstance == null)
			singletonInstance = new ListaPlanoTreino();
		return singletonInstance;
	}

	public void removeSingletonInstance() {
		singletonInstance = null;
	}

	public void insereExercicio(SubPlanoTreino exercicio) {
		exercicios.add(exercicio);
	}

	public int receberTamanho() {
		return exercicios.size();
	}

	public SubPlanoTreino receberExercicioPorId(int id) {
		return id < exercicios.size() ? exercicios.get(id) : null;
	}
}
