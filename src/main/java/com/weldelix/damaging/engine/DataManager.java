/*
 * Lazily created single instance that wraps the private preferences file "Preferences", taken from
 * the cocos2d director's activity. It reads int or String values with a caller-supplied default
 * and commits each save synchronously.
 */
package com.weldelix.damaging.engine;

import android.content.Context;
import android.content.SharedPreferences;

import org.cocos2d.nodes.CCDirector;

public class DataManager {
	
	static DataManager _instance = null;
	public SharedPreferences sharedpref;
	
	/**
	 * The director must already hold an activity when shareInstance is first called, because the
	 * constructor fetches it here.
	 */
	public DataManager(){

		sharedpref = CCDirector.sharedDirector().getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	}
	
	public int getData(String key, int defaultNumber) 
	{
		return sharedpref.getInt(key, defaultNumber);
	}
	
	public String getData(String key, String defaultString) 
	{
		return sharedpref.getString(key, defaultString);
	}
	
	public void saveData(String key, int value)
	{
		sharedpref.edit().putInt(key, value).commit();
	}
	
	public void saveData(String key, String value)
	{
		sharedpref.edit().putString(key, value).commit();
	}
	
	public static DataManager shareInstance() 
	{
		if (_instance == null)
			_instance = new DataManager();
		return _instance;
	}
}
