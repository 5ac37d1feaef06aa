package com.lordalin.trucolite.model;

/**
 * A line the CPU says, shown in its speech bubble.
 */
public class Message {
	private String text;

	public Message(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
