/*
 * Keeps each edit field as a string "viewId,mode" under its key, and the getters split it again.
 * put(0, id, 1) stores "id,1", so getMode(0) gives 1; a key never put has no entry to split.
 */
package jp.co.telladex.asadtone;

import java.util.HashMap;
import java.util.Map;

/**
 * The edit fields named by the script: key to "viewId,mode".
 */
final class EditTextMap {
	private final Map<String,String> entries = new HashMap<String,String>();
	
	final void put(int key, int viewId, int mode){
		entries.put(String.valueOf(key), viewId + "," + mode);
	}
	
	final Map<String,String> getEntries(){
		return entries;
	}
	
	final int getViewId(int key){
		return field(key, 0);
	}
	
	final int getMode(int key){
		return field(key, 1);
	}
	
	private int field(int key, int index){
		return Integer.parseInt(ASadTone.splitFields(entries.get(String.valueOf(key)))[index]);
	}
}
