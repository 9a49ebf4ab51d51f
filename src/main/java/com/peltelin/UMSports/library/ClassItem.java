/*
 * A plain holder for one group class, whose public fields are read and written directly. Each of
 * the three constructors fills a different subset: name with image and next-class time, full
 * description, or a schedule slot with pre-reservation counts. Fields a constructor skips stay
 * null or 0.
 */
package com.peltelin.UMSports.library;

import android.graphics.Bitmap;

public class ClassItem {
	public String horas;
	public String nomeAula;
	public String horaProximaAula;
	public String professor;	
	public String local;
	public String descricaoCurta;
	public String descricaoLonga;
	public String duracao;
	public int numVagasOcupadas;
	public int numVagasTotal;
	public int numVagasPreOcupadas;
	public int numVagasPreOcupadasTotal;
	public int idAula;
	
	public String nome_imagem;
	public Bitmap imagem;
	
	public ClassItem(String nomeAula,String nome_imagem,Bitmap imagem,String horaProximaAula){
		this.nomeAula=nomeAula;
		this.nome_imagem=nome_imagem;
		this.imagem = imagem;
		this.horaProximaAula = horaProximaAula;
	}
	
	public ClassItem(String nomeAula, int idAula, String descricaoCurta, String descricaoLonga, String horas, String professor, String local,int numVagasOcupadas,int numVagasTotal,String duracao) {
	    this.nomeAula = nomeAula;
	    this.idAula = idAula;
	    this.descricaoCurta = descricaoCurta;
	    this.descricaoLonga = descricaoLonga;
	    this.horas = horas;
	    this.professor = professor;
	    this.local = local;	    
	    this.numVagasOcupadas = numVagasOcupadas;
	    this.numVagasTotal = numVagasTotal;
	    this.duracao = duracao;
	}
	
	public ClassItem(String nomeAula,String horas, String professor, String local,int numVagasOcupadas,int numVagasTotal, int numVagasPreOcupadas, int numVagasPreOcupadasTotal, int idAula,String duracao) {		
	    this.nomeAula = nomeAula;
	    // Keeps only the first five characters, so "18:30:00" becomes "18:30". A value shorter
	    // than five characters throws StringIndexOutOfBoundsException, and null throws
	    // NullPointerException.
	    this.horas = horas.substring(0, 5);
	    this.professor = professor;
	    this.local = local;	    
	    this.numVagasOcupadas = numVagasOcupadas;
	    this.numVagasTotal = numVagasTotal;
	    this.idAula = idAula;
	    this.duracao = duracao;
	    this.numVagasPreOcupadas = numVagasPreOcupadas;
	    this.numVagasPreOcupadasTotal = numVagasPreOcupadasTotal;
	}
	
	/**
	 * Lets an image be attached after construction, for instances built without one.
	 */
	public void setImagem(Bitmap imagem){
		this.imagem=imagem;
	}
	
	public Bitmap getImagem(){
		return this.imagem;
	}	
}
