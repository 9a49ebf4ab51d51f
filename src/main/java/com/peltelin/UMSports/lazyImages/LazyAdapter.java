/*
 * Builds one image URL per exercise in a training plan and hands each one to an ImageLoader,
 * together with a single shared button. The work starts at construction: the constructor stores
 * the plan, creates the loader with the application context and the first exercise, then calls
 * getImagesOfExercises.
 */
package com.peltelin.UMSports.lazyImages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;

import com.peltelin.UMSports.library.Constants;
import com.peltelin.UMSports.library.ListaPlanoTreino;
import com.peltelin.UMSports.library.SubPlanoTreino;

public class LazyAdapter {

	private Activity activity;
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader; 
	private ListaPlanoTreino planoTreino;	
	public ImageButton bt_imagemExercicio;
	
	private SubPlanoTreino firstExercise;
	
	public LazyAdapter(Activity a, ListaPlanoTreino data,ImageButton bt_Exercise,SubPlanoTreino firstExercicio) {
		this.firstExercise = firstExercicio;
		this.planoTreino = data;
		activity = a;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(activity.getApplicationContext(),firstExercise);
		bt_imagemExercicio = bt_Exercise;
		getImagesOfExercises();
	}

	public void getImagesOfExercises(){
		
		String className;
		String idExercise;
		String url = "";

		// Null entries are skipped. The simple name of the runtime class picks the folder,
		// compared without regard to case; any other type, including Alongamentos, falls to the
		// last branch. A CardioFitness with id "42" gives AMAZON_IMAGES_URL +
		// "cardioFitness/42.png".
		for(int i=0; i<planoTreino.receberTamanho();i++){			
			SubPlanoTreino exe = planoTreino.receberExercicioPorId(i);
			if(exe!=null){				
				className = exe.getClass().getSimpleName();				
				idExercise=exe.getIdExercicio();
				
				if(className.equalsIgnoreCase("Musculacao")){
					url = Constants.AMAZON_IMAGES_URL+"musculacao/"+idExercise+".png";
				}else if(className.equalsIgnoreCase("TreinoFuncional")){
					url = Constants.AMAZON_IMAGES_URL+"treinoFuncional/"+idExercise+".png";
				}else if(className.equalsIgnoreCase("CardioFitness")){
					url = Constants.AMAZON_IMAGES_URL+"cardioFitness/"+idExercise+".png";
				}else{
					url = Constants.AMAZON_IMAGES_URL+"alongamentos/"+idExercise+".png";
				}				
				imageLoader.DisplayImage(url, exe, bt_imagemExercicio);
			}
		}
		
	}
	
}
