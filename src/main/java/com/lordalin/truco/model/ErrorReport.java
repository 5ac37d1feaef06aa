package com.lordalin.truco.model;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

/**
 * A problem the player reports, stored as JSON in the "user_reports" list.
 */
public class ErrorReport {

	public String description;
	public String email;

	public String toJson() {
		Json json = new Json();
		// Plain JSON, with quoted names, in place of libGDX's default minimal output.
		json.setOutputType(JsonWriter.OutputType.json);
		return json.toJson(this);
	}
}
