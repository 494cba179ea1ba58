/*
 * Holds an auction's detail data, mostly in plain fields, and makes part of it Parcelable so the
 * availability window can be passed to another activity. writeToParcel and readFromParcel must
 * keep the same order: the exceptions list, then the start millis, then the end millis. The
 * Creator builds a fresh object through the Parcel constructor, which fills only those three
 * values. Every other field keeps its declared default.
 */
package com.talrivel.biduzzapp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AuctionDetails implements Parcelable{
	
	// Los datos que proceden del servidor
	String		id,title,subtitle,start_bid,last_bid,last_bidder,sponsor, briefing,condiciones, latitud, longitud;
	Date 		start,finish;
	Date		server_time;	// La hora del servidor para gestionar los temporizadores
	List<SummaryItem> summary; 
	List<String> servicios;
	HashMap<String, String> tservicios = new HashMap<String, String>();
	HashMap<String, String> tinfoProveedores = new HashMap<String, String>();
	boolean			isRunning;
	boolean			isMultiWinner = false;
	List<Bid>		history;
	List<String>	images;
	Double			my_bid = 0.0;
	Integer			max_bid = 0;
	Integer			min_bid = 0;
	Integer			nbids = 0;
	Integer			stock = 0;
	Integer cantidad_a_ampliar=0;
	Integer cantidad_seleccionada=0;
	Integer	nwinners =0;
	// La información pertinente generada por el cliente
	Date		avail_start,avail_end;
	List<Date>	avail_exceptions;
	String		multiwinner_info_text = "";
		
		
		
		/**
		 * Coordinates count as present only when both strings are non-null and neither is exactly
		 * "0". Values such as "0.0" or "" still return true.
		 */
		public boolean hasLatLon(){
			if(latitud!= null && !latitud.equals("0") && longitud!= null && !longitud.equals("0")){
				return true;
			}
			else
			return false;
		}
		
		// Constructores
		public AuctionDetails(){
			
		}
		public AuctionDetails(Parcel in) {
			readFromParcel(in);
		}
		// Metodos para parcel
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeList(avail_exceptions);
			// avail_start and avail_end must be set before writing, because getTime is called on
			// them directly.
			dest.writeLong(avail_start.getTime());
			dest.writeLong(avail_end.getTime());
			
		}
		public void readFromParcel(Parcel in) {
			
			// New placeholders are created first because readList fills an existing list and
			// setTime needs an existing Date.
			if (avail_start==null)	avail_start = Calendar.getInstance().getTime();
			if (avail_end== null)	avail_end	= Calendar.getInstance().getTime();
			if (avail_exceptions ==null) avail_exceptions = new ArrayList<Date>();
			
			in.readList(avail_exceptions,AuctionDetails.class.getClassLoader());
			avail_start.setTime(in.readLong());
			avail_end.setTime(in.readLong());
			
		}
		public static final Parcelable.Creator<AuctionDetails> CREATOR =
			    new Parcelable.Creator<AuctionDetails>() {
				@Override
				public AuctionDetails createFromParcel(Parcel in) {
				    return new AuctionDetails(in);
				}
				@Override
				public AuctionDetails[] newArray(int size) {
				    return null;
				}
			    };
		
	
}
