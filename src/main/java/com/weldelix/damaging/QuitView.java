/*
 * Shows the exit-confirmation dialog with a title, a message, OK and Cancel buttons, and a slot
 * for a pop-up ad. In onCreate it sets up the views and wires OK to the listener given through
 * setOnDialogOk and Cancel to cancel(). It then starts a worker thread that requests the ad view
 * sized to the ad frame. The worker passes any view it gets to mHandler, which adds it to the
 * frame and makes the frame visible.
 */
package com.weldelix.damaging;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.waps.AppConnect;

import com.velbeto.habit.R;

public class QuitView extends Dialog{
	private OnDialogOk mOnDialogOk;
	private Context mContext;
	private Button mDialogOk;
	private Button mDialogCancel;
	public static final int OK_RESULT_CODE = 1;
	public static final int CANCEL_RESULT_CODE = 0;
	private TextView titleView;
	private TextView contentView;
	private FrameLayout mFrameLayout;
	// Shows the pop-up ad view built on the worker thread
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// The no-argument Handler is bound to the looper of the thread that built the dialog,
        	// so the ad view is attached on that thread and not on the worker.
        	mFrameLayout.addView((View) msg.obj);
        	mFrameLayout.setVisibility(View.VISIBLE);
        }
	};
	
	
	public QuitView(Context context) {
		super(context, R.style.Theme_CustomDialog);
		this.mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dialog);
		
		mDialogOk = (Button) findViewById(R.id.dialog_ok);
		mDialogCancel = (Button) findViewById(R.id.dialog_cancel);
		titleView = (TextView) findViewById(R.id.dialog_title);
		contentView = (TextView) findViewById(R.id.dialog_content);

		mFrameLayout = (FrameLayout) findViewById(R.id.pop_content); 
		
		titleView.setText(mContext.getResources().getString(R.string.dialog_titile));
		contentView.setText(mContext.getResources().getString(R.string.dialog_exit_confirm));
		
		mDialogOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK does not dismiss the dialog by itself; the listener decides what happens, and
				// with no listener set the button does nothing.
				if(mOnDialogOk != null) {
					mOnDialogOk.onOk();
				}
			}
		});

		mDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() dismisses the dialog and fires any cancel listener registered on it.
				cancel();
			}
		});
		
        // The ad request runs off the UI thread; a null result is dropped, so the frame is left as
        // the layout defined it.
        new Thread() {
        	@Override
        	public void run() {
        			View adsView = AppConnect.getInstance(mContext).getPopAdView(mContext,mFrameLayout.getMeasuredWidth(),mFrameLayout.getMeasuredHeight()); 

        			if(adsView != null){
        				    Message msg = new Message();                  
        				    msg.what= 1;                     
        				    msg.obj = adsView;
        				    mHandler.sendMessage(msg);    
        			}
        	}
        }.start();
		
	}

	public interface OnDialogOk {
		public void onOk();
	}
	
	/**
	 * The listener is read at click time, so it can be set before or after the dialog is shown.
	 */
	public void setOnDialogOk( OnDialogOk mOnDialogOk) {
		this.mOnDialogOk = mOnDialogOk;
	}
}
