/*
 * Shows the day's group classes as list rows on a booking tablet and turns taps into reservation
 * or printing requests. getView calls checkDate, which compares the current time of day with
 * windows built from the class time plus minute offsets kept in shared preferences. checkDate
 * leaves its verdict in fields that the row styling and the click listeners then read. A member or
 * guest tap calls ReserveRequest, whose server reply either prints a ticket through
 * PrinterJobTicket or shows a dialog that ends the activity. When the imprimirAulas key exists,
 * the button instead fetches the class's reservations and prints them as one list through
 * PrinterJobTicketClients.
 */
package com.peltelin.UMSports.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.UMSports.OnVirtualGymClassActivity;
import com.peltelin.UMSports.R;
import com.peltelin.UMSports.printerLibrary.ClientPrinter;
import com.peltelin.UMSports.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The context passed in must be the host class activity. The listeners, closeDialog, finish and
 * both print tasks cast it to that type to reset its disconnect timer, close its dialog and finish
 * it, so any other Activity would fail at those casts.
 */
public class CustomListViewClassesAdapter extends BaseAdapter {
       
	 
    /*************  CustomAdapter Variables declaration **************/
    List<ClassItem> items;
    LayoutInflater inflater;
    Context context;  
    /**
     * Milliseconds from now to the class start. It is set only when checkDate returns -1, and the
     * -1 branches of both click listeners read it to say how long is left.
     */
    private long diffTime;
    /**
     * Verdict of the latest checkDate call: 1 open, -1 not yet open, -2 closed, 0 otherwise.
     * getView calls checkDate just before styling a row, so the value it reads belongs to that
     * row.
     */
    private int checkData;
    private int lastPosition = -1;
    /**
     * One progress dialog shared by the reservation flow and the print-list flow. Each request
     * replaces it, and it is dismissed from the network callbacks or from the print tasks.
     */
    private ProgressDialog progressDialog;
    private	String msgFeriado;
    /**
     * Set to 1 by checkDate when the current time is past the pre-reservation end. Nothing in the
     * class sets it back to 0, and getView uses it to decide whether the pre-reservation counts
     * stay visible.
     */
    private int checkDataEnd = 0;
    /**
     * Window bounds from the latest checkDate call, all on the same fixed day as the parsed class
     * time. getView and the -1 click branches read them after that call.
     */
    Date resStart;
    Date resEnd;
    Date preResStart;
	Date preResEnd;
	 /**
	  * Reservations gathered by getDetailsOfGroupClass for the list print. Each fetch makes a new
	  * list, which is then handed to the print task.
	  */
	 private ArrayList<SenhaItem> arraySenhas = new ArrayList<SenhaItem>();
	 
	 /**
	  * Retry counter shared by both print tasks. A failed print is retried while it is at most 1,
	  * which allows two retries in all. Nothing in the class resets it, so the limit covers every
	  * print made while this adapter lives.
	  */
	 public int condicaoParagem = 0;
 
			
		   /**
		    * Keeps the list and the context, which must be an Activity so the dialogs can show. A
		    * non-empty holiday message is shown at once in a closed-gym alert whose OK button only
		    * dismisses it.
		    */
		   public CustomListViewClassesAdapter(Activity context,List<ClassItem> items,String msgferiado) { 
			this.items = items;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			this.context = context; 
			this.msgFeriado = msgferiado;
		if(msgferiado.length() > 0) {

		  final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
					alertDialog.setTitle("Ginásio Encerrado");
			
				alertDialog.setMessage(msgferiado);
		
				
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
									
						}
					});
					
			
				alertDialog.show();
		
		}

		} 
	   
	   
		/**
		 * The row count is the list size. getView reads rows straight from items, so the adapter
		 * does not go through getItem or getItemId, which give null and 0.
		 */
		public int getCount() {
			return items.size();
		} 
	  
		public Object getItem(int position) {
			return null;
		} 
	    
		public long getItemId(int position) { 
			return 0;
		} 
	  
	    /**
	     * Verifica se a hora que foi passada ainda está nos tempos limite
	     * @param Hora hora da aula no formato HH:mm
	     * @return 1 se aberta, -1 se ainda não abriu, -2 se já fechou, 0 caso contrário
	     */
	    public int checkDate(String Hora) {
	    	
	    	// The window offsets are minutes relative to the class start, stored as strings. A
	    	// negative value lies before the class, and a missing key counts as 0.
	    	SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

	    	// Parsing only HH:mm puts the class time and now on the same fixed day. The
	    	// comparisons below therefore look at time of day alone, at minute precision.
	    	SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm");

			// Clearing the shared fields first means a parse failure leaves them null and
			// checkData at 0, and the method then returns 0.
			preResStart = null;
			preResEnd = null;
			resStart = null;
			resEnd = null;
			checkData = 0;
			
			Calendar preResStartAuxiliar = Calendar.getInstance();
			Calendar preResEndAuxiliar = Calendar.getInstance();
			Calendar resStartAuxiliar = Calendar.getInstance();
			Calendar resEndAuxiliar = Calendar.getInstance();
			Calendar nowAuxiliar = Calendar.getInstance();
			
			int i = 0;
			
			try {
				
				Date horaAula = DATE_FORMAT.parse(Hora);
					
				preResStartAuxiliar.setTime(horaAula);
				preResEndAuxiliar.setTime(horaAula);
				resStartAuxiliar.setTime(horaAula);
				resEndAuxiliar.setTime(horaAula);
				
				// Example: a class at 18:00 with preResStart -60, preResEnd -15, resStart -15 and
				// resEnd 5 gives a pre-reservation window from 17:00 to 17:45 and a reservation
				// window from 17:45 to 18:05.
				preResStartAuxiliar.add(Calendar.MINUTE, Integer.parseInt(prefs.getString("preResStart","0")));
				preResEndAuxiliar.add(Calendar.MINUTE, Integer.parseInt(prefs.getString("preResEnd","0")));
				resStartAuxiliar.add(Calendar.MINUTE, Integer.parseInt(prefs.getString("resStart","0")));
				resEndAuxiliar.add(Calendar.MINUTE, Integer.parseInt(prefs.getString("resEnd","0")));
								
				preResStart = preResStartAuxiliar.getTime(); 
				preResEnd =	preResEndAuxiliar.getTime();
				resStart = resStartAuxiliar.getTime();
				resEnd =  resEndAuxiliar.getTime();
				
				// now is formatted and parsed again so that its seconds are dropped and its day
				// matches the class time's day, so 17:45:40 becomes 17:45.
				Date now =  DATE_FORMAT.parse(DATE_FORMAT.format(nowAuxiliar.getTime()));
				
				/*
				 * Primeira condição: dentro do período
				 * das preReservas
			    */  
				if((now.after(preResStart) && now.before(preResEnd)) || (now.equals(preResEnd)) || (now.equals((preResStart)))) {
					
										if(now.after(preResEnd)) {
											checkDataEnd = 1;
										}
										// The pre-reservation window is tested first, inclusive at
										// both ends. With the example windows, 17:30 and 17:45
										// both return 1 from this branch.
										checkData = 1;
										i = 1;
								}
				
				/*
				 * Segunda condição: dentro do período
				 * das reservas
			    */
				else if((now.after(resStart) && now.before(resEnd)) || (now.equals(resEnd)) || (now.equals(resStart))) { 
		
										if(now.after(preResEnd)) {
											checkDataEnd = 1;
										}
										// Reached only when now is outside the pre-reservation
										// window. At 17:50 in the example, this branch returns 1
										// because 17:50 lies in the reservation window.
										checkData = 1;
										i = 1;
				}
								
				/*
				 * Terceira condição de antes do
				 * inicio do preReserva ou reserva
			    */
				else if((now.before(preResStart) && now.before(resStart)) || (now.equals(preResStart)) || (now.equals(resStart))) { 

									if(now.after(preResEnd)) {
										checkDataEnd = 1;
									}
									// Before both window starts the result is -1. At 16:00 in the
									// example, diffTime becomes 18:00 minus 16:00, which is 2
									// hours or 7,200,000 ms.
									checkData = -1;

									diffTime = horaAula.getTime() - now.getTime();
									i = -1;
				} 
											
				/*
				 * Quarta condição de depois do
				 * fim do preReserva e da reserva
			    */
				else if((now.after(resEnd) && now.after(preResEnd))) {	
										
										if(now.after(preResEnd)) {
                                        	checkDataEnd = 1;
                                        }
										// Past both window ends the result is -2, as at 18:10 in
										// the example. A time that fits no branch keeps i and
										// checkData at 0. For instance, with windows from 17:00 to
										// 17:30 and from 17:45 to 18:05, 17:40 gives 0.
										i = -2;
										checkData = -2;
				}
				
				
			} catch (final ParseException e) {
			    e.printStackTrace();
			    
			} 
			
			return i;
	   }  
	    
		/**
		 * Builds or refreshes one class row. Rows are recycled, so every visibility, text, colour
		 * and enabled state that a branch below can change is reset first. The styling then
		 * depends on print mode, the checkDate verdict and whether the class is full.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			    
			final ClassItem item = items.get(position);
			
			final SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			
			// A recycled row keeps whatever state the last row left on it. The resets that follow
			// must cover every state that any branch can change, or stale styling will appear on
			// other rows.
			View vi=convertView;  
			if(convertView == null) { 
			           
				vi = inflater.inflate(R.layout.item_list_single_class, null);  
			}     
	       
	        TextView vagasTV = (TextView)vi.findViewById(R.id.itemVagasClass);  
	        TextView profTV = (TextView)vi.findViewById(R.id.itemProfessorClassString); 
	        TextView localTV = (TextView)vi.findViewById(R.id.itemLocalClassString); 
	        TextView horasTV = (TextView)vi.findViewById(R.id.itemHorasClass); 
	        TextView duracaoTV = (TextView)vi.findViewById(R.id.itemDuracaoClass); 
	        TextView vagasPrereserva = (TextView)vi.findViewById(R.id.preResevaVagas); 
	        TextView vagasReserva = (TextView)vi.findViewById(R.id.reservaVagas); 
	        LinearLayout llmarcacao = (LinearLayout)vi.findViewById(R.id.itemMarcacao); 
	        LinearLayout linearLayoutLocal = (LinearLayout)vi.findViewById(R.id.linearLayoutLocal);
	        LinearLayout preReservaLinear = (LinearLayout)vi.findViewById(R.id.linearLotacaoPre);
	        LinearLayout linearLayoutItemMensagem = (LinearLayout)vi.findViewById(R.id.linearLayoutItemMensagem); 
	        TextView textViewMensagem = (TextView)vi.findViewById(R.id.textViewMensagem); 
	        Button botaomarcacao = (Button)vi.findViewById(R.id.botaoMarcacao); 
			RelativeLayout relativeLayout = (RelativeLayout)vi.findViewById(R.id.itemRelativeLayoutClasses);
			Button botaoMarcacaoConvidado = (Button)vi.findViewById(R.id.botaoMarcacaoConvidado); 

			// Reset block: both buttons enabled, guest button hidden with its default label,
			// booking bar visible, transparent row and default button backgrounds.
			botaomarcacao.setEnabled(true);
			botaoMarcacaoConvidado.setEnabled(true);
			botaoMarcacaoConvidado.setVisibility(View.GONE);
			botaoMarcacaoConvidado.setText("SOCIO\nCONVIDADO");
			llmarcacao.setVisibility(View.VISIBLE);
			relativeLayout.setBackgroundColor(Color.TRANSPARENT);
			botaomarcacao.setBackgroundResource(R.drawable.botao);
			botaoMarcacaoConvidado.setBackgroundResource(R.drawable.botao);
			boolean verificaGinasio = false;
			// The pre-reservation counts are shown only when the group-class gym list lacks this
			// gym's fixed name. The loop stops at the first match.
			for(int i = 0; i<com.peltelin.UMSports.library.Constants.VERIFY_GYM_GROUP_CLASSES.length; i++) {
				if(com.peltelin.UMSports.library.Constants.VERIFY_GYM_GROUP_CLASSES[i].equals("UMSports")) {
					verificaGinasio = true;
				    break;
				}
			}
			if(!verificaGinasio) {
				preReservaLinear.setVisibility(View.VISIBLE);
			}
				vagasTV.setText(String.valueOf(item.numVagasTotal) + " vagas");	
			profTV.setText("Prof. " + item.professor);	
			localTV.setText(item.local);	
			horasTV.setText(item.horas); 
			// Example: 20 places with 5 kept for pre-reservations, and 12 taken of which 3 are
			// pre-reservations. The row shows pre-reservations 3/5 and reservations 9/15.
			vagasPrereserva.setText(String.valueOf(item.numVagasPreOcupadas) + "/" + String.valueOf(item.numVagasPreOcupadasTotal));
	        vagasReserva.setText(String.valueOf(item.numVagasOcupadas-item.numVagasPreOcupadas)+ "/" + String.valueOf(item.numVagasTotal-item.numVagasPreOcupadasTotal));
	        duracaoTV.setText(item.duracao + " min");
	        			
			// Called for its side effects. It fills checkData, checkDataEnd, the window dates and
			// diffTime, which the styling below and the click listeners read.
			checkDate(item.horas);
			        
	        linearLayoutItemMensagem.setVisibility(View.GONE);
												
			// Print mode is on whenever the imprimirAulas key exists, whatever its value. The
			// button then reads IMPRIMIR and prints the class list instead of booking, and a class
			// with no reservations is also dimmed.
			if(prefs.contains("imprimirAulas")) {
	        	if(item.numVagasOcupadas <=0 ) {

	        		botaomarcacao.setText("IMPRIMIR");
					botaomarcacao.setBackgroundColor(Color.rgb(0, 128, 0));
					relativeLayout.setBackgroundColor(Color.argb(70, 0, 0, 0));
            	}
            	else if(item.numVagasOcupadas > 0) {
            		botaomarcacao.setText("IMPRIMIR");
            	    botaomarcacao.setBackgroundColor(Color.rgb(0, 128, 0));	
            	}
        		// In print mode a closed class keeps its print button. The closed message replaces
        		// the room line, and the row is dimmed.
        		if(checkData == -2) {
					linearLayoutLocal.setVisibility(View.GONE);
                	linearLayoutItemMensagem.setVisibility(View.VISIBLE);
					textViewMensagem.setText("RESERVAS\nFECHADAS");
					textViewMensagem.setTextColor(Color.rgb(0, 132, 203));
					relativeLayout.setBackgroundColor(Color.argb(70, 0, 0, 0));
        		}
        		else if(checkData == 1) {
            		// An open class that is full shows the full message in place of the room line.
            		// Otherwise the guest button appears and the room text is hidden.
            		if(item.numVagasOcupadas == item.numVagasTotal) {
            			linearLayoutLocal.setVisibility(View.GONE);
                    	linearLayoutItemMensagem.setVisibility(View.VISIBLE);
    					textViewMensagem.setText("AULA\nCOMPLETA");
    					textViewMensagem.setTextColor(Color.rgb(239, 64, 54));
            		}
            		else {  
    					botaoMarcacaoConvidado.setVisibility(View.VISIBLE);
    					botaoMarcacaoConvidado.setText("SOCIO\nCONVIDADO");
    					localTV.setVisibility(View.GONE);
            		} 
            	}
		        else  {
            		// Full, not yet open or between windows: the room row and the guest button are
            		// shown, the guest button tinted pink. In any other case the row keeps its
            		// reset state.
            		if(item.numVagasOcupadas == item.numVagasTotal || checkData < 0) {
						linearLayoutLocal.setVisibility(View.VISIBLE);
    					localTV.setVisibility(View.GONE);
    					botaoMarcacaoConvidado.setVisibility(View.VISIBLE);
					    botaoMarcacaoConvidado.setBackgroundColor(Color.rgb(231, 120, 135));
            		}
				}

	        }
	        else {	
	        	// Outside print mode, a closed class hides both booking buttons and the booking
	        	// bar and shows the closed message on a dimmed row.
	        	if(checkData == -2) {
					linearLayoutLocal.setVisibility(View.VISIBLE);
	        		localTV.setVisibility(View.VISIBLE);
	    			
	    			botaoMarcacaoConvidado.setVisibility(View.GONE);
	    			llmarcacao.setVisibility(View.GONE);
                	linearLayoutItemMensagem.setVisibility(View.VISIBLE);
					textViewMensagem.setText("RESERVAS\nFECHADAS");
					textViewMensagem.setTextColor(Color.rgb(0, 132, 203));
					relativeLayout.setBackgroundColor(Color.argb(70, 0, 0, 0));
        		}
				else if(checkData == 1) {
					
					// An open class shows the room and hides the guest button. The main button
					// reads RESERVAR unless the class is full, in which case the booking bar gives
					// way to the full message.
					linearLayoutLocal.setVisibility(View.VISIBLE);
        			localTV.setVisibility(View.VISIBLE);
        			
        			botaoMarcacaoConvidado.setVisibility(View.GONE);
    	            	if(item.numVagasOcupadas == item.numVagasTotal) {
    	            		llmarcacao.setVisibility(View.GONE);
    	                	linearLayoutItemMensagem.setVisibility(View.VISIBLE);
    						textViewMensagem.setText("AULA\nCOMPLETA");
    						textViewMensagem.setTextColor(Color.rgb(239, 64, 54));
    	            	}
    	            	else { 
    	            		botaomarcacao.setText("RESERVAR");
    	            	}
            	} 
            	else { 
                	// Full, not yet open or between windows: the button stays visible but is
                	// tinted pink. What a tap then does is decided by the listener from a fresh
                	// checkDate.
                	if(item.numVagasOcupadas == item.numVagasTotal || checkData < 0) {
    					botaomarcacao.setBackgroundColor(Color.rgb(231, 120, 135));
						linearLayoutLocal.setVisibility(View.VISIBLE);
    					localTV.setVisibility(View.VISIBLE); 
            			botaoMarcacaoConvidado.setVisibility(View.GONE);
                	}
            	}
	        }
								   	        	
			// Current time at minute precision on the same fixed day, compared with the preResEnd
			// left by this row's checkDate call.
			Calendar nowAuxiliar = Calendar.getInstance();
							SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm");
							Date now = null;
								try {
									now =  DATE_FORMAT.parse(DATE_FORMAT.format(nowAuxiliar.getTime()));
								} catch (ParseException e) {
									e.printStackTrace();
								}

		// Once checkDataEnd is set, a row shows the pre-reservation counts only while now is
		// before that row's preResEnd. After it, the counts hide and the reservation figure
		// becomes all taken places over all places, for example 12/20.
		if(checkDataEnd == 1 ) {
			if(now.before(preResEnd))
				preReservaLinear.setVisibility(View.VISIBLE);
			else   {
				preReservaLinear.setVisibility(View.GONE);
				vagasReserva.setText(String.valueOf(item.numVagasOcupadas) + "/" + String.valueOf(item.numVagasTotal));
			}          
		}

		// Final copy so the anonymous listeners below can read it.
		final boolean finalVerificaGinasio = verificaGinasio;
		// Main button handler, also attached to the booking bar. Each tap restarts the host
		// activity's disconnect timer and runs checkDate again, because the row may have been
		// drawn minutes earlier. It then picks a dialog or a request from the fresh result.
		View.OnClickListener listenerButton =
					new View.OnClickListener() {
				        @Override
				        public void onClick(final View arg0) {
				        	((OnVirtualGymClassActivity) context).resetDisconnectTimer();
				        	int mycheckData;
				        	if(prefs.contains("imprimirAulas")) {
				        		// -5 only routes print mode here; checkDate never returns it.
				        		mycheckData = -5;  
				        	}
				        	else {
				        		mycheckData =  checkDate(item.horas);
				        	}

							SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							// A result of 0 matches no case, so a tap between windows or after a
							// parse failure does nothing.
							switch(mycheckData) {
								case -5:

									// Printing needs at least one taken place. If there is none,
									// the row is dimmed and a dialog explains why.
									if(item.numVagasOcupadas <= 0) {
										relativeLayout.setBackgroundColor(Color.argb(70, 0, 0, 0));
										builder.setTitle("Sem impressão");
										builder.setMessage("Lamentamos mas ainda não possui reservas para imprimir para esta aula");
										builder.create().show();
									}
									else {
										// Fetches and prints today's reservation list. That call
										// disables the button until the details reply or the print
										// task frees it.
										getDetailsOfGroupClass(item, botaomarcacao);
									}

									break;

								case -2:

									builder.setTitle("Inscrições Fechadas");
									builder.setMessage("Lamentamos mas as inscrições para esta aula já se encontram fechadas.");
									builder.create().show();

									break;

								// Not open yet. When pre-reservations and reservations open at the
								// same offset, one opening time is quoted. Otherwise both are
								// quoted, unless this gym is in the list that hides
								// pre-reservations.
								case -1:
									preResStart.before(resStart);
									if(Integer.parseInt(prefs.getString("preResStart","0")) == Integer.parseInt(prefs.getString("resStart","0"))) {
										int reservetime = Integer.parseInt(prefs.getString("preResStart","0"));

										// Offsets are stored as negative minutes before the class,
										// and the message shows them as positive, so -60 reads as
										// 60.
										if(reservetime < 0) {
											reservetime = reservetime*-1;
										}
										builder.setTitle("Inscrições Fechadas");
										// The time left is worded from diffTime. 7,200,000 ms is
										// 120 minutes and 2 hours, giving 2 horas e 0 minutos.
										// 5,400,000 ms gives 1 hora e 30 minutos. Exactly 60
										// minutes gives 60 minutos, 300,000 ms gives 5 minutos,
										// and 60,000 ms gives the singular 1 minuto.
										if(TimeUnit.MILLISECONDS.toMinutes(diffTime) > 60) {
											if(TimeUnit.MILLISECONDS.toHours(diffTime) > 1) {
												builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem " + reservetime + " minutos antes." +
														"\nAinda faltam " + TimeUnit.MILLISECONDS.toHours(diffTime) + " horas e " + TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
											}
											else {
												builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem " + reservetime + " minutos antes." +
														"\nAinda faltam " + TimeUnit.MILLISECONDS.toHours(diffTime) + " hora e " + TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
											}
										}
										else if(TimeUnit.MILLISECONDS.toMinutes(diffTime) > 1) {
											builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem " + reservetime + " minutos antes." +
													"\nAinda faltam " + TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minutos.");
										}
										else {
											builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem " + reservetime + " minutos antes." +
													"\nAinda falta " + TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minuto.");
										}
										builder.create().show();
									}
									else {
										int reservetimePre = Integer.parseInt(prefs.getString("preResStart","0"));
										int reservetimeRes = Integer.parseInt(prefs.getString("resStart","0"));

										if(reservetimePre < 0) {
											reservetimePre = reservetimePre*-1;
										}

										if(reservetimeRes < 0) {
											reservetimeRes = reservetimeRes*-1;
										}
										builder.setTitle("Inscrições Fechadas");
										// Same wording rules as above. finalVerificaGinasio drops
										// the pre-reservation part of the text for gyms in that
										// list.
										if(TimeUnit.MILLISECONDS.toMinutes(diffTime) > 60) {
											if(TimeUnit.MILLISECONDS.toHours(diffTime) > 1) {
												if(!finalVerificaGinasio)
													builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes e as pré-reservas só abrem "+
															reservetimePre + " minutos antes.\nAinda faltam " + TimeUnit.MILLISECONDS.toHours(diffTime) + " horas e " + TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
												else
													builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes." +
															"\nAinda faltam " + TimeUnit.MILLISECONDS.toHours(diffTime) + " horas e " + TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
											}
											else {
												if(!finalVerificaGinasio)
													builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes e as pré-reservas só abrem "+
															reservetimePre + " minutos antes.\nAinda faltam " + TimeUnit.MILLISECONDS.toHours(diffTime) + " hora e " + TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
												else
													builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes." +
															"\nAinda faltam " + TimeUnit.MILLISECONDS.toHours(diffTime) + " hora e " + TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
											}
										}
										else if(TimeUnit.MILLISECONDS.toMinutes(diffTime) > 1) {
											if(!finalVerificaGinasio)
												builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes e as pré-reservas só abrem "+
														reservetimePre + " minutos antes.\nAinda faltam " + TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minutos.");
											else
												builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes." +
														"\nAinda faltam " + TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minutos.");
										}
										else {
											if(!finalVerificaGinasio)
												builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes e as pré-reservas só abrem "+
														reservetimePre + " minutos antes.\nAinda falta " + TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minuto.");
											else
												builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes." +
														"\nAinda falta " + TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minuto.");
										}
										builder.create().show();
									}
									break;
								case 1: 

									// A full class is refused locally, with no request sent.
									// Otherwise the member number saved in preferences is booked,
									// and the button stays disabled until the reply frees it or
									// the activity ends.
									if(item.numVagasOcupadas == item.numVagasTotal) {
					 					botaomarcacao.setBackgroundColor(Color.rgb(231, 120, 135));
	 				    				relativeLayout.setBackgroundColor(Color.argb(50, 0, 0, 0));
	 				    				builder.setTitle("Lotação Esgotada");
	 				    				builder.setMessage("Lamentamos mas esta aula já não possui vagas disponíveis.");
	 				    				builder.create().show();
									}
									 else {
										 ReserveRequest(item,prefs.getString("numSocio",""),botaomarcacao,0); //Normal
										 botaomarcacao.setEnabled(false);
									 }
											
							}
						}
					};

			// Guest button handler. It applies the same time checks but has no print mode, and
			// books with kind 1, which sends the fixed guest number instead of a member's.
			View.OnClickListener listenerButtonGuest =
					new View.OnClickListener() {
						@Override
						public void onClick(final View arg0) {
							((OnVirtualGymClassActivity) context).resetDisconnectTimer();
							// Run again at tap time so that diffTime and the window fields are
							// current for the -1 message.
							int mycheckData =  checkDate(item.horas);
							SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							switch(mycheckData) {
								case -2:

									builder.setTitle("Inscrições Fechadas");
									builder.setMessage("Lamentamos mas as inscrições para esta aula já se encontram fechadas.");
									builder.create().show();

									break;

								case -1:
									preResStart.before(resStart);
										if(Integer.parseInt(prefs.getString("preResStart","0")) == Integer.parseInt(prefs.getString("resStart","0"))) {
											int reservetime = Integer.parseInt(prefs.getString("preResStart","0"));

											if(reservetime < 0) {
												reservetime = reservetime*-1;
											}
											builder.setTitle("Inscrições Fechadas");
											if(TimeUnit.MILLISECONDS.toMinutes(diffTime) > 60) {
												if(TimeUnit.MILLISECONDS.toHours(diffTime) > 1) {
													builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem " + reservetime + " minutos antes." +
															"\nAinda faltam " + TimeUnit.MILLISECONDS.toHours(diffTime) + " horas e " + TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
												}
												else {
													builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem " + reservetime + " minutos antes." +
															"\nAinda faltam " + TimeUnit.MILLISECONDS.toHours(diffTime) + " hora e " + TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
												}
											}
											else if(TimeUnit.MILLISECONDS.toMinutes(diffTime) > 1) {
												builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem " + reservetime + " minutos antes." +
														"\nAinda faltam " + TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minutos.");
											}
											else {
												builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem " + reservetime + " minutos antes." +
														"\nAinda falta " + TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minuto.");
											}
											builder.create().show();
										}
										else {
											int reservetimePre = Integer.parseInt(prefs.getString("preResStart","0"));
											int reservetimeRes = Integer.parseInt(prefs.getString("resStart","0"));

											if(reservetimePre < 0) {
												reservetimePre = reservetimePre*-1;
											}

											if(reservetimeRes < 0) {
												reservetimeRes = reservetimeRes*-1;
											}
											builder.setTitle("Inscrições Fechadas");
											if(TimeUnit.MILLISECONDS.toMinutes(diffTime) > 60) {
												if(TimeUnit.MILLISECONDS.toHours(diffTime) > 1) {
													if(!finalVerificaGinasio)
														builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes e as pré-reservas só abrem "+
															reservetimePre + " minutos antes.\nAinda faltam " + TimeUnit.MILLISECONDS.toHours(diffTime) + " horas e " + TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
													else
														builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes." +
															"\nAinda faltam " + TimeUnit.MILLISECONDS.toHours(diffTime) + " horas e " + TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
												}
												else {
													if(!finalVerificaGinasio)
														builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes e as pré-reservas só abrem "+
															reservetimePre + " minutos antes.\nAinda faltam " + TimeUnit.MILLISECONDS.toHours(diffTime) + " hora e " + TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
													else
														builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes." +
															"\nAinda faltam " + TimeUnit.MILLISECONDS.toHours(diffTime) + " hora e " + TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
												}
											}
											else if(TimeUnit.MILLISECONDS.toMinutes(diffTime) > 1) {
												if(!finalVerificaGinasio)
													builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes e as pré-reservas só abrem "+
														reservetimePre + " minutos antes.\nAinda faltam " + TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minutos.");
												else
													builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes." +
														"\nAinda faltam " + TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minutos.");
											}
											else {
												if(!finalVerificaGinasio)
													builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes e as pré-reservas só abrem "+
														reservetimePre + " minutos antes.\nAinda falta " + TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minuto.");
												else
													builder.setMessage("Lamentamos mas as reservas para esta aula só abrem " + reservetimeRes + " minutos antes." +
														"\nAinda falta " + TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minuto.");
											}
											builder.create().show();
										}
									break;
								case 1:
									// A full class tints the main button, not the guest one, and
									// shows the sold-out dialog.
									if(item.numVagasOcupadas == item.numVagasTotal) {
										botaomarcacao.setBackgroundColor(Color.rgb(231, 120, 135));
										relativeLayout.setBackgroundColor(Color.argb(50, 0, 0, 0));
										builder.setTitle("Lotação Esgotada");
										builder.setMessage("Lamentamos mas esta aula já não possui vagas disponíveis.");
										builder.create().show();
									}
									else {
										// Books as a guest and disables the guest button until the
										// reply handling frees it or the activity ends.
										ReserveRequest(item,prefs.getString("numSocio",""),botaoMarcacaoConvidado,1);
										botaoMarcacaoConvidado.setEnabled(false);
									}

							}

						}
					};

	        
	        /*********** Set Click Listener on ListView Item objects of CustomAdapter **********/
	        llmarcacao.setOnClickListener(listenerButton);
			botaomarcacao.setOnClickListener(listenerButton);
			botaoMarcacaoConvidado.setOnClickListener(listenerButtonGuest);
			
	        return vi;
	    }
	  

	/**
	 * Posts one booking for today's occurrence of the class. The reply's status code picks between
	 * a printed ticket, a message that lets the user try again, and a message whose OK closes the
	 * activity. Every path dismisses the progress dialog.
	 */
	private void ReserveRequest(ClassItem item,final String numSocio,final Button botaomarcacao,int convidado) {
		 // The progress dialog is dismissed as soon as any successful response arrives, or by
		 // onFailure.
		 progressDialog = ProgressDialog.show(context, "", "A ligar-se com o servidor.\n\nPor favor aguarde...");

		 SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
		
		 SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		 // The booking date is the device's current day in yyyy-MM-dd form.
		 String dateOfActivity = DATE_FORMAT.format(new Date());		
					
		 final ClassItem aux = item;

		 JSONObject params = new JSONObject();

		 StringEntity entity =  null;

		 String metodo = null;

		 try {
			 if(convidado == 1) {
				  metodo = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesGuestMember";
				  // 1000000 is the guest number. Both print tasks test for the same value to print
				  // a guest line instead of a name.
				  params.put("numSocio", "1000000");
			 }
			 else if(convidado == 0) {
				 metodo = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";
				 params.put("numSocio", numSocio);
			 }
			 // backPressed is set to Sim while the request is pending. Each outcome that lets the
			 // user try again removes it.
			 prefs.edit().putString("backPressed","Sim").commit();
			
			 params.put("gymName",prefs.getString("gymName",""));
			 params.put("data_atividade", String.valueOf(dateOfActivity));
			 params.put("idFuncionariosAtividadesGrupo", String.valueOf(item.idAula));
			 entity = new StringEntity(params.toString(),"UTF-8");
	      } catch (Exception e) {
			 e.printStackTrace();
		 }

		// The token saved in preferences is set on the shared client before each request, with the
		// literal accessToken string as its fallback.
		RestClient.currentToken = context.getSharedPreferences("com.onvirtualgym.tablet",
				Context.MODE_PRIVATE).getString("accessToken", "accessToken");

		// The callbacks run after the response arrives, so every state change below happens after
		// this method has returned.
		RestClient.postJson(context,"https://www.gym-booking.example/Service/",metodo,entity, new AsyncHttpResponseHandler() {
				             
	            @Override
	            public void    onSuccess(int statusCode, Header[] headers, byte[] response)	{
	            	
                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");

                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                progressDialog.dismiss();

                try {
					boolean use_printer = false;
					JSONObject json_Data = new JSONObject(stringResponse);
                    //Erro Nenhum  Resultado Concluido
					if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses")) == 0) {
						// Code 0: the request failed. As with every closeDialog message, tapping
						// OK ends the activity.
						closeDialog("Não foi possível fazer o pedido. Por favor, tente novamente.");
					}

                    //Reserva feita com sucesso
                    else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses")) == 1) {

                    	// Code 1, new booking. The name and member number come from the first
                    	// entry of the reply array. The reservation number is optional and stays
                    	// empty when the reply lacks it.
                    	JSONArray json_UserData = new JSONObject(stringResponse).getJSONArray("addReservationOfClientToActivityGroupClasses");
                    	String nomeAux = json_UserData.getJSONObject(0).getString("nome");
                    	String numSocio = json_UserData.getJSONObject(0).getString("numSocio");
						String numeroReserva = "";

						try {
							 numeroReserva = json_Data.getString("numberOfReservation");
						}catch (Exception e) {
						}

					   SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

						// With a printer, the ticket task takes over the rest of the flow, and
						// kind 0 prints without the REPETIDA mark. Without a printer, a success
						// dialog is shown, and the button stays disabled until its OK closes the
						// activity.
						if(prefs.getBoolean("use_printer", false)) {
							new PrinterJobTicket(aux,nomeAux,numSocio,false,botaomarcacao,0,numeroReserva).execute();
						}
						else {
							closeDialog("Reserva efectuada com sucesso.");
							prefs.edit().putString("btReservar","Sim").commit();
						}
                    }

                    // cliente já tem reserva feita associada a esta aula
                    else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses")) == 2) {

                    	// Code 2, already booked. The ticket is printed again with kind 1, which
                    	// adds REPETIDA.
                    	JSONArray json_UserData = new JSONObject(stringResponse).getJSONArray("addReservationOfClientToActivityGroupClasses");
                    	String nomeAux = json_UserData.getJSONObject(0).getString("nome");
                    	String numSocio = json_UserData.getJSONObject(0).getString("numSocio");
						String numeroReserva = "";

						try {
							 numeroReserva = json_Data.getString("numberOfReservation");
						}catch (Exception e) {
						}

					   SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

						if(prefs.getBoolean("use_printer", false)) {
							new PrinterJobTicket(aux,nomeAux,numSocio,false,botaomarcacao,1,numeroReserva).execute();
						}
						else {
							// Without a printer the user is told and may try again, so backPressed
							// is cleared and the button freed.
							closeDialog("Já fez uma reserva com este número de sócio.");
							prefs.edit().putString("btReservar","Sim").commit();
							prefs.edit().remove("backPressed").commit();

							botaomarcacao.setEnabled(true);
						}

                    }
                    // Numero socio inserido não existe
                    else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses")) == 3) {
						// Codes 3 to 6 and 8 to 11 all show their own message, set btReservar,
						// clear backPressed and free the button. Only the message text differs.
						closeDialog("Número de sócio inserido não existente.");
						prefs.edit().putString("btReservar","Sim").commit();
						prefs.edit().remove("backPressed").commit();

						botaomarcacao.setEnabled(true);
                    }
                    
                   //cliente fora do prazo para efetuar a reserva ----- 4 -----
                    else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses")) == 4) {
						closeDialog("Encontra-se fora do limite temporal para levantar a sua reserva.");
						prefs.edit().putString("btReservar","Sim").commit();
						prefs.edit().remove("backPressed").commit();

						botaomarcacao.setEnabled(true);
                    }
                    
                   // A aula já não possui vagas para efetuar reservas. Só pré-reservas ainda podem levantar reservas --- 5 ----
                    else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses")) == 5) {
						closeDialog("Neste momento todas as reservas disponíveis foram levantadas, mas ainda podem ser libertadas pré-reservas, tem de aguardar.");
						prefs.edit().putString("btReservar","Sim").commit();
						prefs.edit().remove("backPressed").commit();

						botaomarcacao.setEnabled(true);
                    }
                    
                   //  A aula já não possui mais vagas ---- 6 ------
                    else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses")) == 6) {
						closeDialog("A aula está completa, não podem ser levantadas mais reservas.");
						prefs.edit().putString("btReservar","Sim").commit();
						prefs.edit().remove("backPressed").commit();

						botaomarcacao.setEnabled(true);
                    }
                    
                    // cliente já tem uma pré-reserva feita associada a esta aula ----- 7 ----
                    else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses")) == 7) {

                    	// Code 7, pre-reservation already held. It is handled like code 2 and
                    	// printed again with the REPETIDA mark when a printer is in use.
                    	JSONArray json_UserData = new JSONObject(stringResponse).getJSONArray("addReservationOfClientToActivityGroupClasses");
                    	String nomeAux = json_UserData.getJSONObject(0).getString("nome");
                    	String numSocio = json_UserData.getJSONObject(0).getString("numSocio");
						SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
						
						use_printer = prefs.getBoolean("use_printer", false);
						String numeroReserva = "";

						try {
							numeroReserva = json_Data.getString("numberOfReservation");
						}catch (Exception e) {
						}

						if(use_printer) {
							new PrinterJobTicket(aux,nomeAux,numSocio,false,botaomarcacao,1,numeroReserva).execute();
						}
						else {
							closeDialog("Já fez uma pré-reserva com este número de sócio.");
							prefs.edit().putString("btReservar","Sim").commit();
							prefs.edit().remove("backPressed").commit();

							botaomarcacao.setEnabled(true);
						}
                    }

                    //cliente fora do prazo para levantar a pré-reserva ----- 8 -----
                    else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses")) == 8) {
						closeDialog("Encontra-se fora do limite temporal para levantar a sua pré-reseva.");
						prefs.edit().putString("btReservar","Sim").commit();
						prefs.edit().remove("backPressed").commit();

						botaomarcacao.setEnabled(true);
                    }

					//pré-reserva já levantada por ter terminado o tempo ----- 9 -----
					 else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses")) == 9) {
						// Example: a stored preResEnd of -15 is shown as 15 in the message.
						int preResEnd =  Integer.parseInt(prefs.getString("preResEnd","0"));
                    	if(preResEnd < 0) {
                    		preResEnd = preResEnd*-1;
					    }
						closeDialog("Como não veio levantar a sua pré-reserva até "+ preResEnd + " do início da aula, lamentamos informá-lo mas já levantaram a sua pré-reserva.");
						prefs.edit().putString("btReservar","Sim").commit();
						prefs.edit().remove("backPressed").commit();

						botaomarcacao.setEnabled(true);
					}

					//Ainda está a fazer uma aula. Tente mais tarde ----- 10 -----
					 else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses")) == 10) {
						closeDialog("Ainda se encontra a realizar uma aula. Volte a tentar quando a sua aula terminar.");
						prefs.edit().putString("btReservar","Sim").commit();
						prefs.edit().remove("backPressed").commit();

						botaomarcacao.setEnabled(true);
					}

					//aluno bloqueado ----- 11 ------
					else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses")) == 11) {
						closeDialog("Você encontra-se bloqueado para efetuar reservas de Aulas de Grupo.\nPor favor dirija-se à receção do seu clube para mais informações.");
						prefs.edit().putString("btReservar","Sim").commit();
						prefs.edit().remove("backPressed").commit();

						botaomarcacao.setEnabled(true);
					}

                    else {
						// Unknown codes show the server's own message when the reply carries one,
						// and a generic one otherwise.
						if(json_Data.has("messageAddReservationOfClientToActivityGroupClasses")) {
							closeDialog(json_Data.getString("messageAddReservationOfClientToActivityGroupClasses"));
						}
						else {
							closeDialog("Não Foi possivel efetuar a operação");
						}
						prefs.edit().putString("btReservar","Sim").commit();
						prefs.edit().remove("backPressed").commit();

						botaomarcacao.setEnabled(true);
                    }
	            		                    
				} catch(Exception e) {

					// Any parse or JSON failure above ends here, with the dialog dismissed, the
					// button freed and a message asking the user to try again.
					e.printStackTrace();
					progressDialog.dismiss();
					prefs.edit().putString("btReservar","Sim").commit();
					prefs.edit().remove("backPressed").commit();

					botaomarcacao.setEnabled(true);
					closeDialog("Não foi possível fazer o pedido. Por favor, tente novamente");
				}
           }
             
            // Network or HTTP failure: a toast tells the user instead of a dialog, so the activity
            // stays open for another try.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				prefs.edit().putString("btReservar","Sim").commit();
				prefs.edit().remove("backPressed").commit();

				botaomarcacao.setEnabled(true);
				progressDialog.dismiss();
				Toast.makeText(context, "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
           }
        });
	            
	}
	
	/**
	 * Leaves print mode by removing imprimirAulas, then closes the host activity. Any exception is
	 * ignored.
	 */
	private void finish(){
		try {
			SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			prefs.edit().remove("imprimirAulas").commit();
			((OnVirtualGymClassActivity)context).finish();
		}catch(Exception e) {}
	}

	 /**
	  * Shows an information dialog on the UI thread, because callers include HTTP callbacks and
	  * the print tasks' completion. It first closes the host activity's own dialog, and its OK
	  * button calls finish, so acknowledging any message closes the activity.
	  */
	 private void closeDialog(final String msg) {
			try {
				 ((OnVirtualGymClassActivity)context).runOnUiThread(new Runnable() {
					    public void run() {
					    	 
					    	((OnVirtualGymClassActivity)context).closeDialog();
						  
					    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					    builder.setTitle("Informação");
					   	builder.setMessage(msg);
					   	builder.setPositiveButton("Ok",
					   	new DialogInterface.OnClickListener() {
					   	public void onClick(DialogInterface dialog, int id) {
					   		finish();
							}
						});
					   	builder.setIcon(android.R.drawable.ic_dialog_alert);  
					    AlertDialog alertDialog = builder.create();
					   	alertDialog.show();
					    
					    }	
		        });
			}catch(Exception e) {}
	 }
	 
	 /**
	  * Prints one booking ticket off the main thread. The layout follows the stored printer width
	  * and two gym lists: one leaves out the teacher line, the other prints the member number
	  * instead of the name. onPostExecute retries a failed print within the shared condicaoParagem
	  * limit and closes the activity once a ticket prints.
	  */
	 private class PrinterJobTicket extends AsyncTask<Void, Void, Void> {
		   		   
		       ClassItem item;
		       String nome;
		       String numSocio;
		       boolean preReserve;
		       /**
		        * Holds the result of openSocket, and any exception sets it to false. onPostExecute
		        * treats false as a failed print and true as success.
		        */
		       boolean error;
		       Button botaomarcacao;
		       /**
		        * 1 adds the REPETIDA mark for a booking the member already had, and 0 marks a new
		        * one.
		        */
		       int reserva;
			   String numeroReserva;

	    public PrinterJobTicket(ClassItem i, String nome, String numSocio, boolean prereserve,Button botaomarcacao,int reserva,String numeroReserva) {  
	     this.item = i;  
	     this.nome = nome; 
	     this.numSocio = numSocio;
	     this.preReserve = prereserve;
	     this.error = true;
	     this.botaomarcacao = botaomarcacao;
	     this.reserva = reserva;
		 this.numeroReserva = numeroReserva;
	    }  
	      
	    /**
	     * The printer client is a shared singleton, so this task opens its socket, writes the
	     * ticket and closes the socket within one run.
	     */
	    @Override
	    protected Void doInBackground(Void... params) {
	    	        
	       try { 
	    	 
	       SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
	       ClientPrinter printer = ClientPrinter.getSingletonInstance();
	       
	       SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");			 
	       String date = DATE_FORMAT.format(new Date());
	       		       
	       StrategyPrinterContext context = printer.getContext();	
	       // The result is stored without stopping the job. The task counts as failed when
	       // openSocket returns false or when anything below throws.
	       error = context.openSocket();

		   boolean verificaGinasio = false;
		   // When this gym is in the printer list, the teacher line is left out of the ticket.
		   for(int k = 0; k<com.peltelin.UMSports.library.Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER.length; k++) {
				if(com.peltelin.UMSports.library.Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER[k].equals("UMSports")) {
					verificaGinasio = true;
					break;
				}
		   }

		   boolean verificaGinasio2 = false;
		   // When this gym is in this second list, the member number is printed instead of the
		   // name.
		   for(int j = 0; j<com.peltelin.UMSports.library.Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; j++) {
				if(com.peltelin.UMSports.library.Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[j].equals("UMSports")) {
					verificaGinasio2 = true;
					break;
				}
		   }

				
     	    // 76mm printers get each line indented by four spaces. Every other width, including
     	    // the 80mm default, prints without indent.
     	    if(prefs.getString("tipoImpresora", "80mm").equals("76mm")) {

					context.printString("    " + item.nomeAula + "\n", "center", "large");
					if(!verificaGinasio)
						context.printString("    (Prof. " + item.professor + ")", "center", "small");

					context.printString("\n\n    " + date + " - " + item.horas + "\n\n", "center", "largenotbold");
					// Member line. The guest number prints SOCIO CONVIDADO in bold. Otherwise the
					// number or the name appears according to the gym lists, and gyms outside the
					// first list get the number after the name.
					if (reserva == 1) {
						if(verificaGinasio) {
							if(numSocio.equals("1000000")) {
								context.printString("    " + "Socio Convidado".toUpperCase() + " - ","left","bold");
								context.printString("REPETIDA\n","left","bold");
							}
							else {
								if(verificaGinasio2) {
									context.printString("    N.: " + numSocio + " - ", "left", "");
								}
								else {
									context.printString("    " + nome.toUpperCase() + " - ", "left", "");
								}
								context.printString("REPETIDA\n","left","bold");
							}

						}
						else {
							if(numSocio.equals("1000000")) {
								context.printString("    " + "Socio Convidado".toUpperCase() + " - ","left","bold");
								context.printString("REPETIDA\n","left","bold");
							}
							else {
								if(verificaGinasio2) {
									context.printString("N.: " + numSocio + " - ", "left", "");
								}
								else {
									context.printString("    " + nome.toUpperCase() + " - N.: " + numSocio + " - ", "left", "");
								}
								context.printString("REPETIDA\n","left","bold");
							}
						}
					}
					else if (reserva == 0) {
						if(verificaGinasio) {
							if(numSocio.equals("1000000")) {
								context.printString("    " + "Socio Convidado".toUpperCase() + "\n", "left", "bold");
							}
							else {
								if(verificaGinasio2) {
									context.printString("    N.: " + numSocio + " - ", "left", "");
								}
								else {
									context.printString("    " + nome.toUpperCase() + "\n", "left", "");
								}
							}
						}
						else {
							if(numSocio.equals("1000000")) {
								context.printString("    " + "Socio Convidado".toUpperCase() + "\n", "left", "bold");
							}
							else {
								if(verificaGinasio2) {
									context.printString("N.: " + numSocio + "\n", "left", "");
								}
								else {
									context.printString("    " + nome.toUpperCase() + " - N.: " + numSocio + "\n", "left", "");
								}
							}
						}

					}

					// Room and reservation number; the number is empty when the reply had none.
					context.printString("    " + item.local + " - N.Reserva - " + numeroReserva + "\n", "left", "");

					if (prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
						context.printString("\n\n\n\n\n\n\n\n\n\n", "left", "");
					} else {
						context.printString("\n", "left", "");
					}

     		}
     		else {

					context.printString(item.nomeAula+"\n", "center", "large");
					if(!verificaGinasio)
						context.printString("(Prof. " + item.professor + ")", "center","small");
					context.printString("\n\n"+date+" - "+item.horas+"\n\n", "center","largenotbold");
					if (reserva == 1) {

						if(verificaGinasio) {
							if(numSocio.equals("1000000")) {
								context.printString("Socio Convidado".toUpperCase() + " - ","left","bold");
								context.printString("REPETIDA\n","left","bold");
							}
							else {
								if(verificaGinasio2) {
									context.printString("N.: " + numSocio + " - ", "left", "");
								}
								else {
									context.printString(nome.toUpperCase() + " - ", "left\n", "");
								}
								context.printString("REPETIDA\n","left","bold");
							}

						}
						else {
							if(numSocio.equals("1000000")) {
								context.printString("Socio Convidado".toUpperCase() + " - ","left","bold");
								context.printString("REPETIDA\n","left","bold");
							}
							else {

								if(verificaGinasio2) {
									context.printString("N.: " + numSocio + " - ", "left", "");
								}
								else {
									context.printString(nome.toUpperCase() + " - N.: " + numSocio + " - ", "left", "");
								}
								context.printString("REPETIDA\n","left","bold");
							}
						}


					} else if (reserva == 0) {

						if (verificaGinasio) {
							if (numSocio.equals("1000000")) {
								context.printString("Socio Convidado".toUpperCase() + "\n", "left", "bold");
							} else {
								if (verificaGinasio2) {
									context.printString("N.: " + numSocio + " - ", "left", "");
								} else {
									context.printString(nome.toUpperCase() + "\n", "left", "");
								}
							}
						} else {
							if (numSocio.equals("1000000")) {
								context.printString("Socio Convidado".toUpperCase() + "\n", "left", "bold");
							} else {

								if (verificaGinasio2) {
									context.printString("N.: " + numSocio + " - ", "left", "");
								} else {
									context.printString(nome.toUpperCase() + " - N.: " + numSocio + "\n", "left", "");
								}
							}
						}
					}

					context.printString(item.local + " - N.Reserva - " + numeroReserva + "\n", "left", "");

					// 58mm printers get ten blank lines of feed before the cut, and other widths
					// get one.
					if (prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
						context.printString("\n\n\n\n\n\n\n\n\n\n", "left", "");
					} else {
						context.printString("\n", "left", "");
					}

     		}
     		// Cutting and closing end the job. An exception anywhere above closes the socket and
     		// marks the print as failed.
     		context.cut();	
     		context.closeSocket();
     			
		 }
	    catch (Exception e) {
	    	error = false;
	    	ClientPrinter.getSingletonInstance().getContext().closeSocket();
	    }	         	
	          		
	     return null;  
	            
	    }  
	    
	    /**
	     * Runs on the UI thread after the print attempt and decides between a retry, an error
	     * message and closing the activity.
	     */
	    protected void onPostExecute(Void result) {  
	     super.onPostExecute(result); 
	     
		 SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
	         if(!error) {

				 boolean use_printer = prefs.getBoolean("use_printer", false);
				 // A failed print is retried while condicaoParagem is at most 1, a count shared
				 // with the list print. The retry is built with kind 1, so a retried ticket
				 // carries the REPETIDA mark.
				 if (use_printer && condicaoParagem <= 1) {
					 ((OnVirtualGymClassActivity) context).resetDisconnectTimer();

					 condicaoParagem++;
					 // In Bluetooth mode, a retry switches the adapter off, waits 2 s, switches it
					 // back on, then waits 5 s more before printing again. That is roughly 7 s
					 // before the second attempt starts. With the adapter off or missing, it prints
					 // again at once.
					 if (prefs.getString("ModoConexao", "Bluetooth").equals("Bluetooth")) {
						 final BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
						 if (bluetoothadapter != null && bluetoothadapter.isEnabled()) {
							 bluetoothadapter.disable();
							 // wait 2 seconds and then toggle the BT back on...
							 new CountDownTimer(2000, 1000) {
								 public void onTick(long millisUntilFinished) {
								 }

								 public void onFinish() {
									 bluetoothadapter.enable();
									 new CountDownTimer(5000, 1000) { // give BT time to start before connecting
										 public void onTick(long millisUntilFinished) {
										 }

										 public void onFinish() {
											 new PrinterJobTicket(item, nome, numSocio, false, botaomarcacao, 1,numeroReserva).execute();
										 }
									 }.start();
								 }
							 }.start();
						 } else {
							 new PrinterJobTicket(item, nome, numSocio, false, botaomarcacao, 1, numeroReserva).execute();
						 }
					 } else {
						 new PrinterJobTicket(item, nome, numSocio, false, botaomarcacao, 1, numeroReserva).execute();
					 }
				 }
				 else {

					 // Out of retries, or the printer preference is off: the booking stands, the
					 // user is told, and the button is freed.
					 progressDialog.dismiss();
					 closeDialog("Reserva efectuada, mas ocorreu um erro na impressão do ticket.");
					 prefs.edit().remove("backPressed").commit();
					 prefs.edit().putString("btReservar", "Sim").commit();
					 botaomarcacao.setEnabled(true);
				 }
			 }
			 else {
				 // Printed: the activity closes directly, with no dialog, and the button stays
				 // disabled.
				 progressDialog.dismiss();
				 prefs.edit().putString("btReservar", "Sim").commit();
				 prefs.edit().remove("backPressed").commit();
				 botaomarcacao.setEnabled(false);
				 finish();
			 }

	    }
   }
	 

		 /**
		  * Fetches today's bookings for the class and prints them as one list. The button is
		  * disabled here and enabled again by PrinterJobTicketClients.onPostExecute, or when the
		  * details can not be had.
		  */
		 private void getDetailsOfGroupClass(ClassItem item, final Button botaoMarcacao){
			progressDialog = ProgressDialog.show(context,"","A carregar detalhes...");
		
			 // A fresh list, so entries from an earlier fetch are not printed again.
			 arraySenhas = new ArrayList<SenhaItem>();

	       Calendar c = Calendar.getInstance();
	                                

	       Date currentDate = c.getTime();
	       SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	       String formattedDate = df.format(currentDate);

		   botaoMarcacao.setEnabled(false);

		   RequestParams params = new RequestParams();
				    
		   // The query uses the class id and today's date in yyyy-MM-dd form.
		   params.put("fk_idFuncionariosAtividadesGrupo", item.idAula);
		   params.put("dia",formattedDate);
					  

		   RestClient.currentToken = context.getSharedPreferences("com.onvirtualgym.tablet",
				   Context.MODE_PRIVATE).getString("accessToken", "accessToken");

		   RestClient.get("apiGroupClasses.php?method=getDetailsGroupClassFromEmployee", params, new AsyncHttpResponseHandler() {
		       @Override
		       public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			        String stringResponse = "";
			         
					try {
					        stringResponse = new String(response, "UTF-8");
					        
					} catch (UnsupportedEncodingException e1) {
				            e1.printStackTrace();
				    }
			         
				    try {
						JSONObject json_Data = new JSONObject(stringResponse);
						// Status 0 means no details. The dialog closes and the button is freed,
						// with no message shown.
						if(Integer.parseInt(json_Data.getString("successGetDetailsGroupClassFromEmployee")) == 0) {
							progressDialog.dismiss();
							botaoMarcacao.setEnabled(true);
						}
						else {
				           JSONArray json_arrayData = new JSONObject(stringResponse).getJSONArray("getDetailsGroupClassFromEmployee");

					       for(int i = 0; i<json_arrayData.length(); i++) {
						   JSONObject json_data = json_arrayData.getJSONObject(i);
						   // Only entries whose typereturn is reservas are printed; entries of
						   // other types are skipped.
						   if(json_data.getString("typereturn").equals("reservas")) {
							   SenhaItem newTicket = new SenhaItem(json_data.getString("numSocio"),json_data.getString("data_registo"),json_data.getString("nome"));
							   arraySenhas.add(newTicket);
						   }
					   }

					   // The progress dialog stays open here, and the list print task dismisses it
					   // when it stops retrying or succeeds.
					   new PrinterJobTicketClients(arraySenhas,item.nomeAula,botaoMarcacao,item.professor,item.horas,item.local).execute();

				   }


				   }catch (Exception e) {
					   // A malformed details reply dismisses the progress dialog and frees the button.
					   progressDialog.dismiss();
					   botaoMarcacao.setEnabled(true);
					   e.printStackTrace();
				   }

		       }
		              
		       @Override
		       public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
		    	  // On network failure the dialog closes and the button is freed, with no message
		    	  // shown.
		    	  progressDialog.dismiss();
		    	  botaoMarcacao.setEnabled(true);
		       }
		});
	}

	/**
	 * Prints the class header and one block per reservation off the main thread. It follows the
	 * same width, gym-list and retry rules as the single ticket task, and shares its retry
	 * counter.
	 */
	private class PrinterJobTicketClients extends AsyncTask<Void, Void, Void> {

	    ArrayList<SenhaItem> clientesImprimir;
	    String nomeAula;   
		String profAula;
		String horaAula;
	    /**
	     * Same meaning as in PrinterJobTicket: false marks a failed print, true a finished one.
	     */
	    boolean error;
		String localAula;
		Button botaoMarcacao;
		 
	    public PrinterJobTicketClients(ArrayList<SenhaItem> clientes,String nomeaula,Button botaoMarcacao,String professorAula,String horasAula,String localAula) { 
	     this.clientesImprimir = clientes;  
	     this.nomeAula = nomeaula; 
		 this.profAula = professorAula;
 		 this.horaAula = horasAula;
 		 this.error = true;
 		 this.localAula =  localAula;
 		 this.botaoMarcacao = botaoMarcacao;
	    }  
	      
	    @Override
	    protected Void doInBackground(Void... params) {
	    			    	  
		       try { 

				   SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		       
		       SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");			 
		       String date = DATE_FORMAT.format(new Date());
		       
		       ClientPrinter printer = ClientPrinter.getSingletonInstance();
		       StrategyPrinterContext context = printer.getContext();
		              	    
		       error = context.openSocket();

			   boolean verificaGinasio = false;
				   for(int k = 0; k<com.peltelin.UMSports.library.Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER.length; k++) {
					   if (com.peltelin.UMSports.library.Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER[k].equals("UMSports")) {
						   verificaGinasio = true;
						   break;
					   }
				   }

			   boolean verificaGinasio2 = false;
				   for(int j = 0; j<com.peltelin.UMSports.library.Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; j++) {
					   if (com.peltelin.UMSports.library.Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[j].equals("UMSports")) {
						   verificaGinasio2 = true;
						   break;
					   }
				   }
				   
	     	   if(prefs.getString("tipoImpresora", "80mm").equals("76mm")) {
							 
	     		    context.printString("    " + nomeAula + "\n", "center", "large");
					context.printString("    " + date +" - "+ horaAula + " | "  + localAula + "\n", "center", "bold" );
					if(!verificaGinasio) {
						context.printString("    (Prof. " + profAula + ")\n", "center", "small");
					}
			    	context.printString("\n    LISTA DE RESERVAS:\n\n", "left", "bold");
				
				// Each entry prints a name, or a guest line for number 1000000, followed by its
				// booking time. Gyms outside the second list also get the member number. An empty
				// list prints only the header and the feed.
				for(SenhaItem si : clientesImprimir) {


					if(verificaGinasio2) {
						if(si.getNumSocio().equals("1000000")) {
							context.printString("    Socio Convidado\n", "left", "");
							// convertDate keeps only the time part of the stored registration
							// stamp.
							context.printString("    Hora Reserva: " + convertDate(si.getHoraReserva()) + "\n", "left", "");
							context.printString("\n", "left", "");
						}
						else {
							context.printString("    " + si.getNomeSocio() + "\n", "left", "");
							context.printString("    Hora Reserva: " + convertDate(si.getHoraReserva()) + "\n", "left", "");
							context.printString("\n", "left", "");
						}
					}
					else {
						if(si.getNumSocio().equals("1000000")) {
							context.printString("    Socio Convidado\n", "left", "");
							context.printString("    Hora Reserva: " + convertDate(si.getHoraReserva()) + "\n", "left", "");
							context.printString("\n", "left", "");

						}
						else {
							context.printString("    " + si.getNomeSocio() + "\n", "left", "");
							context.printString("    N.: " + si.getNumSocio() + " - Hora Reserva: " + convertDate(si.getHoraReserva()) + "\n", "left", "");
							context.printString("\n", "left", "");
						}
					}

				}
				
				
				
				if(prefs.getString("tipoImpresora", "80mm").equals("58mm")) {	
			         context.printString("\n\n\n\n\n\n\n\n\n\n", "left", "");
			      }
				else {
			         context.printString("\n", "left", ""); 		        	
				}
				
	     	   }			
	     	   else {		   		         
			         context.printString(nomeAula + "\n", "center", "large");
					 context.printString(date +" - "+ horaAula + " | " + localAula + "\n", "center","bold");
					 if(!verificaGinasio)
						 context.printString("(Prof. " + profAula + ")\n", "center","small");
					 context.printString("\nLISTA DE RESERVAS:\n\n", "left", "bold");
			         
			         for(SenhaItem si : clientesImprimir) {

						 if(verificaGinasio2) {
							 if(si.getNumSocio().equals("1000000")) {
								 context.printString("Socio Convidado\n", "left", "");
								 context.printString("Hora Reserva: " + convertDate(si.getHoraReserva()) + "\n", "left", "");
								 context.printString("\n", "left", "");
							 }
							 else {
								 context.printString(si.getNomeSocio() + "\n", "left", "");
								 context.printString("Hora Reserva: " + convertDate(si.getHoraReserva()) + "\n", "left", "");
								 context.printString("\n", "left", "");
							 }
						 }
						 else {
							 if(si.getNumSocio().equals("1000000")) {
								 context.printString("Socio Convidado\n", "left", "");
								 context.printString("Hora Reserva: " + convertDate(si.getHoraReserva()) + "\n", "left", "");
								 context.printString("\n", "left", "");

							 }
							 else {
								 context.printString(si.getNomeSocio() + "\n", "left", "");
								 context.printString("N.: " + si.getNumSocio() + " - Hora Reserva: " + convertDate(si.getHoraReserva()) + "\n", "left", "");
								 context.printString("\n", "left", "");
							 }
						 }
			         }	

					 // 58mm printers get ten blank lines of feed before the cut, and other widths
					 // get one.
					 if(prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
				         context.printString("\n\n\n\n\n\n\n\n\n\n", "left", "");
				      }
					 else {
				         context.printString("\n", "left", "");
					 }				
	     	   }

				context.cut();	
				context.closeSocket();

			} 
		 	catch (Exception e) {
				error = false;
				ClientPrinter.getSingletonInstance().getContext().closeSocket();
			}				  	         	
		          		
		     return null;  
		            
		    }  
		    
		    protected void onPostExecute(Void result) {  
		     super.onPostExecute(result); 
			 // The button is freed as soon as any attempt ends, before the retry decision.
			 this.botaoMarcacao.setEnabled(true);
			  
		     SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		      
		     if(!error) {

				 boolean use_printer = prefs.getBoolean("use_printer", false);

				 // Same retry rule and Bluetooth off-and-on sequence as in PrinterJobTicket,
				 // sharing the same counter. The retry prints the same list again.
				 if (use_printer && condicaoParagem <= 1) {
					 ((OnVirtualGymClassActivity) context).resetDisconnectTimer();
					 condicaoParagem++;
					 if (prefs.getString("ModoConexao", "Bluetooth").equals("Bluetooth")) {
						 final BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
						 if (bluetoothadapter != null && bluetoothadapter.isEnabled()) {
							 bluetoothadapter.disable();
							 // wait 2 seconds and then toggle the BT back on...
							 new CountDownTimer(2000, 1000) {
								 public void onTick(long millisUntilFinished) {
								 }

								 public void onFinish() {
									 bluetoothadapter.enable();
									 new CountDownTimer(5000, 1000) { // give BT time to start before connecting
										 public void onTick(long millisUntilFinished) {
										 }

										 public void onFinish() {
											 new PrinterJobTicketClients(clientesImprimir, nomeAula, botaoMarcacao, profAula, horaAula, localAula).execute();
										 }
									 }.start();
								 }
							 }.start();
						 } else {
							 new PrinterJobTicketClients(clientesImprimir, nomeAula, botaoMarcacao, profAula, horaAula, localAula).execute();
						 }
					 } else {
						 new PrinterJobTicketClients(clientesImprimir, nomeAula, botaoMarcacao, profAula, horaAula, localAula).execute();
					 }
				 }
				 else {
					 // Out of retries or the printer preference is off: an error dialog is shown,
					 // whose OK closes the activity.
					 progressDialog.dismiss();
					 closeDialog("Ocorreu um erro na impressão do ticket.");
					 prefs.edit().putString("btReservar", "Sim").commit();
					 prefs.edit().remove("backPressed").commit();
					 botaoMarcacao.setEnabled(true);
				 }
			 }
		    else {
				 // Printed: the progress dialog closes and the activity ends directly.
				 progressDialog.dismiss();
		         prefs.edit().putString("btReservar","Sim").commit();
				 prefs.edit().remove("backPressed").commit();
				 finish();
		    }
		           	        
		    }
	    }
	
	/**
	 * Turns a yyyy-MM-dd HH:mm:ss stamp into its HH:mm:ss time part, so a stamp ending in 18:05:30
	 * prints as 18:05:30. A stamp that does not parse leaves date null, and formatting it then
	 * throws, which the print task's catch turns into a failed print.
	 */
	public String convertDate(String dataReserva) {  
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = null;
				
		        try {
					 date = sdf.parse(dataReserva);
		        } catch (Exception ex){
					 ex.printStackTrace();
		        }
					
		   SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
					
		   String newFormat = formatter.format(date);	
					
		   return newFormat;
	}
		 	
	/**
	 * One reservation from the details reply: member number, registration stamp and name. Guests
	 * carry the number 1000000.
	 */
	public class SenhaItem {

		   public String numSocio;
		   public String horaReserva;
		   public String nomeSocio;
		   	
		   public SenhaItem(String numSocio,String horaReserva,String nomeSocio){
		    this.numSocio=numSocio;
		    this.horaReserva=horaReserva;
		    this.nomeSocio = nomeSocio;
		   }

	      public String getNumSocio(){
		    return numSocio;
		   }
		   public String getHoraReserva(){
		    return horaReserva;
		   }
		   public String getNomeSocio(){
		    return nomeSocio;
		   }
		
	}
	 
	
   	
}
