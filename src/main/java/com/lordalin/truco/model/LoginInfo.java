package com.lordalin.truco.model;

import com.lordalin.truco.enums.Gender;

/**
 * Basic login information of the user
 * 
 */
public class LoginInfo {
	
	/**
	 * Empty string, not null, by default, so an unset id can be told apart without a null check.
	 */
	public String facebookId;
	// Name of the User
	public String name;
	// Gender of the User
	public Gender gender;
	// Email id of the User
	public String emailId;
	public boolean login;
	
	/**
	 * <p>
	 * Default Constructor. Initializes with default values.
	 * </p>
	 */
	public LoginInfo() {
		// Default state is logged out, male, with name and emailId left null.
		facebookId = "";
		gender = Gender.MALE;
		login = false;
	}
	
	/**
	 * Public Constructor
	 * @param id The Facebook ID for the user logged in.
	 * @param name The Name of the user.
	 * @param gender The gender of the user (Male/Female)
	 * @param emailId The Email ID of the user
	 */
	public LoginInfo(String id, String name, Gender gender, String emailId) {
		this.facebookId = id;
		this.name = name;
		this.gender = gender;
		this.emailId = emailId;
	}
	
	@Override
	public String toString() {
		return "Name: " + this.name ;
	}
}
