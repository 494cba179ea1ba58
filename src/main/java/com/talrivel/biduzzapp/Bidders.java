/*
 * Wraps an auction id and its bid history as a Parcelable, so the list of Bid objects can be
 * passed between activities. The history goes first and the id second, in both the write and the
 * read.
 */
package com.talrivel.biduzzapp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Bidders implements Parcelable{
	
	private List<Bid>history;
	private int id_auction;
	
	public Bidders(List<Bid>_history, int id){
		this.history = _history;
		this.id_auction=id;
	}
	
	// Constructores
	public Bidders(Parcel in) {
		readFromParcel(in);
	}
	
	// Metodos para parcel
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	        dest.writeList(history);
	        dest.writeInt(id_auction);
		}
	
	public void readFromParcel(Parcel in) {
		// readList appends into the list it is given, so one must exist first. Each Bid is
		// restored through Java serialization using this class loader.
		if (history == null)	history = new ArrayList<Bid>();
		in.readList(history,Bid.class.getClassLoader());
		id_auction=in.readInt();
		
	}
	public static final Parcelable.Creator<Bidders> CREATOR =
		new Parcelable.Creator<Bidders>() {
		@Override
		public Bidders createFromParcel(Parcel in) {
		    return new Bidders(in);
		}
		@Override
		public Bidders[] newArray(int size) {
		    return new Bidders[size];
		}
	    };
	    
	    
	    //Get and set
	    int getId_auction(){
	    	return id_auction;
	    }
	    /**
	     * Returns the stored list itself, so changes made by callers show here.
	     */
	    List<Bid> getHistory(){
	    	return history;
	    }
	    void setHistory(List<Bid>_history){
	    	history=_history;
	    }
	    void setId_auction(int _id_auction){
	    	id_auction=_id_auction;
	    }
}
