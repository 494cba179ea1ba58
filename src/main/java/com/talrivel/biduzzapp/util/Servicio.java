/*
 * Holds one service entry as mutable state: text for the amount, two concepts, a provider-display
 * value and supplier details, plus a list of dates. Setters store values without checks, and every
 * field stays null until it is set.
 */
package com.talrivel.biduzzapp.util;

import java.util.ArrayList;
import java.util.Calendar;

public class Servicio {
	private String amount;
	private String concepto1;
	private String concepto2;
	private  ArrayList<  Calendar > fechas;
	private String showProv;
	private String supplier_details;
	
	
	public String getConcepto1() {
		return concepto1;
	}
	public String getConcepto2() {
		return concepto2;
	}
	public String getAmount() {
		return amount;
	}
	public String showProv() {
		return showProv;
	}
	public String getSupplierDetails() {
		return supplier_details;
	}
	public ArrayList<Calendar> getFechas() {
		return fechas;
	}
	
	
	public void setConcepto2(String concepto) {
		this.concepto2 = concepto;
	}
	
	public void setConcepto1(String concepto) {
		this.concepto1 = concepto;
	}
	/**
	 * Keeps the caller's list itself rather than a copy, so later edits to that list show through
	 * getFechas.
	 */
	public void setFechas(ArrayList<Calendar> fechas) {
		this.fechas = fechas;
	}
	public void setShowProv(String showProv) {
		this.showProv = showProv;
	}
	
	public void setAmount(String amount) {
		this.amount = amount;
	}
	
	public void setSupplierDetails(String supplier_details) {
		this.supplier_details = supplier_details;
	}
	
}
