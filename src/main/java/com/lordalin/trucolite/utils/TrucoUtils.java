/*
 * Static helpers shared across the app: screen metrics used for dip conversion and ad visibility,
 * locale setup from the "lang" preference, phrase lists loaded from string arrays, package version
 * lookup, a device id with a persisted random fallback, and whole-stream reading.
 */
package com.lordalin.trucolite.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.view.View;

import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.enums.TalkAction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TrucoUtils {
	/**
	 * Null until initTalkResources runs; TalkUtils.getTalk falls back to it.
	 */
	public static HashMap<TalkAction, List<String>> talks;
	public static int width;
	public static int height;
	/**
	 * width, height and density start at 0, so dipToPixel returns 0 and the ad helpers do nothing
	 * until they are assigned.
	 */
	public static float density;
	
	/**
	 * Truncates toward zero: 10 dip at density 1.5 gives 15, 3 dip gives 4.5 and so 4.
	 */
	public static int dipToPixel(float dip) {
	    return (int) (dip * density);
	}
	
	/**
	 * Applies the stored "lang" (default "en") by changing the resources' configuration object in
	 * place.
	 */
	public static void updateConf(Context context,Resources resources){
		SharedPreferences prefs = context.getSharedPreferences("TrucoPrefs", Activity.MODE_PRIVATE);
		String lang = prefs.getString("lang", "en");
		
		Configuration conf = resources.getConfiguration();
		Locale loc = new Locale(lang);
		conf.locale = loc;
		resources.updateConfiguration(conf, resources.getDisplayMetrics());
		
	}

	/**
	 * With no saved "lang", the device language is used if it is "es" or "en", else "en" (a "fr"
	 * device gets "en"); the choice is saved so later updateConf calls see the same value.
	 */
	public static void updateConfInit(Context context,Resources resources){
		SharedPreferences prefs = context.getSharedPreferences("TrucoPrefs", Activity.MODE_PRIVATE);
		String locale = Locale.getDefault().getLanguage();
		String lang = prefs.getString("lang", null);
		
		if (lang == null){
			if ("es".equals(locale) || "en".equals(locale)){
				lang = locale;
			}else{
				lang = "en";
			}
		}
		
		Configuration conf = resources.getConfiguration();
		Locale loc = new Locale(lang);
		conf.locale = loc;
		prefs.edit().putString("lang", lang).commit();
		resources.updateConfiguration(conf, resources.getDisplayMetrics());
		
	}

    /**
     * Decodes the file at full size with no scaling; returns null if decoding fails or throws.
     */
    public static Bitmap createBitmapResized(String path){

    	Bitmap bitmap = null;
    	
		try {
			bitmap = BitmapFactory.decodeFile(path);
		} catch (Exception e) {}
		
		return bitmap;
    }
	
    /**
     * Builds a fresh map on each call and replaces the static reference, so calling again after a
     * locale change reloads the phrases in the new language.
     */
    public static void initTalkResources(Resources resources){
    	HashMap<TalkAction, List<String>> talks = new HashMap<TalkAction, List<String>>();
    	talks.put(TalkAction.ENVIDO, Arrays.asList(resources.getStringArray(R.array.envido)));
    	talks.put(TalkAction.REALENVIDO, Arrays.asList(resources.getStringArray(R.array.realenvido)));
    	talks.put(TalkAction.FALTAENVIDO, Arrays.asList(resources.getStringArray(R.array.faltaenvido)));
    	talks.put(TalkAction.TRUCO, Arrays.asList(resources.getStringArray(R.array.truco)));
    	talks.put(TalkAction.RETRUCO, Arrays.asList(resources.getStringArray(R.array.retruco)));
    	talks.put(TalkAction.VALECUATRO, Arrays.asList(resources.getStringArray(R.array.valecuatro)));
    	talks.put(TalkAction.QUIERO, Arrays.asList(resources.getStringArray(R.array.quiero)));
    	talks.put(TalkAction.NOQUIERO, Arrays.asList(resources.getStringArray(R.array.noquiero)));
    	talks.put(TalkAction.FLOR, Arrays.asList(resources.getStringArray(R.array.flor)));
    	talks.put(TalkAction.CONTRA_FLOR, Arrays.asList(resources.getStringArray(R.array.contraflor)));
    	talks.put(TalkAction.CONTRA_FLOR_AL_RESTO, Arrays.asList(resources.getStringArray(R.array.contrafloralresto)));
    	talks.put(TalkAction.FLOR_NOQUIERO, Arrays.asList(resources.getStringArray(R.array.flornoquiero)));
    	talks.put(TalkAction.MAZO, Arrays.asList(resources.getStringArray(R.array.mazo)));
    	talks.put(TalkAction.TRUCO_AGAIN, Arrays.asList(resources.getStringArray(R.array.trucoagain)));
    	talks.put(TalkAction.THINK, Arrays.asList(resources.getStringArray(R.array.think)));
    	talks.put(TalkAction.LUCK, Arrays.asList(resources.getStringArray(R.array.luck)));
    	talks.put(TalkAction.TRUCOQUIEROBEFORE, Arrays.asList(resources.getStringArray(R.array.trucoquierobefore)));
    	talks.put(TalkAction.TRUCONOQUIEROBEFORE, Arrays.asList(resources.getStringArray(R.array.truconoquierobefore)));
    	talks.put(TalkAction.POSSIBLECARDS, Arrays.asList(resources.getStringArray(R.array.possibleCards)));
    	
    	TrucoUtils.talks = talks;
    }

    /**
     * Returns "" when the package is not found.
     */
    public static String getVersionName(PackageManager manager) {
        String name = "";

		try {
			name = manager.getPackageInfo("com.lordalin.trucolite.activities", PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
        
        return name;
    }

    /**
     * Returns 0 when the package is not found.
     */
    public static int getVersionCode(PackageManager manager) {
        int code = 0;

		try {
			code = manager.getPackageInfo("com.lordalin.trucolite.activities", PackageManager.GET_META_DATA).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
        
        return code;
    }

    /**
     * Prefers the system ANDROID_ID; if it is missing or empty, uses the id stored under
     * "androidId", generating 20 random characters on first use. The random default is built on
     * every such call but only kept when nothing is stored, and the id is written back each time.
     */
    public static String getAndroidId(Activity activity) {
		String id = null;
		try {
			id = Settings.System.getString(activity.getContentResolver(),Settings.System.ANDROID_ID);
		} catch (Exception e) {}
		
		if (id == null || id.equals("")){
			SharedPreferences prefs = activity.getSharedPreferences("TrucoPrefs", Activity.MODE_PRIVATE);
			id = prefs.getString("androidId", generateRandom(20));
			prefs.edit().putString("androidId", id).commit();	
		}
		
		return id;
	}
	 
	/**
	 * Each character first picks one of three classes with equal chance: digits (48–57), lowercase
	 * (97–122) or uppercase (65–90). Since Math.random() is below 1, the case value is 0 to 2 and
	 * the default branch is never reached.
	 */
	private static String generateRandom(int length) {
	    char[] pw = new char[length];
	    int x = 0;
	    int c = 0;
	    for (x = 0; x < length; x++) {
	        switch ((int)(Math.random() * 3)) {
	                case 0: c = (int)(Math.random() * 10) + 48; break;
	                case 1: c = (int)(Math.random() * 26) + 97; break;
	                case 2: c = (int)(Math.random() * 26) + 65; break;
	                default: c = (int)(Math.random() * 26) + 65; break;
	        }
	        pw[x] = (char)c;
	    }   
	    return new String(pw);
	}
	   
	/**
	 * A null stream gives "". Line breaks are dropped, so "{\n}\n" becomes "{}"; the stream is
	 * closed even when reading throws.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {

		String line = "";
		
		if (is != null) {
            StringBuilder sb = new StringBuilder();
            

			try {
				
				BufferedReader read = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				
				while ((line = read.readLine()) != null) {
				sb.append(line);
				}
			} finally {
				
			is.close();
			
			}
			
			line = sb.toString();
		
		} else{
		
			line = "";        
		
		}
		
		return line;
		
	}

	/**
	 * Acts only on 240x320 screens; other sizes and a null view are left alone.
	 */
	public static void hideAd(View ad) {
		if (ad != null){
			if (width == 240 && height == 320){
				ad.setVisibility(View.GONE);					
			}
		}
	}
	/**
	 * Same size rule as hideAd, restoring the view on 240x320 screens only.
	 */
	public static void showAd(View ad) {
		if (ad != null){
			if (width == 240 && height == 320){
				ad.setVisibility(View.VISIBLE);					
			}
		}
	}
}
