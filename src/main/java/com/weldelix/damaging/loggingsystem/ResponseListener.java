/*
 * Receives the outcome of a background request: a response or an error text.
 */
package com.weldelix.damaging.loggingsystem;

import org.apache.http.HttpResponse;

public interface ResponseListener {
	public void onResponseReceived(HttpResponse response);

    public void onError(String errorString);
}
