/*
 * Checks a name against a fixed lowercase word list. The name is lowercased and split on single
 * spaces, and each piece must equal a listed word exactly, so a listed word inside a longer piece,
 * or joined by punctuation, is not matched.
 */
package com.lordalin.truco.utils;

import java.util.Arrays;
import java.util.List;

public class InsultsDetector {
    public static final String[] INSULTS = new String[] {
		    "puta", "concha", "pija", "cojer", "trola", "trolo", "puto", "trolita", "coger", "cojo",
		    "pijazo", "pijita", "verga", "garcha", "vagina",
		    "pelotudo", "vergazo", "forro", "conchudo", "parió", "pario",
		    "idiota" , "pene" , "culear" , "anal" , "ano", "pendejo", "sorete", "pajero", "paja", "gay",
		    "chota"
    };
    
    // Returns true when no word of the name is an insult.
    public static boolean hasInsult(String name) {
	// A null name throws here. Two adjacent spaces produce an empty piece, which matches no listed
	// word.
	String[] tmp = name.toLowerCase().split(" ");
	List<String> list = Arrays.asList(INSULTS);
	
	for (String part : tmp) {
	    for (String item : list) {
		if (item.equals(part) || isMeasure(part)) {
		    // LogUtil.i only writes when test mode is on.
		    LogUtil.i("Name changed faild: " + part);
		    return false;
		}
	    }
	}
	
	return true;
    }

    private static boolean isMeasure(String part) {
	return false;
    }
}
