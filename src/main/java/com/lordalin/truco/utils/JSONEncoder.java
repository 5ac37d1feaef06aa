/*
 * Shrinks profile JSON and restores it. Field names become their position in a fixed field table,
 * and values of fields with a fixed value list become their index in that list; decode reverses
 * both. The static block fills the table under "profile". init(key) must run before encode and
 * decode, because until then the shared static lookup maps are empty and both methods copy keys
 * and values through by name. Every index depends on insertion order, so inserting or reordering
 * entries shifts every later index and breaks data encoded with the old order.
 */
package com.lordalin.truco.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class JSONEncoder {
    /**
     * Table name to field name to allowed values. A value's position in its list is its encoded
     * index.
     */
    private static LinkedHashMap<String, LinkedHashMap<String, List<String>>> map = new LinkedHashMap<>();
    /**
     * Field position to field name, used by decode. Filled by init together with the reverse map
     * below.
     */
    private static LinkedHashMap<Integer, String> keyInt = new LinkedHashMap<>();
    private static LinkedHashMap<String, Integer> intKey = new LinkedHashMap<>();
    /**
     * Per field, value to index (used by encode) and index to value (used by decode). Only fields
     * with a non-empty list get an entry.
     */
    private static LinkedHashMap<String, LinkedHashMap<String, Integer>> intSet = new LinkedHashMap<>();
    private static LinkedHashMap<String, LinkedHashMap<Integer, String>> keySet = new LinkedHashMap<>();
    
    static {
	LinkedHashMap<String, List<String>> innerMap = new LinkedHashMap<>();
	
	// The bracketed markers give each avatar's encoded index, e.g. "marchetti" is 2. Matching is
	// exact and case-sensitive, so "fulano" would not match "Fulano".
	innerMap.put("avatar", Arrays.asList(
	/*0*/	"default_woman", "default_man",
	/*2*/	"marchetti", "cerruti", "buzardo", "columbus",
	/*6*/	"diaz", "menendez", "masterno", "clanes", 
	/*10*/	"papetti", "garcia", "mitette", "chang",
	/*14*/	"demont", "campbell", "peloz", "stano",
	/*18*/	"fabbri", "da_brisa", "sums", "santander",
	/*22*/	"mendiguren", "perez", "delmate", "balanta",
	/*26*/	"thompson", "quiroga", "buffoni", "klinsman", "rubino",
	/*31*/ 	"gianni", "falangetti", "copete", "virasoro",
	/*35*/ 	"gary_smith", "leffont", "rabufetti", "pascutti",
	/*39*/ 	"garin", "malossi", "versetti", "carranza",
	/*43*/ 	"silent", "rick_wells", "moscardi", "cesar",
	/*47*/ 	"dudamel", "rojas", "glassman", "morelos",
	/*51*/	"petorutti",
	/*52*/ 	"yolanda_diaz", "taylor", "baldasso", "tabare",
	/*56*/ 	"mercedes_torres",
		 	"spice", "zachinni", "sombra",
	/*60*/	"mentiretti",
		 	"calculetti", "comeuna", "steven_jones",  "pereyra", "bonzoni", "mentecretti", 
	/*67*/ 	"lancaster", "almandoz", "bocon",
	/*70*/ 	"merusa", "rivarola", "pastor", "cardoso", "letore",
	/*75*/ 	"marshall", "white", "botana", "calkum",
	/*79*/ 	"depretti", "marquez", "castillo","pedraza", "bigoletti", "roldan", "gutierrez",
	/*86*/	"torti",
	/*87*/ 	"laurent", "campagnola", "roger", "berke",
	/*91*/	"gerin", "greta_mendieta", "gonzalez", "hide", 
	/*95*/ 	"murini", "james", "verigua", "torre", "somoza", 
	/*100*/ "campossi", "fosatto", "chad_wright", "lorena_baez",
	/*104*/ "gamarra", "centeno", "pasan", "starck", "alfredo_petorutti",
	/*109*/"sambusetti", "violeta", "balcon",
	/*112*/"gerron", "moretti", "damico",
	/*115*/"mendieta", "menet", "azcuenaga",
	/*118*/"gatt", "querusa", "amarti", "solari",
	/*122*/"kloster", "noel_ford", "fortunato", "papanella", "manceri", "amapola",
	/*128*/"matute_perales", "giraldi", "trisoldi", "creso", "mora", "albarenque", "queroso", "goyena",
	/*136*/"dalqurius",
		
	/*137*/"Fulano", "Mengano", "Fulanito", "Zutano", 
	/*141*/"Montoto", "Cadorna", "Magoya", "Zultano",
	/*145*/"Pirulo", "Pirulín", "Mengueche", "Beltrano",
	/*149*/"Sicano", "Zé Ninguém", "Juquinha"));
	
	// Fields with an empty list still get a name index, but their values pass through unchanged.
	// Field positions follow the put order: avatar 0, creationDate 1, up to denouncesAvatar 27.
	innerMap.put("creationDate", new ArrayList<String>());
	innerMap.put("denouncesCheat", new ArrayList<String>());
	innerMap.put("denouncesLanguage", new ArrayList<String>());
	innerMap.put("denouncesName", new ArrayList<String>());
	innerMap.put("emailId", new ArrayList<String>());
	innerMap.put("facebookId", new ArrayList<String>());
	// gender is field 7, so {"gender":"FEMALE"} encodes to {"7":"1"}.
	innerMap.put("gender", Arrays.asList("MALE", "FEMALE"));
	innerMap.put("lang", Arrays.asList("es", "pt"));
	innerMap.put("lastLogin", new ArrayList<String>());

	innerMap.put("multiplayerAbandoned", new ArrayList<String>());
	innerMap.put("multiplayerTotalPlayed", new ArrayList<String>());
	innerMap.put("multiplayerTotalPts", new ArrayList<String>());
	innerMap.put("multiplayerTotalWon", new ArrayList<String>());
	innerMap.put("name", new ArrayList<String>());
	innerMap.put("ptsBuenosAires", new ArrayList<String>());
	innerMap.put("ptsMalvinas", new ArrayList<String>());
	innerMap.put("ptsCuyo", new ArrayList<String>());
	innerMap.put("ptsPatagonia", new ArrayList<String>());
	innerMap.put("ptsMesopotamia", new ArrayList<String>());
	innerMap.put("ptsNorte", new ArrayList<String>());
	innerMap.put("singleTotalPlayed", new ArrayList<String>());
	innerMap.put("singleTotalWon", new ArrayList<String>());
	innerMap.put("speech", Arrays.asList("MALE_BRITISH", "MALE_ORIGINAL", "MALE_GAUCHO", "MALE_TANGUERO", 
		"MALE_PORTENO", "FEMALE_ORIGINAL", "FEMALE_INTERIOR", "FEMALE_PORTENO"));
	// The JSON booleans true and false read back as the strings "true" and "false", so toThirty
	// true encodes as "1".
	innerMap.put("toThirty", Arrays.asList("false", "true"));
	innerMap.put("flor", Arrays.asList("false", "true"));
	// Entries appended at the end keep every earlier field's index unchanged.
	innerMap.put("version", new ArrayList<String>());
	innerMap.put("denouncesAvatar", new ArrayList<String>());
	
	map.put("profile", innerMap);
    }
    
    public static void init(String key) {
	// An unknown key gives null here, and the next line then throws a NullPointerException.
	LinkedHashMap<String, List<String>> innerMap = map.get(key);
	Iterator<String> iterator = innerMap.keySet().iterator();
	int i = 0;
	
	while (iterator.hasNext()) {
	    String item = iterator.next();
	    List<String> values = innerMap.get(item);
	    
	    // The counter advances for every field, including those without values, so a field's index
	    // is its insertion position.
	    keyInt.put(i, item);
	    intKey.put(item, i++);
	    
	    int j = 0;
	    LinkedHashMap<Integer, String> set = new LinkedHashMap<>();
	    LinkedHashMap<String, Integer> invert = new LinkedHashMap<>();
	    
	    for (String value : values) {
		set.put(j, value);
		invert.put(value, j++);
	    }
	    
	    // A field with no value list gets no value table, which is what makes encode and decode
	    // keep its values as they are.
	    if (!set.isEmpty())
		keySet.put(item, set);
	    
	    if (!invert.isEmpty())
		intSet.put(item, invert);
	}
    }
    
    // Replaces known keys and values with their indices; returns the source unchanged on failure.
    public static String encode(String source) {
	try {
	    JSONObject from = new JSONObject(source);
	    Iterator<String> iterator = from.keys();
	    JSONObject to = new JSONObject();
	    
	    while (iterator.hasNext()) {
		String key = iterator.next();
		// Every value becomes a string, so the number 5 is written as "5" and a nested object as
		// its JSON text.
		String value = String.valueOf(from.get(key));
		String jsonKey = intKey.containsKey(key) ? String.valueOf(intKey.get(key)) : key;
		LinkedHashMap<String, Integer> set = intSet.get(key);
		// A value missing from the field's list, such as an unlisted avatar name, is kept as it
		// is.
		String jsonValue = set != null && set.containsKey(value) ? String.valueOf(set.get(value)) : value;
		
		to.put(jsonKey, jsonValue);
	    }
	    
	    return to.toString();
	} catch (Exception e) {
	    // Any parse failure returns the input unchanged, so a caller cannot tell a failed encode
	    // from a string with no known keys.
	    return source;
	}
    }

    /**
     * Gives null for non-numeric text. The maps hold no null keys, so containsKey(null) is false
     * and the original text is kept.
     */
    private static Integer toInt(String s) {
	try {
	    return Integer.valueOf(s);
	} catch (NumberFormatException e) {
	    return null;
	}
    }

    // Restores keys and values from their indices; returns the source unchanged on failure.
    public static String decode(String source) {
	try {
	    JSONObject from = new JSONObject(source);
	    Iterator<String> iterator = from.keys();
	    JSONObject to = new JSONObject();
	    
	    while (iterator.hasNext()) {
		String key = iterator.next();
		String value = String.valueOf(from.get(key));
		// A non-numeric key has no index and is kept as it is, so unknown fields still
		// travel.
		String jsonKey = keyInt.containsKey(toInt(key)) ? String.valueOf(keyInt.get(toInt(key))) : key;
		// The value table is found by the restored field name, so it is also found when the key
		// arrived unencoded.
		LinkedHashMap<Integer, String> set = keySet.get(jsonKey);
		// A value that is not numeric is kept as it is, even for a field with a value
		// table.
		String jsonValue = set != null && set.containsKey(toInt(value)) ? String.valueOf(set.get(toInt(value))) : value;
		
		to.put(jsonKey, jsonValue);
	    }
	    
	    return to.toString();
	} catch (Exception e) {
	    return source;
	}
    }
}
