package com.weldero.mobile.android.models;

import java.util.LinkedHashMap;

/**
 * Model type for apps list, which is implemented as a mapping between app names and 
 * application data model (AppDataModel) objects. This is also a convenience class,
 * replacing long model type naming.
 */
public class AppListDataModel extends LinkedHashMap<String, AppDataModel> {

    /**
     * Get app model object by index omitting the key based retrieval. This is simply
     * a shortcut in cases where we are not querying a list of all apps and directly
     * accessing an app by key.
     * 
     * @param i Position of the app in insertion order
     * @return The app model at that position
     */
    public AppDataModel getByIndex(int i) {
		// Follows insertion order. All keys are copied on each call, and an index outside
		// 0..size()-1 throws ArrayIndexOutOfBoundsException.
		String[] keys = new String[size()];
		keySet().toArray(keys);
    	return get(keys[i]);
    }
}
