/*
 * A push notification payload with title, body and match Data, written as plain JSON by libgdx
 * Json. equals and hashCode use only data.oppEmailId, so two contents for the same opponent count
 * as one in hash-based collections. Both need data and its oppEmailId to be set.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

public class Content {

    public String body;
    public String title;
    public Data data;
    public boolean accept;
    public String registrationId;

    public String toJson(){
        Json json = new Json();
        json.setOutputType(JsonWriter.OutputType.json);
        return json.toJson(this);
    }

    @Override
    public String toString() {
        return title + " - " + body;
    }

    public boolean equals(Object otherContent) {
        Content content = (Content) otherContent;
        return data.oppEmailId.equals(content.data.oppEmailId);
    }

    @Override
    public int hashCode() {
        return data.oppEmailId.hashCode();
    }


}
