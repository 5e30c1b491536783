package com.weldelix.damaging;

import android.os.Environment;

import com.weldelix.damaging.loggingsystem.AsynchronousSender;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import device.Device;
import server.StandInServer;

/**
 * Starts the stand-in server once per JVM and points the app's settings at it; each test calls
 * setUp first. The server keeps running across Robolectric sandboxes, so the settings stay valid.
 */
public class Harness {
	public static StandInServer server;

	public static synchronized void setUp() throws Exception {
		if (System.getProperty("habit.adServer") == null)
			server = Device.serve();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a login left in flight by an earlier test would keep one of the shared client's connections
		Field client = AsynchronousSender.class.getDeclaredField("httpClient");
		client.setAccessible(true);
		client.set(null, null);
	}
}
