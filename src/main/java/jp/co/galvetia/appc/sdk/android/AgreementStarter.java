/*
 * Gates the host app behind an agreement dialog built by AgreementDialogHelper, then sends the
 * user onward and finishes. onCreate first registers matching Yes and No listeners. It then asks
 * AppControler which case applies: when isDisable() holds it jumps straight to the stored start-up
 * class, and when isInitialized() is false it shows the dialog. Otherwise it shows the dialog only
 * if the launching Intent carries a redirect_class extra. Forwarding tries redirect_class first
 * and the class saved by AppPreference.loadStartUpClass second, and dialog creation is handed to
 * the helper through onCreateDialog.
 */
package jp.co.galvetia.appc.sdk.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.co.galvetia.appc.sdk.android.preference.AppControler;
import jp.co.galvetia.appc.sdk.android.preference.AppPreference;
import jp.co.galvetia.appc.sdk.android.utils.Logger;

public class AgreementStarter extends Activity {

	/**
	 * Created in onCreate with this Activity; it holds both listeners and builds the dialog that
	 * onCreateDialog returns.
	 */
	private AgreementDialogHelper agHelper = null;

	private static final String LOG_TAG_BASE = "appC";
	private static final String LOG_TAG_UTILITY = LOG_TAG_BASE + "-STARTER";
	private static final Logger LOGGER = new Logger(LOG_TAG_UTILITY);

	private final static int FP = ViewGroup.LayoutParams.FILL_PARENT;

	private final static int WC = ViewGroup.LayoutParams.WRAP_CONTENT;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both listeners are registered right after the helper is built, so they are in place
		// before any showDialog call further down.
		agHelper = new AgreementDialogHelper(this);

		// ログソートをOKした場合
		agHelper.setOnClickListenerByYes(
				new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Bundle extras = getIntent().
								getExtras();
						
						String rdest = null;
						
						if( extras != null ){
						
							rdest = extras.
									getString("redirect_class");
						}
						
						// There are three outcomes: an empty redirect_class returns RESULT_OK with
						// CPI_SDK_AGREEMENT_DONE set to true to the caller, a non-empty one starts
						// that class, and a missing extra falls through to the start-up class.
						if( rdest != null ){
							
							// redirect_classが空の場合
							// 呼び出し元へ結果を返す
							if( rdest.
									equals("") == true ){
								
								Intent result = new Intent();
								result.putExtra("CPI_SDK_AGREEMENT_DONE", true);
								setResult(Activity.RESULT_OK, result);
								
								finish();
								return;
							}
						
							// メインアクティビティー以外の場合
							// 配送処理を行う

							Intent redirect = new Intent();
							// setClassName with a Context resolves rdest inside this app's own
							// package, so the extra must hold a fully qualified class name from
							// this app.
							redirect.setClassName(AgreementStarter.this,
									rdest);
							
							startActivity(redirect);
						
							finish();
						
							return;
							
						}
						
						// メインアクティビテーの用の配送処理
						
						Intent startUpIntent = new Intent();
						
						String startUpClass = AppPreference.
								loadStartUpClass(AgreementStarter.this);
						
						// When nothing was saved or the saved name is empty, no activity is
						// started, but the starter still finishes.
						if( startUpClass != null ){
							
							if( startUpClass.
									equals("") ==  false ){
							
								startUpIntent.setClassName(AgreementStarter.this,
										AppPreference.
										loadStartUpClass(
												AgreementStarter.this));
							
								startActivity(startUpIntent);
							}
						}
						
						finish();
						
						return;
					}
					
				}
		);
		
		// ログソートをNOした場合の定義
		agHelper.setOnClickListenerByNo(
				new DialogInterface.OnClickListener(){

					// Routes exactly as the Yes listener does, so declining also returns
					// CPI_SDK_AGREEMENT_DONE as true or continues to the same target.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Bundle extras = getIntent().
								getExtras();
						
						String rdest = null;
						
						if( extras != null ){
						
							rdest = extras.
									getString("redirect_class");
						}
						
						if( rdest != null ){
							
							// redirect_classが空なら呼び出し元へ結果を返し
							// それ以外は指定クラスへ配参する
							if( rdest.
									equals("") == true ){
								
								Intent result = new Intent();
								result.putExtra("CPI_SDK_AGREEMENT_DONE", true);
								setResult(Activity.RESULT_OK, result);
								
								finish();
								return;
							}

							Intent redirect = new Intent();
							redirect.setClassName(AgreementStarter.this,
									rdest);
							
							startActivity(redirect);
							
							finish();
							return;
						}
						
						// メインアクティビティーへ配参する
						Intent startUpIntent = new Intent();
						
						String startUpClass = AppPreference.
								loadStartUpClass(AgreementStarter.this);
						
						if( startUpClass != null ){
							
							if( startUpClass.
									equals("") ==  false ){
							
								startUpIntent.setClassName(AgreementStarter.this,
										AppPreference.
										loadStartUpClass(
												AgreementStarter.this));
							
								startActivity(startUpIntent);
							}
						}
						
						finish();
						return;
						
					}
					
				}
		);
		
		// 初回起動の際の設定かチェックを行う
		AppControler control = AppControler.
				getInstance(this, new Intent(""));
		
		// ログ送信拒否がされていたら即、遷移先へ配送
		if ( control.isDisable() ) {

			Intent startUpIntent = new Intent();

			String startUpClass = AppPreference
					.loadStartUpClass(AgreementStarter.this);

			if (startUpClass != null) {

				if (startUpClass.equals("") == false) {

					startUpIntent.setClassName(AgreementStarter.this,
							AppPreference.loadStartUpClass(AgreementStarter.this));

					startActivity(startUpIntent);
				}
			}

			finish();
			return;
		}

		// SDKの初期化処理が行われていない場合
		// ダイアログ表示
		if( control.isInitialized() == false ){
			
			// An empty full-screen layout is set as content so the activity has a blank view
			// behind the dialog.
			LinearLayout cv = new LinearLayout(this);
			
			cv.setLayoutParams(new LinearLayout.LayoutParams(FP, FP));
			
			setContentView(cv);
			
			agHelper.showDialog();
			
			return;
		}
		
		// SDKの初期化処理が行われている場合
		if( (control.isInitialized() == true &&
				control.isPermittedLogSend() == true) ||
				(control.isInitialized() == true &&
				control.isPermittedLogSend() == false) ){
			
			Bundle extras = getIntent().
					getExtras();
			
			String rdest = null;
			
			if( extras != null ){
			
				rdest = extras.
						getString("redirect_class");
			}
			
			// メイン以外のクラスでコールされていたら
			// ダイアログを返す
			if( rdest != null ){
			
				LinearLayout cv = new LinearLayout(this);
				
				cv.setLayoutParams(new LinearLayout.LayoutParams(FP, FP));
				
				setContentView(cv);
				
				agHelper.showDialog();
			
				return;
			}
			
			// redirect_classの指定が無い場合
			// ユーザアプリへ戻す
			
			Intent startUpIntent = new Intent();
			
			// Without redirect_class, the user goes straight to the start-up class and sees no
			// dialog.
			String startUpClass = AppPreference.
					loadStartUpClass(this);
			
			if( startUpClass != null ){
				
				if( startUpClass.
						equals("") ==  false ){
				
					startUpIntent.setClassName(this,
							AppPreference.
							loadStartUpClass(
									this));
				
					startActivity(startUpIntent);
				}
			}
			
			finish();
		}
	}

	/**
	 * Every dialog id is passed to the helper unfiltered, unlike AppCTest, which first checks
	 * isAgreementDialogID.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return agHelper.
				alterOnCreateDialog(id);
	}
}
