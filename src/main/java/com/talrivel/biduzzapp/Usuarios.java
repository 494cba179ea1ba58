/*
 * Plain value holder whose constructor sets three ints (id, usu, last) and two strings (token,
 * app_id). Each is exposed through an upper-case getter and setter, with no validation or other
 * behaviour.
 */
package com.talrivel.biduzzapp;

public class Usuarios {
	
	private int id;	
	private int usu;
	private String token;
	private int last;
	private String app_id;
	
	public Usuarios(int id,int usu,String token,int last,String app_id){
		this.id = id;
		this.usu = usu;
		this.token = token;
		this.last = last;
		this.app_id = app_id;
	}

	public int getID(){
		return this.id;
	}

	public void setID(int id){
		this.id = id;
	}
	
	public int getUSUARIO(){
		return this.usu;
	}

	public void setUSUARIO(int usu){
		this.usu = usu;
	}
	
	public String getTOKEN(){
		return this.token;
	}

	public void setTOKEN(String token){
		this.token = token;
	}
	
	public int getLAST(){
		return this.last;
	}

	public void setLAST(int last){
		this.last = last;
	}
	
	public String getAPPID(){
		return this.app_id;
	}

	public void setAPPID(String app_id){
		this.app_id = app_id;
	}

}
