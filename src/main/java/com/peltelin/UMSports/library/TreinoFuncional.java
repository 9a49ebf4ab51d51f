/*
 * A functional-training exercise: the common plan fields plus series, load, repetitions, rest and
 * time, each stored as given and read back through a getter.
 */
package com.peltelin.UMSports.library;

/**
 * A functional-training exercise: series, load, repetitions, rest and time.
 */
public class TreinoFuncional extends SubPlanoTreino{

	private String series;
	private String carga;
	private String repeticoes;
	private String intervalo;
	private String descricao;
	private String tempo;

    /**
     * Same interleaved order as Musculacao up to descricao, with tempo where Musculacao takes
     * idAlong and numeroMaq; observacoes stays last and goes to the base class.
     */
    public TreinoFuncional(char plano, String nome, String sequencia, String series, String carga, String repeticoes, String intervalo, String figura, String especificacao, String idExercicio, String descricao, String tempo, String observacoes) {
    	super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
    	this.series = series;
    	this.carga = carga;
    	this.repeticoes = repeticoes;
    	this.intervalo = intervalo;
    	this.descricao = descricao;
    	this.tempo = tempo;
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
    public String getTempo(){
    	return this.tempo;
    }

}
