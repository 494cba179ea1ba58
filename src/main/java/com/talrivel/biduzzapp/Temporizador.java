/*
 * Counts down to an auction's end on a TextView. The constructor turns the server's remaining
 * time, less an estimated one-way latency, into a local end time. run then recomputes what is left
 * on each tick and reposts itself every time2refresh ms. When the time is up, it stops and calls
 * subastaFinalizada with the auction id on the current activity at construction, if that is one of
 * three known classes. stop and setRunning only change the flag, so the next tick returns without
 * reposting.
 */
package com.talrivel.biduzzapp;

import android.app.Activity;
import android.os.Handler;
import android.widget.TextView;

import java.util.Calendar;

public class Temporizador implements Runnable {

	/**
	 * A no-argument Handler binds to the constructing thread's Looper, so the object must be built
	 * on a Looper thread, and ticks run there.
	 */
	private Handler handler = new Handler();
	private boolean running = true;
	private int id_auction = -1;
	static final String formatoNumeros = "%02d";
	private Calendar firstRequestCalendar;
	private Calendar serverTime;
	private Calendar endTime;
	private Calendar endLocalTime;
	private TextView display;
	private int time2refresh;
	private long timestamp_solicitud;
	private long plazo_servidor;

	String nombre_actividad = "";
	/**
	 * Field initializers run before the constructor body, so the constructor can read this;
	 * Utils.getCurrentActivity must not be null.
	 */
	Activity actividad = Utils.getCurrentActivity();

	public Temporizador(TextView display, Calendar serverTime,
			Calendar endTime, int time2refresh, long timestamp_solicitud,
			int id_auction, Calendar firstRequestCalendar) {
		this.nombre_actividad = actividad.getClass().getName();
		// definimos el display
		this.display = display;
		// settetamos los valores necesarios
		setServerTime(serverTime);
		setEndTime(endTime);
		this.time2refresh = time2refresh;
		setTimestamp_solicitud(timestamp_solicitud);
		this.id_auction = id_auction;
		this.firstRequestCalendar = firstRequestCalendar;

		// comprobar el tiempo de latencia en toda la operación
		long latencia = (Calendar.getInstance().getTimeInMillis() - timestamp_solicitud) / 2;
		long latencia_Seconds = (latencia / 1000) % 60;
		long latencia_Minutes = (latencia / (60 * 1000)) % 60;
		long latencia_Hours = (latencia / (60 * 60 * 1000)) % 24;
		long latencia_Days = (latencia / (24 * 60 * 60 * 1000));

		// Server-side time left, split below into days and 0 to 23 hours, 0 to 59 minutes and 0 to
		// 59 seconds; leftover milliseconds are dropped.
		plazo_servidor = endTime.getTimeInMillis()
				- serverTime.getTimeInMillis();

		// calcular el tiempo restante de subasta
		long diffSeconds = (plazo_servidor / 1000) % 60;
		long diffMinutes = (plazo_servidor / (60 * 1000)) % 60;
		long diffHours = (plazo_servidor / (60 * 60 * 1000)) % 24;
		long diffDays = (plazo_servidor / (24 * 60 * 60 * 1000));

		// instanciacion para calcular la fecha local
		endLocalTime = Calendar.getInstance();
		endLocalTime.set(Calendar.DAY_OF_MONTH,
				(int) (endLocalTime.get(Calendar.DAY_OF_MONTH) + diffDays - latencia_Days));
		endLocalTime.set(Calendar.HOUR,
				(int) (endLocalTime.get(Calendar.HOUR) + diffHours
						- latencia_Hours));
		endLocalTime.set(Calendar.MINUTE,
				(int) (endLocalTime.get(Calendar.MINUTE) + diffMinutes
						- latencia_Minutes));
		endLocalTime.set(Calendar.SECOND,
				(int) (endLocalTime.get(Calendar.SECOND) + diffSeconds
						- latencia_Seconds));
	}

	public void stop() {
		running = false;
	}

	public void run() {
		if (running) {
			Calendar now = Calendar.getInstance();
			long diff = endLocalTime.getTimeInMillis()
					- now.getTimeInMillis();
			long diffSeconds = (diff / 1000) % 60;
			long diffMinutes = (diff / (60 * 1000)) % 60;
			long diffHours = (diff / (60 * 60 * 1000)) % 24;
			long diffDays = (diff / (24 * 60 * 60 * 1000));
			// Each part is padded to two digits; e.g. 90061000 ms left gives "01d 01h 01m 01s".
			String tempo = String.format(formatoNumeros, diffDays) + "d "
					+ String.format(formatoNumeros, diffHours) + "h "
					+ String.format(formatoNumeros, diffMinutes) + "m "
					+ String.format(formatoNumeros, diffSeconds) + "s";
			// si la diferencia es <= 0 parar el temporizador y notificar a la
			// actividad superior
			if (diff <= 0) {
				// Once time is up, no repost happens, so the countdown ends after this tick.
				running = false;
				this.stop();
				System.out.println("nombre de la actividad:" + nombre_actividad
						+ " id auction del temporizador:" + id_auction);
				// enviar componente sobre la actividad que fina la subasta
				if (nombre_actividad
						.equals("com.talrivel.biduzzapp.MainActivity")) {
					((MainActivity) actividad).subastaFinalizada(id_auction);
				} else if (nombre_actividad
						.equals("com.talrivel.biduzzapp.DetailActivity")) {
					((DetailActivity) actividad).subastaFinalizada(id_auction);
				} else if (nombre_actividad
						.equals("com.talrivel.biduzzapp.Md_listadosActivity")) {
					((Md_listadosActivity) actividad)
							.subastaFinalizada(id_auction);
				}
			} else {
				// Only the first run has to be started by the caller; each later tick is scheduled
				// here.
				display.setText(tempo);
				// refresco de la actividad cada time2refresh milisegundos
				handler.postDelayed(this, time2refresh);
			}
		}
	}

	public long getTimestamp_solicitud() {
		return timestamp_solicitud;
	}

	private void setTimestamp_solicitud(long timestamp_solicitud) {
		this.timestamp_solicitud = timestamp_solicitud;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	private void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}

	public Calendar getServerTime() {
		return serverTime;
	}

	private void setServerTime(Calendar serverTime) {
		this.serverTime = serverTime;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean estado) {
		this.running = estado;
	}

}
