/*
 * A stretching exercise entry that adds series, tempo and musculoAgonista to the fields kept by
 * SubPlanoTreino. All three are set only in the constructor and read through getters.
 */
package com.peltelin.UMSports.library;

public class Alongamentos extends SubPlanoTreino{
	
	private String series;
	private String tempo;
	private String musculoAgonista;
	
    public Alongamentos(char plano,String nome, String sequencia, String series, String tempo, String figura, String especificacao, String idExercicio, String musculoAgonista, String observacoes) {
    	super(plano,nome, sequencia, figura, especificacao, idExercicio, observacoes);
    	this.series = series;
    	this.tempo = tempo;    	
    	this.musculoAgonista = musculoAgonista;
    }
    
    public String getSeries(){
    	return this.series;
    }
    public String getTempo(){
    	return this.tempo;
    }
    public String getMusculoAgonista(){
    	return this.musculoAgonista;
    }
    /**
     * Copies by rebuilding through the constructor, so the arguments must follow its order: series
     * and tempo sit between sequencia and figura, and musculoAgonista sits between idExercicio and
     * observacoes.
     */
    @Override
    public Alongamentos clone(){
    	return new Alongamentos(super.getPlano(),super.getNome(),super.getSequencia(),this.getSeries(),this.getTempo(),super.getFigura(),super.getEspecificacao(),super.getIdExercicio(),this.getMusculoAgonista(),super.getObservacoes());
    }
}
