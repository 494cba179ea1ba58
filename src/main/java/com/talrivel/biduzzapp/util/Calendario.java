/*
 * Builds a month calendar for picking days between a start and an end date. getCalendario must run
 * first, because it inflates calendar_widget and every later method looks up its views there. It
 * then draws the month held in cfechaActualc. The arrow listeners move that shared cursor and
 * composeCalendarDays redraws it, using gestionaComponenteDia to build each day cell. Clicking a
 * day toggles it in fechas_seleccionadas, capped by the required plus the additional count.
 * gestionaInclusiones then updates both on-screen counters and updatePrecio is called.
 */
package com.talrivel.biduzzapp.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivel.biduzzapp.R;
import com.talrivel.biduzzapp.ReservaActivity;
import com.talrivel.biduzzapp.User;
import com.talrivel.biduzzapp.Utils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Calendario extends View{
	private Context context;
	private LinearLayout calendar_widget;
	private Calendar desde;
	private Calendar hasta;
	/**
	 * Cursor for the displayed month. composeCalendarDays walks it through the month and leaves it
	 * on day 1 of the month shown.
	 */
	Calendar cfechaActualc = Calendar.getInstance();
	private List<Date> excepciones;

	private int cantidad_a_seleccionar;
	private int cantidad_adicional_a_seleccionar;
	private double cantidad_euros;
	private List<Date> inclusiones;
	private ArrayList<Date> fechas_seleccionadas = new ArrayList<Date>();
	/**
	 * Dates are compared as yyyy-MM-dd keys, so two Dates on the same day match whatever their
	 * time of day.
	 */
	static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private ReservaActivity objReserva;
	private int cantidad_a_ampliar;

	/**
	 * objReserva must be a ReservaActivity or null, or the cast fails. The Calendars and any
	 * non-null lists are kept by reference, not copied.
	 */
	public Calendario(Context context, Activity objReserva, Calendar avail_start, Calendar avail_end, List<Date> excepciones, List<Date> list, int cantidad_a_seleccionar, int cantidad_adicional_a_seleccionar,int cantidad_a_ampliar,double cantidad_euros) {
		super(context);
		this.context = context;
        if(objReserva != null){
        	this.objReserva = (ReservaActivity) objReserva;
        	cfechaActualc.setTime(avail_start.getTime());
        }else{
        	cfechaActualc.setTime(avail_start.getTime());
        }
        desde = avail_start;
        hasta = avail_end;
        this.excepciones = excepciones;
        
        this.cantidad_a_seleccionar = cantidad_a_seleccionar;
        this.cantidad_adicional_a_seleccionar = cantidad_adicional_a_seleccionar;
        this.cantidad_a_ampliar = cantidad_a_ampliar;
        this.cantidad_euros = cantidad_euros;
        // Null lists become empty ones, so the size() calls and loops below need no null checks.
        inclusiones = ((list == null) ? new ArrayList<Date>() : list);
        this.excepciones = ((excepciones == null) ? new ArrayList<Date>() : excepciones);

	}

	/**
	 * Draws the current month and sets the pending counter to the required count minus the
	 * pre-included dates: 5 required with 2 included shows 3. The additional counter starts at its
	 * full amount.
	 */
	public View getCalendario(){
		Calendar actual = cfechaActualc;
		// This must come first, because the arrow and day steps below look up their views inside
		// the widget it inflates.
		View listado_fechas = composeCalendar(actual);
		manageCalendarArrows(desde.get(Calendar.MONTH),this.cfechaActualc.get(Calendar.MONTH),hasta.get(Calendar.MONTH));
		composeCalendarDays(actual);
		((TextView) calendar_widget.findViewById(R.id.pendiente_seleccionar_num)).setText(""+(cantidad_a_seleccionar-inclusiones.size()));
		((TextView) calendar_widget.findViewById(R.id.adicionales_seleccionar_num)).setText(""+cantidad_adicional_a_seleccionar);

		calendar_widget.findViewById(R.id.nextMonth).setOnClickListener(nextMonthListener);

        calendar_widget.findViewById(R.id.previousMonth).setOnClickListener(previousMonthListener);

        return listado_fechas;
	}
	private OnClickListener incrementar_action = new OnClickListener(){
        @Override
        public void onClick(View v) {
        	modificarCantidadAmpliar(true);
        }
    };

    private OnClickListener decrementar_action = new OnClickListener(){
        @Override
        public void onClick(View v) {
        	modificarCantidadAmpliar(false);
        }
    };
    
    /**
     * Steps the shown extension count by one, kept between 0 and the limit given to the
     * constructor, then refreshes the price.
     */
    private void modificarCantidadAmpliar(boolean aumentar){
		LinearLayout ampliar = (LinearLayout) calendar_widget.findViewById(R.id.contenedor_cantidad_ampliacion);
		TextView ampliar_cantidad = (TextView) ampliar.findViewById(R.id.cantidad_a_ampliar);
		int cantidad_actual = Integer.parseInt(ampliar_cantidad.getText().toString());
		if(aumentar){
			if(cantidad_actual < this.cantidad_a_ampliar)
				cantidad_actual++;
		}else{
			if(cantidad_actual > 0)
				cantidad_actual--;		
		}
		ampliar_cantidad.setText(""+cantidad_actual);
		updatePrecio();
    }
    
    private OnClickListener nextMonthListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            // Advances only while the shown month is before hasta's month: the same year with a
            // smaller 0-based month, or an earlier year. For example, December with hasta in
            // January of the next year advances.
            int c =  cfechaActualc.get(Calendar.MONTH);
            int yc =  cfechaActualc.get(Calendar.YEAR);
            int h = hasta.get(Calendar.MONTH);
            int yh =  hasta.get(Calendar.YEAR);
            boolean procesar = false;
                if(yc == yh){
                	if(c < h)
                		procesar = true;
                }else if(yc < yh){
                        	procesar = true;
                }
            
            if(procesar){
            	// Setting day 1 first keeps the cursor on the first of the new month.
            	// composeCalendarDays then redraws the grid and updates the arrows.
            	cfechaActualc.set(Calendar.DAY_OF_MONTH, 1);
            	cfechaActualc.add(Calendar.MONTH, 1);
            	composeCalendarDays(cfechaActualc);
            }
            
        }
    };

    private OnClickListener previousMonthListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            // Goes back only while the shown month is after desde's month, using the same
            // year-then-month test as the forward listener.
            int c =  cfechaActualc.get(Calendar.MONTH);
            int yc =  cfechaActualc.get(Calendar.YEAR);
            int d = desde.get(Calendar.MONTH);
            int yd =  desde.get(Calendar.YEAR);
            boolean procesar = false;
                if(yc == yd){
                	if(c > d)
                		procesar = true;
                }else if(yc > yd){
                        	procesar = true;
                }
            
            if(procesar){
            	cfechaActualc.set(Calendar.DAY_OF_MONTH, 1);
            	cfechaActualc.add(Calendar.MONTH, -1);
            	composeCalendarDays(cfechaActualc);
            }
        }
    };
    
	/**
	 * d, c and h are the months of desde, the cursor and hasta. previousMonth is hidden once the
	 * cursor reaches desde's month in desde's year, and nextMonth once it reaches hasta's month in
	 * hasta's year. This matches the limits the listeners enforce. If desde and hasta fall in the
	 * same month, both controls are hidden.
	 */
	private void manageCalendarArrows(int d,int c, int h) {
		int yc =  cfechaActualc.get(Calendar.YEAR);
		int yd =  desde.get(Calendar.YEAR);
		int yh =  hasta.get(Calendar.YEAR);
		
		if(yc == yd){
			if(c <= d)
				hideRightCalendarArrow();
			else
				showRightCalendarArrow();
		}else if(yc > yd){
			showRightCalendarArrow();
		}
		
		if(yc == yh){
			if(c >= h)
				hideLeftCalendarArrow();
			else
				showLeftCalendarArrow();
		}else if(yc < yh){
			showLeftCalendarArrow();
		}
		
	}
	private void hideRightCalendarArrow() {
		calendar_widget.findViewById(R.id.previousMonth).setVisibility(View.INVISIBLE);

	}
	private void hideLeftCalendarArrow() {
		calendar_widget.findViewById(R.id.nextMonth).setVisibility(View.INVISIBLE);
	}
	private void showRightCalendarArrow() {
		calendar_widget.findViewById(R.id.previousMonth).setVisibility(View.VISIBLE);

	}
	private void showLeftCalendarArrow() {
		calendar_widget.findViewById(R.id.nextMonth).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Rebuilds the whole grid: the weekday bar, the month title, then rows of day cells. The
	 * Calendar passed in is the shared cursor, and it is moved through the month.
	 */
	private void composeCalendarDays( Calendar actuali) {
		Calendar actual = actuali;
		
		String days = this.getResources().getString(R.string.daysOfWeek);
		String[] daysOfWeek = days.split(",");
		
		LinearLayout contenedor = (LinearLayout) calendar_widget.findViewById(R.id.calendario_contenedor);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT,
		        LinearLayout.LayoutParams.FILL_PARENT);
		params.weight = 1;
		params.topMargin = 1;
		params.rightMargin = 1;
		params.leftMargin = 1;
		
		LinearLayout daysOfWeekBar = (LinearLayout) contenedor.findViewById(R.id.calendario_daysOfWeekBar);
		// The bar is fetched before the container is cleared and then re-added as its first child,
		// so it survives removeAllViews.
		daysOfWeekBar.removeAllViews();
		
		contenedor.removeAllViews();
		contenedor.addView(daysOfWeekBar);
		
		//generamos los días de la semana
		for(int i = 0; i < daysOfWeek.length ; i++){
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dowt, null);
			view.setLayoutParams(params);
			TextView dias = (TextView) view.findViewById(R.id.calendar_day_name);
			dias.setText(daysOfWeek[i]);
			daysOfWeekBar.addView(view);
		}
		daysOfWeekBar.invalidate();
		daysOfWeekBar.requestLayout();
		
		TextView header_calendario = (TextView) calendar_widget.findViewById(R.id.calendario_titulo_header);
		String tit = this.getMonthForInt(actual.get(Calendar.MONTH))+" "+actual.get(Calendar.YEAR);
		header_calendario.setText(tit);
		// Day 1 gives the weekday the month starts on, which sets how many leading blanks are
		// needed.
		actual.set(Calendar.DAY_OF_MONTH, 1);
		int dow = actual.get(Calendar.DAY_OF_WEEK);

		boolean isEnglishWay = false;
		if(!User.INSTANCE.getLang().equals("es"))
		{
			isEnglishWay = true;
		}

		LinearLayout row = null;
		int starting_day = 0;
		// For a month starting on a Wednesday, DAY_OF_WEEK 4 becomes 3, giving two blanks (Monday
		// and Tuesday). A Sunday start becomes 7 and gives six blanks.
		if(!isEnglishWay){
			//la semana empieza en lunes: domingo pasa a ser el ultimo dia
			if(dow == Calendar.SUNDAY)
				dow = 7;
			else
				dow--;
		}
		row = new LinearLayout(Utils.context);
		row.setLayoutParams(params);
		for(int i = starting_day; i < dow-1; i++){
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.blank_day, null);
			view.setLayoutParams(params);
			row.addView(view);
		}
		
		// Counts the cells already in the row. When it reaches the weekday count, the row is added
		// and a new row starts with this day, so the count restarts at 1.
		int diasemanaActual = dow-1;
		int actualMonth = actual.get(Calendar.MONTH);

		// Stops when adding a day rolls the cursor into the next month.
		while (actualMonth == actual.get(Calendar.MONTH)) {

			View dia = gestionaComponenteDia(actual, inflater, params);
			
			if(diasemanaActual >= daysOfWeek.length){
				diasemanaActual = 1;
				contenedor.addView(row);
				contenedor.invalidate();
				contenedor.requestLayout();
				row = new LinearLayout(Utils.context);
				row.setLayoutParams(params);
				row.addView(dia);
			}else{
				diasemanaActual++;
				row.addView(dia);
			}
			actual.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Undoes that roll-over, so the cursor sits on day 1 of the month just drawn for the arrow
		// checks and listeners.
		actual.add(Calendar.MONTH, -1);
		actual.set(Calendar.DAY_OF_MONTH, 1);
		manageCalendarArrows(desde.get(Calendar.MONTH),this.cfechaActualc.get(Calendar.MONTH),hasta.get(Calendar.MONTH));
		// Pads the last row with blanks up to the weekday count; a full last row gets none.
		for(int i = diasemanaActual; i < daysOfWeek.length ; i++){
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.blank_day, null);
			view.setLayoutParams(params);
			row.addView(view);
		}
		contenedor.addView(row);
		contenedor.invalidate();
		contenedor.requestLayout();		
	}
	
	/**
	 * Each later match replaces the earlier layout. Outside desde..hasta a day gets the unselected
	 * layout with no tag or listener. Inside the range it gets the normal layout, then the
	 * exception layout, then the selected layout for pre-included dates; those last two are not
	 * clickable. User picks also get the selected layout and stay clickable. The range test
	 * compares full timestamps, so if the cursor's time of day is later than hasta's, hasta's own
	 * day falls outside.
	 */
	private View gestionaComponenteDia(Calendar actual, LayoutInflater inflater, LinearLayout.LayoutParams params) {
		View dia = inflater.inflate(R.layout.calendar_unselected_day, null);
		
		//si estamos dentro del periodo slot, y la fecha no es excepcion o es seleccionable	
		if(actual.getTime().compareTo(desde.getTime()) >= 0 && actual.getTime().compareTo(hasta.getTime()) <= 0){
			
			dia = inflater.inflate(R.layout.calendar_day, null);
			boolean isClickable = true;
			
			if(excepciones != null && isAnExceptionDate(sdf.format(actual.getTime()))){
				dia = inflater.inflate(R.layout.calendar_exception_day, null);
				isClickable = false;
			}
			if(inclusiones != null){
				if(isAnIncludedDate(sdf.format(actual.getTime()))){
					dia = inflater.inflate(R.layout.calendar_selected_day, null);
					isClickable = false;
				}
				if(isASelectedDate(sdf.format(actual.getTime()))){
					dia = inflater.inflate(R.layout.calendar_selected_day, null);
				}
			}
			
			if(isClickable){
				// gestionClickDias reads this key back from the clicked view.
				String tag = sdf.format(actual.getTime());
				dia.setTag(tag);
				dia.setOnClickListener(gestionClickDias);
			}		
		}
		dia.setLayoutParams(params);
		TextView tdia = (TextView) dia.findViewById(R.id.dia);
		tdia.setText(""+actual.get(Calendar.DAY_OF_MONTH));
        return dia;
	}
	private View composeCalendar(Calendar actual) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		calendar_widget = (LinearLayout) inflater.inflate(R.layout.calendar_widget, null);
		return calendar_widget;
	}
	
    /**
     * Returns the month name for a 0-based month in the default locale; any value outside 0..11
     * yields "wrong".
     */
    String getMonthForInt(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11 ) {
            month = months[num];
        }
        return month;
    }
    
    /**
     * A day that is already picked is removed and drawn with the blue circle. An unpicked day is
     * added and drawn pink only while included plus picked dates are below required plus
     * additional. For example, 3 required, 2 additional, 1 included and 4 picked gives 5, which is
     * not below 5, so the click is ignored.
     */
    View.OnClickListener gestionClickDias = new View.OnClickListener() {
		
	   @Override
	   public void onClick(View v) {
		  final String fecha_clicada = v.getTag().toString();//fecha del dia clicado
		  boolean procesar = false;//sera true si se puede trabajar en el dia (hay hueco y no esta seleccionado aun, o ya esta seleccionado y hay que quitarlo
		  boolean agregar = false;//se miara si hay que agregar o quitar de seleccionados
		  int resource_drawable_id = R.drawable.calendar_blue_circle;//usar por defecto azul, se cambia a rosa si hay que agregar

		  if(isASelectedDate(fecha_clicada)){
			  procesar = true;
		  }else{//no esta seleccionado y vamos a comprobar si hay hueco para seleccionarlo      		
			  int actualmente_seleccionadas = (inclusiones.size()+fechas_seleccionadas.size());
			  if(actualmente_seleccionadas < cantidad_a_seleccionar+cantidad_adicional_a_seleccionar){
				  resource_drawable_id = R.drawable.calendar_pink_day;
				  agregar = true;   		
				  procesar = true;
			  }
		  }

		  if(procesar){//si se puede trabajar en el dia clicado
			  gestionaInclusiones(fecha_clicada,agregar);
		      // The drawable is set on the cell's dow child, not on the clicked view.
		      LinearLayout dow = (LinearLayout) v.findViewById(R.id.dow);
		      dow.setBackgroundDrawable(context.getResources().getDrawable(resource_drawable_id));
		      updatePrecio();
		  }
	   }
   };
    
   public void updatePrecio(){
   // A calendar built without a booking screen only shows the availability.
   if(objReserva != null) objReserva.generateXML();
   }
   /**
    * The two on-screen counters hold the running state. Adding uses up the required count first
    * and then an additional one. Removing gives back an additional one unless its counter still
    * equals the full amount, in which case the required count goes back up. For example, with 0
    * required left and 2 of 2 additional, an add leaves 1; a removal then sees 1 and restores 2.
    * Only the counter that changed is redrawn. The method returns false only when the key fails to
    * parse.
    */
   private boolean gestionaInclusiones(String valor, boolean agregar) {
	try {
		boolean retorno = true;
	    LinearLayout viewCantidadDias = (LinearLayout) calendar_widget.findViewById(R.id.contador_dias_a_seleccionar);
		LinearLayout viewCantidadAdicionales = (LinearLayout) calendar_widget.findViewById(R.id.contador_dias_adicionales);
		TextView contador = (TextView) viewCantidadDias.findViewById(R.id.pendiente_seleccionar_num);
		TextView contador_adicionales = (TextView) viewCantidadAdicionales.findViewById(R.id.adicionales_seleccionar_num);
		
		int pendiente = Integer.parseInt(contador.getText().toString());
		int pendiente_adicionales = Integer.parseInt(contador_adicionales.getText().toString());
		boolean updateContador = true;
		if(agregar){
  			fechas_seleccionadas.add(sdf.parse(valor));
  			if(pendiente > 0)
  				pendiente--;
  			else{
  				pendiente_adicionales--;
  				updateContador = false;
  			}
  		}else{
  			if(pendiente_adicionales == this.cantidad_adicional_a_seleccionar)
  				pendiente++;
  			else{
  				pendiente_adicionales++;
  				updateContador = false;
  			}
  			// Both Dates come from parsing the same yyyy-MM-dd key, so Date equality matches them.
  			fechas_seleccionadas.remove(sdf.parse(valor));
  		}
		if(updateContador)
			contador.setText(""+pendiente);
		else
			contador_adicionales.setText(""+pendiente_adicionales);
		return retorno;
	} catch (ParseException e) {
		e.printStackTrace();
		return false;
	}
   }

    /**
     * A linear scan over day keys; isASelectedDate and isAnExceptionDate do the same over their
     * own lists.
     */
    private boolean isAnIncludedDate(String dateToCheck) {
        boolean found = false;
        if(inclusiones != null){
            for(Date fecha : inclusiones){
                if(dateToCheck.equals(sdf.format(fecha))){
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    private boolean isASelectedDate(String dateToCheck) {
        boolean found = false;
        if(fechas_seleccionadas != null){
            for(Date fecha : fechas_seleccionadas){
                if(dateToCheck.equals(sdf.format(fecha))){
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    private boolean checkPreviousNextDate(Date dt, String fecha){
		Calendar previous_cl = Calendar.getInstance();
		Calendar next_cl = Calendar.getInstance();

		previous_cl.setTime(dt);
		next_cl.setTime(dt);

		previous_cl.add(Calendar.DAY_OF_MONTH, -1);
		next_cl.add(Calendar.DAY_OF_MONTH, 1);
		
		boolean found = false;
		
		if(fecha.equals(sdf.format(next_cl.getTime())) || fecha.equals(sdf.format(previous_cl.getTime()))){
			found = true;
		}
		
		return found;
    }
    
    private boolean checkDatesCollection(List<Date> fechas,String datesToCheck){
        boolean valor = false;
        for(Date fecha : fechas){	
        	//revisamos si esta contigua a la fecha seleccionada (siguiente o anterior dia al seleccionado)      	
        	System.out.println("\tCorrelative:_checking"+sdf.format(fecha)+" date_Base:"+datesToCheck);
        	if(checkPreviousNextDate(fecha, datesToCheck)){
        		valor = true;
        		break;
        	}
		}           	
        System.out.println("return Correlative:_collections:"+valor);
        return valor;
    }
    private boolean isACorrelativeDate(String dateToCheck) {
    	boolean isCorrelative = false;
    	
    	if(fechas_seleccionadas != null && fechas_seleccionadas.size() > 0){
        	isCorrelative = checkDatesCollection(fechas_seleccionadas,dateToCheck);
    	}else if(inclusiones != null && inclusiones.size() > 0){
    		isCorrelative = checkDatesCollection(inclusiones,dateToCheck);
    	}else{
    		isCorrelative = true; //si aun no hay fechas seleccionadas, devolvemos true, para no bloquear
    	}
    	System.out.println("Correlative:_"+isCorrelative+" date:"+dateToCheck);
        return isCorrelative;
    }
    
    private boolean isAnExceptionDate(String dateToCheck) {
        boolean found = false;
        if(excepciones != null){
            for(Date fecha : excepciones){
            	if(dateToCheck.equals(sdf.format(fecha))){
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
	/**
	 * These return the live lists, so a caller's changes show on the next redraw.
	 */
	public List<Date> getExcepciones() {
		return excepciones;
	}
	public List<Date> getInclusiones() {
		return inclusiones;
	}
	public List<Date> getFechasSeleccionadas() {
		return fechas_seleccionadas;
	}
	/**
	 * Reads the count back from its text view, so it needs getCalendario to have inflated the
	 * widget.
	 */
	public int getCantidadAAmpliar() {
		LinearLayout ampliar = (LinearLayout) calendar_widget.findViewById(R.id.contenedor_cantidad_ampliacion);
		TextView ampliar_cantidad = (TextView) ampliar.findViewById(R.id.cantidad_a_ampliar);
		return Integer.parseInt(ampliar_cantidad.getText().toString());
	}
    
}
