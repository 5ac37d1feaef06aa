package com.lordalin.truco.model;

/**
 * Payload of a notification (Content.data): who it is for, who sent it, and the match or
 * tournament it refers to.
 */
public class Data {

	public String emailId;
	public String matchId;
	public String oppEmailId;
	public String key;

}
