/*
 * Stores avatar and name entries as JSON in the "PREFS_TRUCO" preferences under "prefs_denouncer".
 * parse and toJson convert the object to and from JSON; obtain, save and delete read, write and
 * remove the stored value.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.ArrayList;

/**
 * For parsing to JSON
 */
public class Denouncer {

	public ArrayList<String> avatar = new ArrayList<String>();
	public ArrayList<String> name = new ArrayList<String>();
	
	public String toString(){
		return "Avatar: "+avatar+" / Name: "+name;
	}
	
	/**
	 * Returns null instead of throwing when the JSON is malformed.
	 */
	public static Denouncer parse(String json){
		try{
			Json parse = new Json();
			parse.setOutputType(JsonWriter.OutputType.json);
			return parse.fromJson(Denouncer.class, json);
		}catch(Exception ex){
			return null;
		}
	}
	
	
	/**
	 * Returns null when nothing is stored or the stored value cannot be parsed.
	 */
	public static Denouncer obtain(){
		try{
			Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
			String jsonDenouncer = prefs.getString("prefs_denouncer", null);
			return parse(jsonDenouncer);
		}catch(Exception ex){}
		return null;
	}
	
	public static void delete(){
		try{
			Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
			prefs.remove("prefs_denouncer");
			prefs.flush();
		}catch(Exception ex){}
	}
	
	/**
	 * flush makes the write persistent; any error is swallowed.
	 */
	public void save(){
		try{
			Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
			prefs.putString("prefs_denouncer", this.toJson());
			prefs.flush();
		}catch(Exception ex){}
	}
	
	public String toJson(){
		Json toJson = new Json();
		toJson.setOutputType(JsonWriter.OutputType.json);
		return toJson.toJson(this);
	}
	
	/**
	 * How many denounces there are
	 */
	public int cantDenounces(){
		// Adds the sizes of both lists, treating a null list as zero; for example, 2 avatars and 1
		// name give 3.
		int can = 0;
		if(avatar != null)
			can += avatar.size();
		if(name != null)
			can += name.size();
		return can;
	}
}
