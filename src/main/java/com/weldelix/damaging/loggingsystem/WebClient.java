package com.weldelix.damaging.loggingsystem;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;

/**
 * Posts forms to the ad server. The server's base URL is the system property habit.adServer,
 * by default the app server; the page name is appended to it.
 */
public class WebClient {

	public static final String DEFAULT_SERVER = "http://apps.example/app/";

	/**
	 * Sends on its own thread; the listener is called on the main thread.
	 */
	public static void sendPost(String page, HttpEntity entity, ResponseListener listener) {
		HttpPost request = new HttpPost(System.getProperty("habit.adServer", DEFAULT_SERVER) + page);
		request.setEntity(entity);
		new AsynchronousSender(request, new Handler(Looper.getMainLooper()),
				new CallbackWrapper(listener)).start();
	}
}
