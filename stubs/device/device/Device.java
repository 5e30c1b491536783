// Stand-in for the device: the start's part that starts the stand-in server on a free loopback port, points
// the app's settings at it, launches MainActivity under Robolectric (640x960 px), runs the services the app
// starts, plays an input file and at the end writes a PNG of the window and prints the running scene's layers.
// Run: mvn -B test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false -Dinput=stubs/device/start.txt -Dshot=target/screen.png
// Input lines ("#" starts a comment): "tap X Y" (window pixels, y down, to the activity), "back", "wait MS",
// "type ID TEXT" and "click ID" (a view by id in the showing dialog, else in the activity; android ids too,
// e.g. button1 for an alert's positive button), "open URL" (fetch a page, as the browser would, and print
// it), "while LAYER" ... "end" (repeat the lines between while that layer's class, by simple name, runs).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.weldelix.damaging.MainActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
	private int startId = 0;
	private MainActivity activity;

	/** Starts the stand-in server on a free loopback port and points the settings at it. */
	public static StandInServer serve() throws Exception {
		StandInServer server = new StandInServer();
		int port = server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("habit.adServer", "http://127.0.0.1:" + port + "/app/");
		System.setProperty("habit.appcServer", "http://127.0.0.1:" + port + "/appc/");
		return server;
	}

	/** Sets up what the host lacks: media data for the sounds and mounted external storage. */
	public static void prepareHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void start() throws Exception {
		StandInServer server = serve();
		prepareHost();
		try {
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			idle(500);
			String input = System.getProperty("input");
			if (input != null) {
				List<String[]> lines = new ArrayList<>();
				for (String line : Files.readAllLines(Paths.get(input))) {
					String[] w = line.replaceAll("#.*", "").trim().split("\\s+", 3);
					if (!w[0].isEmpty())
						lines.add(w);
				}
				play(lines, null);
			}
			idle(500);
			View window = activity.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "target/screen.png"))) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			for (CCNode layer : CCDirector.sharedDirector().getRunningScene().getChildren())
				System.out.println("layer: " + layer.getClass().getName());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("habit.adServer");
			System.clearProperty("habit.appcServer");
			server.stop();
		}
	}

	// a "while LAYER" ... "end" block repeats, each line only while that layer runs
	private void play(List<String[]> lines, String layer) throws Exception {
		for (int i = 0; i < lines.size(); i++) {
			String[] w = lines.get(i);
			if (w[0].equals("while")) {
				int end = i;
				while (!lines.get(++end)[0].equals("end"))
					;
				while (running(w[1]))
					play(lines.subList(i + 1, end), w[1]);
				i = end;
			} else if (layer == null || running(layer)) {
				run(w);
			}
		}
	}

	private boolean running(String layer) {
		for (CCNode node : CCDirector.sharedDirector().getRunningScene().getChildren())
			if (node.getClass().getSimpleName().equals(layer))
				return true;
		return false;
	}

	private void run(String[] w) throws Exception {
		System.out.println("device: " + String.join(" ", w));
		switch (w[0]) {
		case "tap":
			touch(MotionEvent.ACTION_DOWN, Float.parseFloat(w[1]), Float.parseFloat(w[2]));
			idle(20);
			touch(MotionEvent.ACTION_UP, Float.parseFloat(w[1]), Float.parseFloat(w[2]));
			idle(40);
			break;
		case "back":
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			idle(100);
			break;
		case "wait":
			idle(Long.parseLong(w[1]));
			break;
		case "open":
			try (InputStream in = new URL(w[1]).openStream()) {
				System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			break;
		case "type":
			((TextView) find(w[1])).setText(w.length > 2 ? w[2] : "");
			break;
		case "click":
			find(w[1]).performClick();
			idle(100);
			break;
		default:
			throw new IllegalArgumentException("unknown input: " + String.join(" ", w));
		}
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	private View find(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
				: activity.getWindow().getDecorView();
		int id = activity.getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
		View view = id != 0 ? root.findViewById(id) : null;
		if (view == null)
			view = root.findViewById(activity.getResources().getIdentifier(name, "id", "android"));
		if (view == null)
			throw new IllegalArgumentException("no view " + name);
		return view;
	}

	// advances the main looper in steps, giving background threads real time in between, and starts
	// the services the app asked for (Robolectric only records startService), listing them as running
	private void idle(long ms) throws Exception {
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(4);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Class<?> cls = Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> service = services.get(cls);
				if (service == null) {
					service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
					services.put(cls, service);
					ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
					info.service = intent.getComponent();
					running.add(info);
					shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
				}
				service.withIntent(intent).startCommand(0, ++startId);
			}
		}
	}
}
