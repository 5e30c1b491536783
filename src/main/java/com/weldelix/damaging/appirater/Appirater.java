/*
 * Counts uses of the app and asks the hosting Activity to show a rate-this-app dialog once enough
 * uses and enough days have passed since the last prompt. One shared instance holds the counters
 * and mirrors them in the private preferences file "preference" under the keys
 * APPIRATER_TOTAL_USES, APPIRATER_LAST_TIME and APPIRATER_RATED. init must run before checkRater,
 * because checkRater returns at once while the context is null. checkRater triggers showDialog
 * with APPIRATER_DIALOG_ID, and setBuilder builds the dialog for that id.
 */
package com.weldelix.damaging.appirater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velbeto.habit.R;

public class Appirater 
{
	public Context myContext;
	public int myDayWait;
	public int myUsesWait;
	public long myLastTime;
	public long myTotalUses;
	public boolean myRatedFlag;
	
	public static int APPIRATER_DIALOG_ID = 1001;
	public static Appirater _instance = null;
	
	public Appirater() {
		myContext = null;
		myDayWait = 0;
		myUsesWait = 0;
		myLastTime = 0;
		myTotalUses = 0;
		myRatedFlag = false;
	}
	
	public static Appirater getInstance() {
		if (_instance!=null) {
			return _instance;
		}
		_instance=new Appirater();
		return _instance;
	}
	
	/**
	 * Each call while unrated adds one use and saves it. It shows the dialog only when both the
	 * use gate and the day gate pass, and it resets both counters first.
	 */
	public void checkRater() {
		if (myContext==null)
			return;
		if (myRatedFlag)
			return;
		
		//	update # of executions
		myTotalUses++;
		SharedPreferences prefs=myContext.getSharedPreferences("preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("APPIRATER_TOTAL_USES", myTotalUses);
		editor.commit();
		
		// With myUsesWait at 5, the fifth call (myTotalUses 5) is the first to get past this gate.
		// A wait of 0 passes on every call.
		if (myUsesWait > myTotalUses)
			return;
		
		long now = System.currentTimeMillis();
		// A day wait of zero or less skips the time gate entirely.
		if (myDayWait>0) {
			// The 24L keeps the product in long arithmetic. A 3-day wait gives 259,200,000 ms, so
			// a prompt last shown 2 days ago still returns here.
			long daysAfter=24L*60*60*1000*myDayWait;
			if ((now-myLastTime)<daysAfter)
				return;
		}
		
		
		//  reset the last run time and # of uses
		myTotalUses=0;
		myLastTime=now;
		editor.putLong("APPIRATER_TOTAL_USES", myTotalUses);
		editor.putLong("APPIRATER_LAST_TIME", myLastTime);
		editor.commit();
		
		((Activity)myContext).showDialog(Appirater.APPIRATER_DIALOG_ID);
		
	}
	
	/**
	 * Loads the saved counters and the rated flag into the shared instance and keeps the context
	 * for later calls.
	 */
	public void init(Context context,int aDayWait,int aUsesWait)
	{
		myContext=context;
		myDayWait=aDayWait;
		myUsesWait=aUsesWait;
		SharedPreferences prefs=context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		myLastTime=prefs.getLong("APPIRATER_LAST_TIME", 0);
		myTotalUses=prefs.getLong("APPIRATER_TOTAL_USES",0);
		myRatedFlag=prefs.getBoolean("APPIRATER_RATED", false);
		// On the first run there is no saved time, so the current time is stored. This makes the
		// day wait count from first use.
		if (myLastTime == 0) 
		{
			myLastTime=System.currentTimeMillis();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("APPIRATER_LAST_TIME", myLastTime);
			editor.commit();
		}
		
	}
	
	/**
	 * Returns null for any id except APPIRATER_DIALOG_ID. The dialog cannot be dismissed with the
	 * back button and offers three choices.
	 */
	public AlertDialog setBuilder(int id)
	{
		AlertDialog dialog = null;
	
		if (id != APPIRATER_DIALOG_ID) 
		{
			dialog = null;
		}
		else
		{
				AlertDialog.Builder builder = new AlertDialog.Builder(this.myContext);
				CharSequence appName = myContext.getResources().getText(R.string.app_name);
				builder.setMessage(String.format(myContext.getResources().getText(R.string.appirater_message).toString(),appName))
					   .setCancelable(false)
					   .setPositiveButton(
					                      String.format(myContext.getResources().getText(R.string.appirater_yes).toString(),appName), 
					                      new DialogInterface.OnClickListener() 
					                      {
					                    	 // Accepting saves the rated flag, so checkRater never
					                    	 // prompts again, and then opens the store page for
					                    	 // this app's package.
					                    	 public void onClick(DialogInterface dialog, int id)
			                    			 {
			                    				myRatedFlag = true;
			        							SharedPreferences prefs=myContext.getSharedPreferences("preference", Context.MODE_PRIVATE);
			        							SharedPreferences.Editor editor = prefs.edit();
			        							editor.putBoolean("APPIRATER_RATED", myRatedFlag);
			        							editor.commit();
			                    				
				                    			 	dialog.cancel();
				                    				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myContext.getPackageName()));
				                    				myContext.startActivity(myIntent);
				                    			 }
					             		})
					   .setNeutralButton(myContext.getResources().getText(R.string.appirater_later), new DialogInterface.OnClickListener() {
					    	 // Only closes the dialog; checkRater already reset the counters
					    	 // before showing it.
					    	 public void onClick(DialogInterface dialog, int id)
	                    		 {
					    		 		dialog.cancel();
	                    		 }
					         })
		               .setNegativeButton(myContext.getResources().getText(R.string.appirater_no), new DialogInterface.OnClickListener() 
		               {
		            	   // Declining also saves the rated flag, which stops future prompts
		            	   // without opening the store.
		            	   public void onClick(DialogInterface dialog, int id) 
		            	   {
		            		   myRatedFlag = true;
		            		   SharedPreferences prefs=myContext.getSharedPreferences("preference", Context.MODE_PRIVATE);
		            		   SharedPreferences.Editor editor = prefs.edit();
		            		   editor.putBoolean("APPIRATER_RATED", myRatedFlag);
		            		   editor.commit();
		            		   dialog.cancel();
		            	   }
		               });
				dialog = builder.create();
		}
		
		return dialog;
	}

}
