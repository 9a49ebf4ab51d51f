/*
 * Holds the fields every exercise of a training plan shares, set once in the constructor and only
 * read afterwards; Musculacao and TreinoFuncional add their own figures on top.
 */
package com.peltelin.UMSports.library;

/**
 * The fields every exercise of a training plan has: the plan letter, name, order, image, details.
 */
public class SubPlanoTreino implements Cloneable {

	private char plano;
	private String nome;
	private String sequencia;
	private String figura;
	private String especificacao;
	private String idExercicio;
	private String observacoes;

	public SubPlanoTreino(char plano, String nome, String sequencia, String figura, String especificacao, String idExercicio, String observacoes) {
		this.plano = plano;
		this.nome = nome;
		this.sequencia = sequencia;
		this.figura = figura;
		this.especificacao = especificacao;
		this.idExercicio = idExercicio;
		this.observacoes = observacoes;
	}

	public char getPlano(){
		return this.plano;
	}
	public String getNome(){
		return this.nome;
	}
	public String getSequencia(){
		return this.sequencia;
	}
	public String getFigura(){
		return this.figura;
	}
	public String getEspecificacao(){
		return this.especificacao;
	}
	public String getIdExercicio(){
		return this.idExercicio;
	}
	public String getObservacoes(){
		return this.observacoes;
	}

	/**
	 * Builds a new base object from the seven fields, so a Musculacao or TreinoFuncional copied
	 * this way loses its own fields and type; and since ImageLoader matches exercises by identity,
	 * a copy is never the exercise a loader was made for.
	 */
	@Override
	public SubPlanoTreino clone(){
		return new SubPlanoTreino(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
	}
}
