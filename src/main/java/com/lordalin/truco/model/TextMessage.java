/*
 * Plain chat line: the text, a sender number and whether the local user wrote it.
 */
package com.lordalin.truco.model;

public class TextMessage {
	public String text;
	public int chater;
	public boolean isUser;

	public TextMessage() {
	}

	public TextMessage(String text, boolean isUser) {
		super();
		this.text = text;
		this.isUser = isUser;
	}

	public String toString() {
		return this.text;
	}
}
