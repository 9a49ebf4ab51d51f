/*
 * Holds one cardio exercise entry. Its own four fields are written only by the constructor and
 * read through getters, and clone rebuilds an equal entry from those getters and the inherited
 * ones.
 */
package com.peltelin.UMSports.library;

/**
 * Adds tempo, velocidade, inclinacaoNivel and FCT to the fields kept by SubPlanoTreino.
 */
public class CardioFitness extends SubPlanoTreino{
	
	private String tempo;
	private String velocidade;
	private String inclinacaoNivel;
	private String FCT;
	
    public CardioFitness(char plano,String nome, String sequencia, String tempo, String velocidade, String inclinacaoNivel, String FCT, String figura, String especificacao, String idExercicio, String observacoes) {
    	super(plano,nome, sequencia, figura, especificacao, idExercicio, observacoes);
    	this.tempo = tempo;
    	this.velocidade = velocidade;
    	this.inclinacaoNivel = inclinacaoNivel;
    	this.FCT = FCT;
    }
    
    public String getTempo(){
    	return this.tempo;
    }
    public String getVelocidade(){
    	return this.velocidade;
    }
    public String getInclinacaoNivel(){
    	return this.inclinacaoNivel;
    }
    public String getFCT(){
    	return this.FCT;
    }
    /**
     * Every getter is fed back into the constructor, with the four cardio values placed between
     * sequencia and figura. Reordering the constructor's parameters therefore means updating this
     * call as well.
     */
    @Override
    public CardioFitness clone(){
    	return new CardioFitness(super.getPlano(),super.getNome(),super.getSequencia(),getTempo(),getVelocidade(),getInclinacaoNivel(),getFCT(),super.getFigura(),super.getEspecificacao(),super.getIdExercicio(),super.getObservacoes());
    }
}
