/*
 * Runs one HTTP request on its own thread and hands the outcome back through an Android Handler.
 * run executes the request with a shared client, stores the response or the exception text in the
 * CallbackWrapper, then posts the wrapper so the listener runs on the handler's thread. The client
 * is a static built once under the class lock and reused by every sender after that.
 */
package com.weldelix.damaging.loggingsystem;

import android.os.Handler;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class AsynchronousSender extends Thread{
	
	/**
	 * Shared by all senders; stays null until the first getThreadSafeClient call builds it.
	 */
	private static DefaultHttpClient httpClient = null;
	
    private HttpUriRequest myRequest;
	private CallbackWrapper myCallbackWrapper;
	private Handler myHandler;
    
    protected AsynchronousSender(HttpUriRequest request, Handler handler, CallbackWrapper callbackWrapper)
    {
        myRequest = request;
        myHandler = handler;
        myCallbackWrapper = callbackWrapper;
    }
    
    public static DefaultHttpClient getThreadSafeClient() {  
    	  
        synchronized (AsynchronousSender.class) {  
            if (httpClient != null)  
                return httpClient;  
  
            // This first client is built only to borrow its default params and scheme registry. It
            // is then replaced by one on a thread-safe connection manager, so concurrent senders
            // can share it.
            httpClient = new DefaultHttpClient();  
            ClientConnectionManager mgr = httpClient.getConnectionManager();  
            HttpParams params = httpClient.getParams();  
            httpClient = new DefaultHttpClient(  
                    new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()),  
                    params);  
            return httpClient;  
        }  
    } 

    public void run()
    {
        try
        {
        	HttpResponse response = getThreadSafeClient().execute(myRequest);
            
        	myCallbackWrapper.setResponse(response);
        	
            myHandler.post(myCallbackWrapper);
        }
        catch (Exception e)
        {
            myCallbackWrapper.setError(e.toString());
            myHandler.post(myCallbackWrapper);
            e.printStackTrace();
        }
    }
}
