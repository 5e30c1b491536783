package com.weldelix.damaging;

import com.weldelix.damaging.loggingsystem.AsynchronousSender;

import java.lang.reflect.Field;

import org.cocos2d.nodes.CCDirector;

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
		Device.prepareHost();
		// the engine is static: no scene or touch delegate of an earlier test carries over
		CCDirector.sharedDirector().end();
		// a login left in flight by an earlier test would keep one of the shared client's connections
		Field client = AsynchronousSender.class.getDeclaredField("httpClient");
		client.setAccessible(true);
		client.set(null, null);
	}
}
