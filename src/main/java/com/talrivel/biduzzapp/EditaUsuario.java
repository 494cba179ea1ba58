/*
 * A plain holder of a user's profile fields and three password fields. It has no checks or
 * conversions of its own: each setter stores its argument as given, and each getter returns it.
 */
package com.talrivel.biduzzapp;

/**
 * The personal data form as Md_personal_data fills it and GenerateRequestUPDATE sends it. The
 * password fields hold MD5 hashes and stay empty when not typed.
 */
public class EditaUsuario {

	/**
	 * The profile fields start as null until their setters run.
	 */
	private String nick;
	private String name;
	private String surname;
	private String mobile;
	private String country;
	private String postal;
	private String address;
	private String birthday;
	private String email;
	/**
	 * The password fields start as "" rather than null, so a form that never sets them hands empty
	 * strings to GenerateRequestUPDATE.
	 */
	private String old_password = "";
	private String new_password = "";
	private String new2_password = "";

	public String getNick() { return nick; }
	public void setNick(String nick) { this.nick = nick; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSurname() { return surname; }
	public void setSurname(String surname) { this.surname = surname; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public String getPostal() { return postal; }
	public void setPostal(String postal) { this.postal = postal; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getBirthday() { return birthday; }
	public void setBirthday(String birthday) { this.birthday = birthday; }
	public String getEmail() { return email; }
	/**
	 * The password getters return whatever was last set, including null if a caller writes null
	 * over the empty default.
	 */
	public String getOld_password() { return old_password; }
	public void setOld_password(String old_password) { this.old_password = old_password; }
	public String getNew_password() { return new_password; }
	public void setNew_password(String new_password) { this.new_password = new_password; }
	public String getNew2_password() { return new2_password; }
	public void setNew2_password(String new2_password) { this.new2_password = new2_password; }
}
