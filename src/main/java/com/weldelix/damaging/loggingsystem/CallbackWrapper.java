/*
 * Carries one background request's outcome to a ResponseListener. The sender sets a response or an
 * error, then posts this wrapper, and run reports whichever applies.
 */
package com.weldelix.damaging.loggingsystem;

import org.apache.http.HttpResponse;

public class CallbackWrapper implements Runnable{

	private ResponseListener listener;
    private HttpResponse response;
    private String error;
    
    public CallbackWrapper(ResponseListener listener)
    {
        error = null;
        this.listener = listener;
    }
    
    public void run()
    {
        // A non-null error wins over any stored response.
        if(error != null)
        {
            listener.onError(error);
        } else {
            listener.onResponseReceived(response);
        }
    }

    public void setError(String e)
    {
        error = e;
    }

    public void setResponse(HttpResponse r)
    {
        response = r;
    }
    
}
