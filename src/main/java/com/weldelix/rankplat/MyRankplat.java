/*
 * Keeps one shared object holding a player name, a "name decided" flag and a score cache for ten
 * boards, with the name and flag saved in private SharedPreferences under "name" and "nameFlag".
 * init must run first: it stores the context, starts RankPlatService and reloads the saved name
 * and flag. While the flag is 0, sendScore and showLeaderboard call the activity's showDialog, and
 * setBuilder builds the name prompt for that id. Otherwise scores go to the service as Intent
 * extras and the leaderboard opens as a web page. The prompt's buttons update and save the flag,
 * and OK with a name resends the cached scores.
 */
package com.weldelix.rankplat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.weldelix.rankplat.service.RankPlatService;
import com.weldelix.rankplat.util.RankPlatDataManager;

public class MyRankplat {
	
	public static MyRankplat _instance=null;
	
	/**
	 * Id passed to Activity.showDialog; setBuilder returns the prompt only for this value.
	 */
	public static int RANKPLAT_DIALOG_ID		=	2001;
	/*
	 * ************************************************
	 * *****REPLACE WITH YOUR RANKPLAT KEY   HERE***
	 *************************************************/
	public static String RANKPLAT_ID		        =	"YOUR_RANKPLAT_KEY";
	// Declare your total Score board and sequence here. 
	public static int[]	RANKPLAT_LEADERBOARD_MODE			={1,2,3,4,5,6,7,8,9,10};
	
	
	// Do not change
	public static long[]	myScoreRecorded		=	new long[10];
	/**
	 * Number of leading entries of myScoreRecorded and RANKPLAT_LEADERBOARD_MODE resent after a
	 * name is entered; it must stay at or below 10, the length of both arrays.
	 */
	public  int   		myRankingBoardCount;
	Context  			myContext					=	null;
	private MyRankplatDialog		dialogRankplat	=null;
	/**
	 * 0 until the prompt is answered; set to 1 by OK with a non-empty name or by Back, while Later
	 * leaves it unchanged.
	 */
	public int 			myUserNameInputFlag			=	0;
	public  String  	myUserName;
	/**
	 * Set to true only by showLeaderboard and false by sendScore, so the closing prompt opens the
	 * ranking page only when it was raised for the leaderboard.
	 */
	public	boolean		myShowLeaderboardFlag		= false;
	
	public static MyRankplat getInstance(){
		if (_instance!=null){
			return _instance;
		}
		else{
			_instance = new MyRankplat();
			return _instance;
		}
	}
	
	/**
	 * The context is later cast to Activity, so pass an Activity here.
	 */
	public void init(Context pContext){
		myContext=pContext;
		Intent service = new Intent(pContext, RankPlatService.class);
		pContext.startService(service);
		SharedPreferences settings = pContext.getSharedPreferences("name", Context.MODE_PRIVATE);
		myUserName= settings.getString("name", "");
		myUserNameInputFlag=settings.getInt("nameFlag",0);
	}
	
	public void setCount(int boardCount){
		myRankingBoardCount=boardCount;
	}
	
	/**
	 * num must be 0 to 9; the value is cached for the resend after a name is entered.
	 */
	public void setScore(int num, int score){
		myScoreRecorded[num]=score;
	}
	/**
	 * With the flag at 0 this score is neither sent nor kept; only values cached through setScore
	 * are resent. With a name, score 500 on board 3 goes out as extras mode=3L and score=500L plus
	 * the key, the name and an empty comment.
	 */
	public void sendScore(long pScore, long pBoardMode){
		if(myUserNameInputFlag==0){
			myShowLeaderboardFlag = false;
			((Activity)myContext).runOnUiThread(new Runnable(){
				public void run(){
					((Activity)myContext).showDialog(RANKPLAT_DIALOG_ID);
				}
			});
		}
		else{
        Intent serviceIntent = new Intent(myContext, RankPlatService.class);
        serviceIntent.putExtra("appKey", RANKPLAT_ID);
        serviceIntent.putExtra("userName", myUserName);
        serviceIntent.putExtra("mode", pBoardMode);
        serviceIntent.putExtra("score", pScore);
        serviceIntent.putExtra("comment", ""); 
        myContext.startService(serviceIntent);
		}
	}
	
	public void showLeaderboard(Activity pActivity){
		// Replaces the stored context, so the prompt and the later page launch use this activity.
		myContext=pActivity;
		Activity	mActivity =pActivity;
		if(myUserNameInputFlag==0){
			pActivity.runOnUiThread(new Runnable(){
				public void run(){
					myShowLeaderboardFlag=true;
					mActivity.showDialog(RANKPLAT_DIALOG_ID);
				}
			});
		}
		else{
			RankPlatDataManager instance = RankPlatDataManager.getInstance();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(instance.getRankingPageUrl(RANKPLAT_ID, 1)));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pActivity.startActivity(intent);
		}
	}
	/**
	 * Returns a new prompt for RANKPLAT_DIALOG_ID and null for any other id.
	 */
	public Dialog setBuilder(int id){
		Dialog 	dialog 	= null;
		if(id==RANKPLAT_DIALOG_ID){
			
	        // One dialog object listens to all three buttons, and onClick tells them apart by
	        // comparing views.
	        dialogRankplat=new MyRankplatDialog(myContext);
	        dialogRankplat.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialogRankplat.setContentView(com.velbeto.habit.R.layout.edit_name_dialog_rankplat);
	        Button btn 	= (Button)dialogRankplat.findViewById(com.velbeto.habit.R.id.dialog_btn_ok);
	        btn.setOnClickListener(dialogRankplat);
	        btn 	= (Button)dialogRankplat.findViewById(com.velbeto.habit.R.id.dialog_btn_later);
	        btn.setOnClickListener(dialogRankplat);
	        btn 	= (Button)dialogRankplat.findViewById(com.velbeto.habit.R.id.dialog_btn_back);
	        btn.setOnClickListener(dialogRankplat);
	        dialog = dialogRankplat;
	    }
	    return dialog;
	}
	class MyRankplatDialog extends Dialog implements View.OnClickListener {
	    public MyRankplatDialog(Context context){
	        super(context);
	        // Also overwrites the outer class's myContext with the dialog's context.
	        myContext=context;
	    	}
	    
	    @Override
	    public void onClick(View v) {
	        EditText name	= (EditText) findViewById(com.velbeto.habit.R.id.input_name_field);
	        Button btnOk	= (Button) findViewById(com.velbeto.habit.R.id.dialog_btn_ok);
	        Button btnLater	= (Button) findViewById(com.velbeto.habit.R.id.dialog_btn_later);
	        Button btnBack	= (Button) findViewById(com.velbeto.habit.R.id.dialog_btn_back);
	        // Back marks the prompt as answered without a name, so it is not shown again and the
	        // page is not opened.
	        if(v==btnBack)
	        {
	        	myUserNameInputFlag=1;
	        }
	        else if(v==btnOk){
	        	// An empty name leaves the flag at 0, yet the prompt is still saved and dismissed,
	        	// so it returns on the next call.
	        	if(name.getText().length()>0){
	        		myUserName=name.getText().toString();
	        		myUserNameInputFlag=1;
	        		// The flag is already 1, so each sendScore call takes the sending branch
	        		// instead of reopening the prompt.
	        		for(int i=0; i<myRankingBoardCount; i++){
	        			sendScore(myScoreRecorded[i], RANKPLAT_LEADERBOARD_MODE[i]);
	        		}
	        	}
	        }
	        // Runs for every button, so Later writes the existing name and flag back unchanged.
	        SharedPreferences settings = myContext.getSharedPreferences("name", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putInt("nameFlag", myUserNameInputFlag);
	        editor.putString("name", myUserName);
	        editor.commit();
	        if(dialogRankplat!=null)
	        	dialogRankplat.dismiss();
	        // OK and Later both open the page when the prompt came from showLeaderboard, even if
	        // no name was entered.
	        if((v!=btnBack)&&myShowLeaderboardFlag){
	        	RankPlatDataManager instance = RankPlatDataManager.getInstance();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(instance.getRankingPageUrl(RANKPLAT_ID, 1)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity)myContext).startActivity(intent);
	        }
	    	}
	    
	    @Override
	    public void onStop() {
	    }
	}

}
