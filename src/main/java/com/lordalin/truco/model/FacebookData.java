/*
 * Links a user, or a pair of players, with its picture images.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class FacebookData {

	public User user;
	public Image image;
	public Image imageTwo; // Second image, used when holding a pair
	public Pair pair; // Pair of players
	public boolean valid;
	
	public FacebookData(User user, Image image){
		this.user = user;
		this.image = image;
		this.valid = true;
	}
	
	@Override
	public boolean equals(Object that) {
		if (this == that) return true;
		if (!(that instanceof FacebookData)) return false;
		FacebookData thatData = (FacebookData) that;
		if (this.user == null || thatData.user == null) return false;
		return (this.user.profile.facebookId.equals(thatData.user.profile.facebookId));
	}
	
	public String toString(){
		// An entry with only a pair is shown through the pair; one with no profile falls back to
		// the user's name.
		if(this.user == null && pair != null){
			return pair.toString();
		}
		if(this.user.profile == null) return this.user.name;
		
		return this.user.profile.name +this.valid;
	}
}
