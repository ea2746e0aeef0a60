/*
 * Wraps the app's default shared preferences with save and load helpers, and each save commits
 * synchronously. Timestamps are stored under caller-given keys, and two fixed keys hold update
 * links. Lists are flattened into one "<s>"-joined string.
 */
package ru.telmenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

public class mySharedPreferences {
	
	Context context;
	SharedPreferences sPref;
	
	public mySharedPreferences(Context context) {
		this.context = context;
		sPref = PreferenceManager.getDefaultSharedPreferences(context);
	}		
	
	public void saveLastmod(String name, Long lm) {		
		SharedPreferences.Editor ed = sPref.edit();                
		ed.putLong(name, lm).commit();
	}
	
	public long loadLastmod(String name) {		
		// A key that was never saved reads as 0.
		return sPref.getLong(name, 0);	
	}
	
	public void saveUpdateUrl(String url) {		
		sPref.edit().putString("updateurl", url).commit();
	}
	
	public void saveLastUpdateUrl(String url) {		
		sPref.edit().putString("lastUpdateurl", url).commit();
	}
	
	// Stores the list as one string joined with "<s>"
	public void saveArrayList(String name, ArrayList<String> array){
		SharedPreferences.Editor editor = sPref.edit();
	    StringBuilder sb = new StringBuilder();
	    for (String s: array) sb.append(s).append("<s>");
	    // Drops the trailing separator, so ["a","b"] becomes "a<s>b<s>" and then "a<s>b", while an
	    // empty list stays "".
	    if (sb.length() >= 3) sb.delete(sb.length() - 3, sb.length());
	    editor.putString(name, sb.toString()).commit();
	  }
	  
	public ArrayList<String> loadArrayList(String name){
		// An absent key or a saved empty list gives "", which splits into one empty element.
		String[] strings =  sPref.getString(name, "").split("<s>");
		ArrayList <String> array = new ArrayList <String> ();
		array.addAll(Arrays.asList(strings));
	    return array;
	}
}
