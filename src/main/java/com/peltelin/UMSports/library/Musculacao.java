/*
 * A weights exercise of a training plan: it keeps the common fields of SubPlanoTreino plus series,
 * load, repetitions, rest and machine number. Each value is stored as the string given to the
 * constructor and is read back through a getter.
 */
package com.peltelin.UMSports.library;

/**
 * A weights exercise: series, load, repetitions and rest, on a numbered machine.
 */
public class Musculacao extends SubPlanoTreino{

	private String series;
	private String carga;
	private String repeticoes;
	private String intervalo;
	private String descricao;
	private String idAlong;
	private String numeroMaq;

    /**
     * The base fields plano, nome and sequencia come first, then series through intervalo, then
     * the rest of the base fields mixed with this class's own, so positional callers must keep
     * exactly this order.
     */
    public Musculacao(char plano, String nome, String sequencia, String series, String carga, String repeticoes, String intervalo, String figura, String especificacao, String idExercicio, String descricao, String idAlong, String numeroMaq, String observacoes) {
    	super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
    	this.series = series;
    	this.carga = carga;
    	this.repeticoes = repeticoes;
    	this.intervalo = intervalo;
    	this.descricao = descricao;
    	this.idAlong = idAlong;
    	this.numeroMaq = numeroMaq;
    }

    public String getSeries(){
    	return this.series;
    }
    public String getCarga(){
    	return this.carga;
    }
    public String getRepeticoes(){
    	return this.repeticoes;
    }
    public String getIntervalo(){
    	return this.intervalo;
    }
    public String getNumeroMaq(){
    	return this.numeroMaq;
    }

}
