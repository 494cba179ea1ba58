/*
 * Holds a user's profile fields and three auction lists in a single process-wide instance, so
 * every screen reads and writes the same values through User.INSTANCE. The private constructor
 * starts every text field empty except lang and facebook_log, starts locked as true, and gives
 * each list an empty ArrayList. isUserDataComplete reports whether the profile fields have since
 * been filled; the remaining methods are plain getters and setters. The values live only in memory
 * for as long as the process runs.
 */
package com.talrivel.biduzzapp;

import java.util.ArrayList;
import java.util.HashMap;

public enum User{
	
	 /* Singleton implementation */
    INSTANCE;
	
	private String id;
	private String email;
	private String pass;
	private String nick;
	private String nombre;
	private String apellidos;
	private String telefono;
	private String cp;
	private String direccion;
	private String country;
	private String bday;
	private String lang;
	private String facebook_log;	
	private String token;	
	private boolean locked;
	/**
	 * Each list holds rows keyed by field name. The getters hand out these lists themselves, so a
	 * caller that modifies one changes the shared state.
	 */
	private ArrayList<HashMap<String,String>> awardAuctions;
	private ArrayList<HashMap<String,String>> activeAuctions;
	private ArrayList<HashMap<String,String>> bookings;
	
	// Constructor
	private User(){
		this.id = "";
		this.email = "";
		this.pass = "";
		this.nick = "";
		this.nombre = "";
		this.apellidos = "";
		this.telefono = "";
		this.cp = "";
		this.direccion = "";
		this.country = "";
		this.bday = "";
		this.lang = "en";
		this.facebook_log = "0";
		this.token = "";
		// A fresh instance starts locked; only setLocked changes that.
		this.locked = true;
		this.awardAuctions = new ArrayList<HashMap<String,String>>();
		this.activeAuctions = new ArrayList<HashMap<String,String>>();
		this.bookings = new ArrayList<HashMap<String,String>>();
	}
	
	/**
	 * True only when all eleven fields checked below are non-null and non-empty; lang,
	 * facebook_log, token, locked and the lists are not checked. A fresh instance returns false
	 * because these fields start empty, and a setter given null also makes it false.
	 */
	public boolean isUserDataComplete(){
		boolean ok = true;
		
		if( this.id == null || this.id.isEmpty() ){ ok = false; }
		if( this.email == null || this.email.isEmpty() ){ ok = false; }
		if( this.nick == null || this.nick.isEmpty() ){ ok = false; }
		if( this.nombre == null || this.nombre.isEmpty() ){ ok = false; }
		if( this.apellidos == null || this.apellidos.isEmpty() ){ ok = false; }
		if( this.telefono == null || this.telefono.isEmpty() ){ ok = false; }
		if( this.cp == null || this.cp.isEmpty() ){ ok = false; }
		if( this.direccion == null || this.direccion.isEmpty() ){ ok = false; }
		if( this.country == null || this.country.isEmpty() ){ ok = false; }
		if( this.bday == null || this.bday.isEmpty() ){ ok = false; }
		if( this.pass == null || this.pass.isEmpty() ){ ok = false; }
		
		return ok;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String new_id) {
		this.id = new_id;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String new_email) {
		this.email = new_email;
	}
	
	public String getPass() {
		return pass;
	}
	
	public void setPass(String new_pass) {
		this.pass = new_pass;
	}
	
	public String getNick() {
		return nick;
	}
	
	public void setNick(String new_nick) {
		this.nick = new_nick;
	}
	
	public String getLang() {
		return lang;
	}
	
	public void setLang(String new_lang) {
		this.lang = new_lang;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getBday() {
		return bday;
	}

	public void setBday(String bday) {
		this.bday = bday;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getDireccion() {
		return direccion;
	}

	/**
	 * Package-private, unlike the other setters, so only classes in this package can change the
	 * address.
	 */
	void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public String getCp() {
		return cp;
	}

	public void setCp(String cp) {
		this.cp = cp;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getApellidos() {
		return apellidos;
	}

	public void setApellidos(String apellidos) {
		this.apellidos = apellidos;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String nombre) {
		this.token = nombre;
	}
	
	public String getFBLog() {
		return facebook_log;
	}

	public void setFBLog(String fbl) {
		this.facebook_log = fbl;
	}

	public ArrayList<HashMap<String, String>> getAwardAuctions() {
		return awardAuctions;
	}

	public void setAwardAuctions(ArrayList<HashMap<String, String>> awardAuctions) {
		this.awardAuctions = awardAuctions;
	}

	public ArrayList<HashMap<String, String>> getActiveAuctions() {
		return activeAuctions;
	}

	public void setActiveAuctions(ArrayList<HashMap<String, String>> activeAuctions) {
		this.activeAuctions = activeAuctions;
	}

	public ArrayList<HashMap<String, String>> getBookings() {
		return bookings;
	}

	public void setBookings(ArrayList<HashMap<String, String>> bookings) {
		this.bookings = bookings;
	}
	
}
