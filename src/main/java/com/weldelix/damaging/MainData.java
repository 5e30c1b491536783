/*
 * Holds game-wide flags as static fields and keeps the sound and paid settings in the private
 * "preference" SharedPreferences file. shareInstance builds the single instance lazily, and its
 * constructor loads FlagSound from storage. It must run before getFlagSound reflects the stored
 * choice, as the base activity's onCreate arranges. setSoundOn and setSoundOff write the
 * preference and the static flag together.
 */
package com.weldelix.damaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class MainData {
	static MainData _instance = null;

	public static boolean FlagSound;
	public static boolean GameOverFlag = false;
	public static int GameOverType = 0;
	public static int GameMode = 0;
	public static boolean UseJapan = false;
	public static float TimeScore = 0.0f;
	public static int KnockScore = 0;

	public static final String KEY_SOUND = "puyoponyo_Sound";
	public static final String KEY_PAID = "puyoponyo_Paid";
	public static final String KEY_INIT = "puyoponyo_Init";

	public MainData() {
		SharedPreferences pref = Puyoponyo.getInstance().getSharedPreferences(
				"preference", Context.MODE_PRIVATE);
		// With nothing saved yet, sound defaults to on.
		FlagSound = pref.getBoolean(KEY_SOUND, true);

		// A missing key reads as true, so this branch runs only when a false init flag has been
		// stored.
		boolean init = pref.getBoolean(KEY_INIT, true);
		if (!init) {
			pref.edit().putBoolean(KEY_SOUND, true);
			pref.edit().putBoolean(KEY_PAID, false);
			pref.edit().putBoolean(KEY_INIT, true);
			pref.edit().commit();
			FlagSound = true;
		}
	}

	public static MainData shareInstance() {
		if (_instance == null) {
			_instance = new MainData();
		}
		return _instance;
	}

	public static boolean getFlagSound() {
		return FlagSound;
	}

	public static void setSoundOn() {
		SharedPreferences pref = Puyoponyo.getInstance().getSharedPreferences(
				"preference", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean(KEY_SOUND, true);
		edit.commit();
		FlagSound = true;
	}

	public static void setSoundOff() {
		SharedPreferences pref = Puyoponyo.getInstance().getSharedPreferences(
				"preference", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean(KEY_SOUND, false);
		edit.commit();
		FlagSound = false;
	}

	public boolean isPaidVersion() {
		SharedPreferences pref = Puyoponyo.getInstance().getSharedPreferences(
				"preference", Context.MODE_PRIVATE);
		boolean result = pref.getBoolean(KEY_PAID, false);
		return result;
	}

	/**
	 * Only ever sets the paid flag; nothing here clears it, and isPaidVersion rereads it from
	 * storage on each call instead of caching it.
	 */
	public static void SetPayedVersion() {
		SharedPreferences pref = Puyoponyo.getInstance().getSharedPreferences(
				"preference", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean(KEY_PAID, true);
		edit.commit();
	}
}
