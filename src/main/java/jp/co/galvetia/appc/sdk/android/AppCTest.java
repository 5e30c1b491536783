/*
 * A test screen for the SDK: it inflates R.layout.appc_test and fills the adviewLayout01 container
 * with a timestamp-drawing surface, two LinearFloatView items and two buttons. One button shows
 * the agreement dialog with a Yes listener that only cancels it. The other sends an ordered
 * broadcast and logs when the broadcast completes. onCreateDialog returns the helper's dialog only
 * for ids the helper recognises. The inner TestSurface redraws the current time on a background
 * thread every 50 ms while its surface exists.
 */
package jp.co.galvetia.appc.sdk.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velbeto.habit.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.galvetia.appc.sdk.android.utils.Logger;

public class AppCTest extends Activity {

	private static final String LOG_TAG_BASE = "appC";
	private static final String LOG_TAG_UTILITY = LOG_TAG_BASE + "-STARTER";
	private static final Logger LOGGER = new Logger(LOG_TAG_UTILITY);

	private final int FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT; // 左右、上下いっぱいの意
	private final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT; // ラベルなどの幅

	private AgreementDialogHelper agHelper = null;

	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	private final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		agHelper = new AgreementDialogHelper(this);
		
		setContentView(R.layout.appc_test);

		LinearLayout ll = (LinearLayout) findViewById(R.id.adviewLayout01);
		LinearFloatView v0 = new LinearFloatView(this, "A", "pink");
		LinearFloatView v1 = new LinearFloatView(this, "B", "green");
		ll.addView(v0);
		ll.addView(v1);

		// Index 0 places the surface before the views added above it; the height of 30 is in
		// pixels and matches the text baseline drawn in onDraw.
		ll.addView(new TestSurface(this), 0,
				new LinearLayout.LayoutParams(FILL_PARENT, 30));

		button_option2 = new Button(this);
		button_option2.setText("ダイアログ起動");

		button_option2.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Yes only cancels the dialog here, and this screen sets no No listener.
				DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				};
				
				agHelper.setOnClickListenerByYes(cl);
				agHelper.showDialog();

			}
		});

		button_option = new Button(this);
		button_option.setText("内部GID削除");

		button_option.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {


				Intent intent = new Intent(
						"jp.co.galvetia.appc.sdk.android.remote.command.gid.remove");
				// The anonymous receiver is the ordered broadcast's final result receiver, called
				// after every other receiver; the broadcast starts with result code RESULT_OK,
				// data r1 and an empty extras Bundle.
				sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {

						LOGGER.info(":network:remove id");
					
					}
				}, null, Activity.RESULT_OK, "r1", new Bundle());

			}
		});

		ll.addView(button_option2);
		ll.addView(button_option);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		// ダイアログの表示
		if(agHelper.isAgreementDialogID(id) ==  true ){
			
			return agHelper.alterOnCreateDialog(id);
		}else{
			return null;
		}
	}

	class TestSurface extends SurfaceView implements SurfaceHolder.Callback {

		private ScheduledExecutorService mSchedule;

		// 再描画の間隔（50msたったらdoDrawを呼び出す。）
		private Runnable repeatDraw = new Runnable() {
			public void run() {
				doDraw(getHolder());// 再描画
			}
		};

		// コンストラクタ
		public TestSurface(Context context) {
			super(context);

			// フォーカスを取得
			setFocusable(true);

			// コールバックメソッド設定
			getHolder().addCallback(this);

		}

		// 描画
		private void doDraw(SurfaceHolder holder) {
			// Each frame locks the whole surface, draws, then posts, and every lockCanvas must be
			// paired with unlockCanvasAndPost.
			Canvas canvas = holder.lockCanvas();// キャンバスをロック
			onDraw(canvas);
			holder.unlockCanvasAndPost(canvas);// ロック解除＆キャンバス転送
		}

		protected void onDraw(Canvas canvas) {
			/* ここからcanvasに描画命令を行う。 */
			canvas.drawColor(Color.BLACK);

			Paint paint = new Paint();
			paint.setColor(Color.GREEN);
			// A text size of 10 with a baseline at y 30 puts the timestamp on the bottom edge of
			// the 30-pixel-tall surface.
			paint.setTextSize(10);
			canvas.drawText(String.valueOf(System.currentTimeMillis()), 0, 30,
					paint);

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// 一度だけ描画
			doDraw(holder);

			// 繰り返し描画する
			mSchedule = Executors.newSingleThreadScheduledExecutor();
			// A zero initial delay means the first scheduled draw follows the direct one at once,
			// with one more every 50 ms after that.
			mSchedule.scheduleAtFixedRate(repeatDraw, 0, 50, TimeUnit.MILLISECONDS);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// 繰り返し描画を止める
			mSchedule.shutdown();
			// Waits up to one second so no scheduled draw touches the holder after this callback
			// returns; an interrupt simply ends the wait.
			try {
				// 描画中のタスクが終わるまで待つ
				mSchedule.awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// Cleared so the next surfaceCreated builds a fresh executor, since a shut-down
			// executor cannot accept new tasks.
			mSchedule = null;
		}
	}

	LinearLayout linearLayout;
	private Button button_option;
	private Button button_option2;
}
