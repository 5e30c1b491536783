/*
 * Logs the app in to an ad server and applies the XML reply to the app's ad state. The login post
 * sends the package name, version, OS release and language, plus a device id once one has been
 * stored. UserLogin parses the reply: it stores the device id, picks the first usable house ad and
 * dialog ad, passes each ad network's settings to AdvertisementManager, and saves icon ads. House
 * ad data lives in the private preferences file "preference", and its image lives in the file
 * HOUSE_BITMAP, which DownloadImageTask refills when the image URL changes. init must run before
 * the reply arrives, because the reply handler uses the AdvertisementManager that init creates;
 * the process* methods then act on flags that setcanshowHouseAds and the click listeners set.
 */
package com.weldelix.damaging.loggingsystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.velbeto.habit.R;
import com.weldelix.damaging.Puyoponyo;
import com.weldelix.damaging.Util;
import com.weldelix.damaging.advertisementmanager.AdvertisementManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Central state for the house ad, the dialog ad and the ad network settings that come back from
 * the login post. houseAdsState holds SHOWHOUSE, HIDEHOUSE or HIDEBROWSER, and stays 0 until the
 * first show or hide.
 */
public class LoggingSystem {
	public static int SHOWHOUSE = 1;
	public static int HIDEHOUSE = 2;
	public static int HIDEBROWSER = 3;
	/**
	 * Milliseconds a shown house ad stays up before processHouseAds hides it.
	 */
	private static int SHOW_HOUSE_ADS_DURATION = 4000;
	private static int HOUSEADSVIEW = 1;
	public AdvertisementManager m_advertisementManager;
	public Intent launchBrowser;
	public Context m_context;
	/**
	 * Server-assigned id read back from preference key "id"; it stays null until a stored id is
	 * found at login.
	 */
	public String device_id = null;
	public String packagename, packageversionname, OSversion, lang;
	public CharSequence m_dialogadtext = "";
	public String m_dialogadlink = "";
	/**
	 * Minimum minutes between dialog ads; 0 stops showDialog from ever showing one.
	 */
	public int m_dialogadfreq = 0;
	/**
	 * Set by init and by an accepted dialog ad, and cleared by showDialog, so each setting gives
	 * showDialog one chance to show.
	 */
	public boolean m_dialogadflag = false;
	/**
	 * Settings from each ad network element of the reply; a child missing from a later reply
	 * leaves the earlier value in place.
	 */
	public String m_appbankapikey = "";
	public String m_appbankspotID = "";
	public int m_appbankratio = 0;
	public String m_nendapikey = "";
	public String m_nendspotID = "";
	public int m_nendratio = 0;
	public String m_imobilepublisherID = "";
	public int m_imobilemediaID = 0;
	public int m_imobilespotID = 0;
	public int m_imobileratio = 0;
	public String m_appcmediakey = "";
	public int m_appcratio = 0;
	public String m_admobpublisherID = "";
	public int m_admobratio = 0;
	public String m_adwhirlkey = "";
	public int m_adwhirlratio = 0;
	public String m_wingItId = "";
	public int m_wingItRatio = 0;
	/**
	 * Minimum minutes between house ad showings; 0 means showHouseAds never shows one.
	 */
	public int m_houseAdsFreq = 0;
	/**
	 * Wall-clock milliseconds of the last showing, persisted as HOUSE_ADS_LAST_TIME.
	 */
	public long m_houseAdsLastTime = 0;
	public String m_houseAdsLinkURL = "";
	public String m_houseAdsImageURL = "";
	public Bitmap m_houseAdsBitmap = null;
	/**
	 * True while a DownloadImageTask is running, so readHouseAdsHistory does not start a second
	 * download.
	 */
	public Boolean m_loadingAdsBitmap = false;
	/**
	 * Time the ad went on screen, or 0 when it is not showing; processHouseAds and detectHouseAds
	 * test it.
	 */
	public long m_houseAdsShowTime = 0;
	public ImageView m_houseAdsView = null;
	public int houseAdsState = 0;
	
	public String m_iconadimage, m_iconadlink;
	private FrameLayout myRootlayout;
	/**
	 * Pixel size and top-left position of the ad image, computed by CreateHouseAdv.
	 */
	private int houseAdvWidth, houseAdvHeight, houseAdvY, houseAdvX;
	private int houseAdvBitmapWidth, houseAdvBitmapHeight;
	/**
	 * houseAdvScale is the share of the fitted size the ad uses (0.9 after init); displayScale
	 * fits the bitmap to the screen.
	 */
	private float houseAdvScale, displayScale;
	private int displayWidth, displayHeight;
	private RelativeLayout rLayout2 = null;
	/**
	 * Request flag set by setcanshowHouseAds and consumed once by processShowHouseAds.
	 */
	public boolean canshowHouseAds = false;
	private SharedPreferences preference;

	
	/**
	 * Close button source size, 50 by 50 after init, scaled by the same factors as the image.
	 */
	private int btn_CloseBitmapWidth, btn_CloseBitmapHeight;
	private int btn_CloseWidth, btn_CloseHeight;
	private int btn_CloseX, btn_CloseY;
	private SharedPreferences.Editor edit;
	private String timerRecordName;
	/**
	 * Set by an image tap; processDetectHouseAds clears it and opens the link.
	 */
	public boolean m_detectHouseAds = false;
	/**
	 * Set by either tap; processDetectHouseAds clears it and hides the ad.
	 */
	public boolean m_hideHouseAds = false;
	/**
	 * False while a house ad is on screen, and true again after any hide.
	 */
	public boolean m_canTouchAds = true;
	public Button btn_Close = null;

	public static String getAppName(Context mContext)
	{
		return mContext.getPackageName();
	}
	
	/**
	 * Returns the package's versionName, or an empty string when the package manager does not know
	 * the package.
	 */
	public static String getVerName(Context mContext, String appName) // 版本名
	{
		String verName = "";

		try {
			verName = mContext.getPackageManager().getPackageInfo(appName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.getMessage();
		}
		return verName;
	}

	/**
	 * Returns the versionCode, or -1 when the package is not found.
	 */
	public static int getVerCode(Context mContext, String appName) // 版本号
	{
		int verCode = -1;
		try {
			verCode = mContext.getPackageManager().getPackageInfo(appName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.getMessage();
		}
		return verCode;
	}

	public static String getOS() // OS 版本
	{
		return String.valueOf(Build.VERSION.RELEASE);
	}

	/**
	 * Returns the default locale's language code; any locale whose string starts with "ja" gives
	 * "ja".
	 */
	public static String getLang() // Language
	{
		String language = "";
		Locale locale = Locale.getDefault();
		language = locale.getLanguage();

		if (language == "")
			return "en"; // default english
		if (locale.toString().startsWith("ja"))
			return "ja";
		return language;

	}

	/**
	 * Despite the parameter name, this needs an exact match with a full installed package name.
	 * Null returns true, so an ad element without URL_SCHEME is treated as installed and is
	 * skipped by readHouseAds, getDialogAds and the icon ad loop.
	 */
	public boolean checkInstalledPackage(String prefix) {
		if (prefix == null)
			return true; // not found prefix
		final PackageManager packageManager = m_context.getPackageManager();
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);

		for (int loop = 0; loop < packages.size(); loop++) {
			PackageInfo packageInfo = packages.get(loop);
			String packageName = packageInfo.packageName;
			if (packageName.compareTo(prefix) == 0)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Needs m_houseAdsBitmap set, and the display size from login(Context, DisplayMetrics). The
	 * limiting side sets displayScale. For a 400x800 bitmap on a 720x1280 screen, 2.0 > 1.78, so
	 * displayScale = 1280/800 = 1.6. The image is then 400*0.9*1.6 = 576 by 1152, placed at x 72,
	 * y 64. A zero bitmap width returns before any view is made.
	 */
	protected void CreateHouseAdv() {
		houseAdvBitmapWidth = m_houseAdsBitmap.getWidth();
		if (houseAdvBitmapWidth == 0)
			return;
		houseAdvBitmapHeight = m_houseAdsBitmap.getHeight();
		if ((float) houseAdvBitmapHeight / (float) houseAdvBitmapWidth > ((float) displayHeight / (float) displayWidth))
			displayScale = (float) displayHeight / houseAdvBitmapHeight;
		else
			displayScale = (float) displayWidth / houseAdvBitmapWidth;

		houseAdvWidth = (int) (houseAdvBitmapWidth * houseAdvScale * displayScale);
		houseAdvHeight = (int) (houseAdvBitmapHeight * houseAdvScale * displayScale);
		houseAdvX = displayWidth / 2 - houseAdvWidth / 2;
		houseAdvY = displayHeight / 2 - houseAdvHeight / 2;

		m_houseAdsView = new ImageView(m_context);

		AbsoluteLayout parent = new AbsoluteLayout(m_context);

		AbsoluteLayout.LayoutParams imageParams = new AbsoluteLayout.LayoutParams(houseAdvWidth, houseAdvHeight, houseAdvX,
				houseAdvY);
		m_houseAdsView.setScaleType(ScaleType.CENTER_CROP);
		m_houseAdsView.setImageBitmap(m_houseAdsBitmap);
		m_houseAdsView.setVisibility(View.INVISIBLE);
		// An image tap sets both flags, so processDetectHouseAds opens the link and then hides the
		// ad.
		OnClickListener clickListener = new OnClickListener() {
			public void onClick(View v) {
				m_hideHouseAds = true;
				m_detectHouseAds = true;
			}
		};
		m_houseAdsView.setOnClickListener(clickListener);
		
		btn_Close = new Button(m_context);
		btn_Close.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.closebutton));
		// In the 1.6 example the button is 72x72 at x = 72+576-50 = 598 and y = 64-21 = 43, so it
		// straddles the image's top-right corner.
		btn_CloseWidth = (int) (btn_CloseBitmapWidth * houseAdvScale* displayScale );
		btn_CloseHeight = (int) (btn_CloseBitmapHeight * houseAdvScale* displayScale );
		btn_CloseX = houseAdvX + houseAdvWidth - btn_CloseWidth * 7 / 10;
		btn_CloseY = houseAdvY - btn_CloseHeight * 3 / 10;
		// The image and the button both start invisible; showHouseAds reveals them.
		btn_Close.setVisibility(View.INVISIBLE);
		clickListener = new OnClickListener() {
			public void onClick(View v) {
				m_hideHouseAds = true;
			}
		};
		btn_Close.setOnClickListener(clickListener);

		AbsoluteLayout.LayoutParams closeParams = new AbsoluteLayout.LayoutParams(btn_CloseWidth, btn_CloseHeight, btn_CloseX,
				btn_CloseY);
		
		parent.addView(m_houseAdsView, imageParams);
		parent.addView(btn_Close, closeParams);
		// Without a root layout, the views are built but never attached.
		if (myRootlayout != null)
			myRootlayout.addView(parent);
	}
	
	/**
	 * Needs init to have set the root layout.
	 */
	public void addlayout(FrameLayout mylayout, FrameLayout.LayoutParams myparam) {
		myRootlayout.addView(mylayout, myparam);
	}

	/**
	 * Returns false unless an ad is on screen. An exception from starting the browser is
	 * swallowed, so the ad is still hidden and true is returned.
	 */
	public boolean detectHouseAds() {
		if (m_houseAdsShowTime == 0 || m_houseAdsView.getVisibility() == View.INVISIBLE)
			return false;
		houseAdsState = HIDEBROWSER;
		try {
			// The stored link is appended to a fixed scheme-and-host prefix.
			launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://error." + m_houseAdsLinkURL));
			m_context.startActivity(launchBrowser);
		} catch (Exception e){
		}
		m_houseAdsShowTime = 0;
		m_houseAdsView.setVisibility(View.INVISIBLE);
		btn_Close.setVisibility(View.INVISIBLE);
		m_canTouchAds = true;
		return true;
	}

	/**
	 * Searches descendants at any depth and takes the first match. It returns null when that
	 * element is absent or has no child, and otherwise only its first child node's value.
	 */
	public String findNodeValue(Element tag, String name) {
		NodeList nodes = tag.getElementsByTagName(name);
		if (nodes == null || nodes.getLength() <= 0)
			return null;

		Element elem = (Element) nodes.item(0);
		if (elem.getFirstChild() == null)
			return null;
		return elem.getFirstChild().getNodeValue();
	}

	/**
	 * Uses only the first element of the list. The ad is accepted only when its URL_SCHEME package
	 * is not installed. Children missing from the element keep their previous values. A
	 * non-numeric FREQUENCY throws NumberFormatException out of this method. The return value is
	 * also stored in m_dialogadflag.
	 */
	public boolean getDialogAds(NodeList nodelist) {
		if (nodelist != null && nodelist.getLength() != 0) {
			Element tag = (Element) nodelist.item(0);
			String str = findNodeValue(tag, "TEXT");
			String url = findNodeValue(tag, "LINK_URL");
			String freq = findNodeValue(tag, "FREQUENCY");
			String urlscheme = findNodeValue(tag, "URL_SCHEME");
			if (checkInstalledPackage(urlscheme) == false) { // installed ones are dismissed
				if (str != null)
					m_dialogadtext = str;
				if (url != null)
					m_dialogadlink = url;
				if (freq != null)
					m_dialogadfreq = Integer.valueOf(freq);
				m_dialogadflag = true;
				return true;
			}
		}
		m_dialogadflag = false;
		return false; // fail
	}

	/**
	 * Needs the view and the button to exist. It leaves m_houseAdsShowTime alone, so after a close
	 * tap processHouseAds still clears it and calls this again once the duration has passed.
	 */
	public void hideHouseAds() {
		houseAdsState = HIDEHOUSE;
		m_houseAdsView.setVisibility(View.INVISIBLE);
		btn_Close.setVisibility(View.INVISIBLE);
		m_canTouchAds = true;
	}

	/**
	 * Must run before the login reply is handled, because UserLogin and the second login overload
	 * use the AdvertisementManager created here.
	 */
	public void init( FrameLayout mylayout, Context curContext) {
		myRootlayout = mylayout;
		m_advertisementManager = new AdvertisementManager();
		m_advertisementManager.init(mylayout, curContext);
		houseAdvScale = 0.9f;
		btn_CloseBitmapWidth = 50;
		btn_CloseBitmapHeight = 50;
		houseAdvY = 0;
		houseAdvX = 0;
		houseAdvBitmapWidth = 0;
		displayWidth = 0;
		houseAdvWidth = 0;
		houseAdvBitmapHeight = 0;
		displayHeight = 0;
		houseAdvHeight = 0;
		displayScale = 0f;
		timerRecordName = "timeRecordTime";
		m_dialogadflag = true;

		// Lets disk and network access on the calling thread pass StrictMode without being
		// flagged.
		StrictMode.ThreadPolicy policy = new ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	/**
	 * On the first call with no view, this tries to build one and returns false even if that
	 * succeeds; the next call returns true. Callers must ensure the bitmap is set.
	 */
	public boolean isEndLoadingHouseAds() { // return false if not end yet
		if (m_houseAdsView == null) {
			CreateHouseAdv();
			return false;
		}
		return true;
	}

	public boolean isShowingHouseAds() {
		if (houseAdsState == SHOWHOUSE)
			return true;
		return false;
	}
	
	/**
	 * Records the display size and context, which CreateHouseAdv needs later, then posts to
	 * post_android.php on a new thread so the caller does not wait. UserLogin handles the reply.
	 * If the form cannot be encoded, the exception is swallowed and nothing is sent.
	 */
	public void login(Context mcontext, DisplayMetrics dm)
	{
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		m_context = mcontext;
		displayScale = displayWidth / 320;

		preference = mcontext.getSharedPreferences("preference", Context.MODE_PRIVATE);

		packagename = getAppName(mcontext); // 程序名
		lang = getLang(); // language
		packageversionname = getVerName(mcontext, packagename);
		OSversion = getOS(); // OS version

		// post data
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("pn", packagename));
		nameValuePairs.add(new BasicNameValuePair("pv", packageversionname));
		nameValuePairs.add(new BasicNameValuePair("ov", OSversion));
		nameValuePairs.add(new BasicNameValuePair("lang", lang));
		// Each request carries a fresh value from Util.getRand(10000) under "r".
		nameValuePairs.add(new BasicNameValuePair("r", "r" + Util.getRand(10000)));
		// The id is sent only after an earlier reply has stored one.
		if (preference.contains("id")) {
			device_id = preference.getString("id", "");
			nameValuePairs.add(new BasicNameValuePair("id", device_id));
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					WebClient.sendPost("post_android.php", new UrlEncodedFormEntity(nameValuePairs), new UserLogin());
				} catch (UnsupportedEncodingException e) {
				}
			}
		}).start();
	}

	/**
	 * Uses the caller's ImageView as the house ad view and posts on the calling thread without the
	 * "r" field. It records no display size, then calls WingItActivate on the manager created by
	 * init.
	 */
	public void login(Context mcontext, ImageView imageview)
	{
		m_houseAdsView = imageview;
		m_context = mcontext;

		preference = mcontext.getSharedPreferences("preference", Context.MODE_PRIVATE);

		packagename = getAppName(mcontext); // 程序名
		lang = getLang(); // language
		packageversionname = getVerName(mcontext, packagename);
		OSversion = getOS(); // OS version

		// post data
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("pn", packagename));
		nameValuePairs.add(new BasicNameValuePair("pv", packageversionname));
		nameValuePairs.add(new BasicNameValuePair("ov", OSversion));
		nameValuePairs.add(new BasicNameValuePair("lang", lang));
		if (preference.contains("id")) {
			device_id = preference.getString("id", "");
			nameValuePairs.add(new BasicNameValuePair("id", device_id));
		}

		try {
			WebClient.sendPost("post_android.php", new UrlEncodedFormEntity(nameValuePairs), new UserLogin());
		} catch (UnsupportedEncodingException e) {
		}
		m_advertisementManager.WingItActivate();
	}

	/**
	 * Runs detection before hiding. An image tap sets both flags, so the browser opens first and
	 * houseAdsState ends as HIDEHOUSE.
	 */
	public void processDetectHouseAds() {
		// Once a bitmap exists, this builds the view if it is still missing.
		if (m_houseAdsBitmap != null)
			isEndLoadingHouseAds();
		if (m_detectHouseAds == true) {
			m_detectHouseAds = false;
			detectHouseAds();
		}
		if (m_hideHouseAds == true) {
			m_hideHouseAds = false;
			hideHouseAds();
		}
	}

	/**
	 * For an ad shown at t = 10000, a call at 13999 does nothing and a call at 14000 hides it.
	 */
	public void processHouseAds() {
		long thisTime = System.currentTimeMillis();
		if (m_houseAdsShowTime != 0) {
			if (thisTime - m_houseAdsShowTime >= SHOW_HOUSE_ADS_DURATION) {
				m_houseAdsShowTime = 0;
				hideHouseAds();
			}
		}
	}

	/**
	 * Shows at most once per setcanshowHouseAds call, because the flag is cleared first.
	 */
	public void processShowHouseAds() {
		if (canshowHouseAds == true) {
			canshowHouseAds = false;
			showHouseAds();
		}
	}
	
	/**
	 * Accepts the first element unless its URL_SCHEME package is installed or absent. Preferences
	 * are written only when IMG_URL is present, but true is returned either way. A non-numeric
	 * FREQUENCY throws NumberFormatException out of this method.
	 */
	public boolean readHouseAds(NodeList nodelist) {
		if (nodelist == null || nodelist.getLength() == 0)
			return false;

		Element tag = (Element) nodelist.item(0);
		String url = findNodeValue(tag, "LINK_URL");
		String imgurl = findNodeValue(tag, "IMG_URL");
		String freq = findNodeValue(tag, "FREQUENCY");
		String urlscheme = findNodeValue(tag, "URL_SCHEME");
		if (checkInstalledPackage(urlscheme) == true) // installed, dismiss
			return false; // fail

		if (url != null)
			m_houseAdsLinkURL = url;
		if (freq != null)
			m_houseAdsFreq = Integer.valueOf(freq);
		if (imgurl != null) {
			// A download starts only when the image URL changes. The old bitmap, and its file when
			// the stored URL differs, are cleared first so neither showHouseAds nor
			// readHouseAdsHistory can show it with the new link. The preferences are saved now, but
			// the bitmap file is saved only when the download finishes.
			if (imgurl.compareTo(m_houseAdsImageURL) != 0) {
				if (imgurl.compareTo(preference.getString("HOUSE_ADS_IMG_URL", "")) != 0)
					m_context.deleteFile("HOUSE_BITMAP");
				m_houseAdsImageURL = imgurl;
				m_houseAdsBitmap = null;
				m_loadingAdsBitmap = true;
				// The image URL is appended to the same fixed prefix as the link.
				new DownloadImageTask().execute("http://error." + m_houseAdsImageURL);
			}
			edit = preference.edit(); // user setting
			edit.putString("HOUSE_ADS_LINK_URL", m_houseAdsLinkURL);
			edit.putString("HOUSE_ADS_IMG_URL", m_houseAdsImageURL);
			edit.putInt("HOUSE_ADS_FREQUENCY", m_houseAdsFreq);
			edit.commit();
		}
		return true;
	}

	/**
	 * Restores the last house ad from preferences and the HOUSE_BITMAP file. A missing file is
	 * caught and leaves the bitmap null; a download is started then unless one is under way.
	 */
	public boolean readHouseAdsHistory() {
		try {
			m_houseAdsLastTime = preference.getLong("HOUSE_ADS_LAST_TIME", 0);
			m_houseAdsFreq = preference.getInt("HOUSE_ADS_FREQUENCY", 0);
			m_houseAdsLinkURL = preference.getString("HOUSE_ADS_LINK_URL", "");
			m_houseAdsImageURL = preference.getString("HOUSE_ADS_IMG_URL", "");
			// A missing file throws and is caught; an unreadable file makes decodeStream return
			// null. Either way the bitmap stays null, and the download check below runs.
			FileInputStream fIn = m_context.openFileInput("HOUSE_BITMAP");
			m_houseAdsBitmap = BitmapFactory.decodeStream(fIn);
			fIn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A download starts only when an image URL is known and none is already running.
		if (m_houseAdsBitmap == null && m_houseAdsImageURL != "") {
			if (m_loadingAdsBitmap == false) {
				m_loadingAdsBitmap = true;
				new DownloadImageTask().execute("http://error." + m_houseAdsImageURL); // start
				// loading
			}
		}
		// without a bitmap the view is created once the download has finished
		if (m_houseAdsBitmap != null)
			CreateHouseAdv();
		return true;
	}
	
	/**
	 * Index is 1-based, matching the ICON_ADS_IMG1_URL style keys; returns an empty string when
	 * nothing is stored.
	 */
	public String readIconImageLinkAdsHistory(int index) {
		return preference.getString("ICON_ADS_IMG" + index + "_URL", "");
	}

	public String readIconURLLinkAdsHistory(int index) {
		return preference.getString("ICON_ADS_LINK" + index + "_URL", "");
	}
	
	public void removelayout( FrameLayout mylayout) {
		myRootlayout.removeView(mylayout);
	}

	/**
	 * Builds a dialog that cannot be cancelled by back or outside touch. Yes opens the prefixed
	 * url through m_context rather than the given context, and no just closes it. A null msg
	 * returns null.
	 */
	public AlertDialog.Builder setBuilder(CharSequence msg, final String url, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (msg == null)
			return null;
		builder.setMessage(msg).setCancelable(false)
				.setPositiveButton(context.getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						Intent launchBrowser2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://error." + url));
						m_context.startActivity(launchBrowser2);
						dialog.cancel();
					}
				}).setNegativeButton(context.getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		return builder;
	}

	public void setcanshowHouseAds() {
		canshowHouseAds = true;
	}
	
	/**
	 * m_context must be an Activity. The last-shown time is kept in a separate preferences file,
	 * "Preferences". With a frequency of 30 minutes, at least 1,800,000 ms must pass. The flag is
	 * cleared before the time check, so a call that comes too early still uses up this chance.
	 */
	public void showDialog() {
		if (m_dialogadflag == true && m_dialogadfreq != 0) {
			SharedPreferences pref = m_context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			long lastTime = pref.getLong(timerRecordName, 0);
			long thisTime = System.currentTimeMillis();
			m_dialogadflag = false;
			if (thisTime - lastTime >= 1000 * 60 * m_dialogadfreq) {
				((Activity) m_context).showDialog(Puyoponyo.LoggingSystem_DIALOG_ID);
				Editor editor = pref.edit();
				editor.putLong(timerRecordName, thisTime);
				editor.commit();
			}
		}
	}

	/**
	 * Shows the ad when the frequency is nonzero, the bitmap is loaded, and at least freq minutes
	 * have passed. With freq 5 and a last time of 0, any current time passes. If the view or the
	 * button is missing, this builds them and returns without showing; a later call shows the ad.
	 * The show time is recorded for processHouseAds, and the last time is persisted.
	 */
	public void showHouseAds() {
		long thisTime = System.currentTimeMillis();
		if (m_houseAdsFreq != 0) {
			if (thisTime - m_houseAdsLastTime >= 1000 * 60 * m_houseAdsFreq &&
					m_houseAdsBitmap != null) {
				if (m_houseAdsView == null || btn_Close == null){
					CreateHouseAdv();
					return;
				}
				houseAdsState = SHOWHOUSE;
				m_houseAdsView.setImageBitmap(m_houseAdsBitmap);
				m_houseAdsView.setVisibility(View.VISIBLE);
				btn_Close.setVisibility(View.VISIBLE);
				m_houseAdsShowTime = thisTime;
				m_houseAdsLastTime = thisTime;
				
				// One Animation instance drives both the image and the button, so they fade in
				// together.
				final Animation animation = AnimationUtils.loadAnimation(m_context, R.anim.animfadein);
				m_houseAdsView.startAnimation(animation);
				btn_Close.startAnimation(animation);
				m_canTouchAds = false;
				
				edit = preference.edit();
				edit.putLong("HOUSE_ADS_LAST_TIME", m_houseAdsLastTime);
				edit.commit();
			}
		}
	}

	/**
	 * Downloads and decodes the image on a worker thread. It returns null after logging any
	 * failure, and onPostExecute runs on the main thread.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		public DownloadImageTask() {
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			m_loadingAdsBitmap = false; // done, so a later login may load again
			// open image
			if (result != null) {
				// Stores a copy of the bitmap and its size, and writes a PNG to HOUSE_BITMAP so
				// readHouseAdsHistory can restore it later. The view is not built here;
				// isEndLoadingHouseAds or showHouseAds builds it once the bitmap is set.
				m_houseAdsBitmap = Bitmap.createBitmap(result);
				houseAdvBitmapWidth = m_houseAdsBitmap.getWidth();
				houseAdvBitmapHeight = m_houseAdsBitmap.getHeight();
				try {
					FileOutputStream fOut = m_context.openFileOutput("HOUSE_BITMAP", Context.MODE_PRIVATE);
					result.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles the login reply. Only status 200 is parsed; any other status goes to onError, which
	 * does nothing.
	 */
	private class UserLogin implements ResponseListener {

		public void onError(String error) {
		}

		public void onResponseReceived(HttpResponse response) {
			if (response.getStatusLine().getStatusCode() == 200) {
				try {
					DocumentBuilderFactory dbf;
					DocumentBuilder db;
					Document doc;
					Element root;
					NodeList nodes;

					dbf = DocumentBuilderFactory.newInstance();
					db = dbf.newDocumentBuilder();
					// never resolve external entities from the server response
					db.setEntityResolver(new EntityResolver() {
						public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new StringReader(""));
						}
					});
					// The body is decoded as UTF-8 and logged in full.
					String str = EntityUtils.toString(response.getEntity(), "UTF-8"); // HTTPResponse

					Log.i("Adv XML", str);
					// Wrapping the body in ROOT lets a reply with several top-level elements parse
					// as one document.
					String str2 = "<ROOT>" + str + "</ROOT>";
					StringReader sbis = new StringReader(str2);
					doc = db.parse(new InputSource(sbis));
					doc.getDocumentElement().normalize();
					root = (Element) doc.getChildNodes().item(0);

					// The stored id is sent back on the next login.
					nodes = root.getElementsByTagName("USERID");
					if (nodes != null && nodes.getLength() > 0) {
						Element elem = (Element) nodes.item(0);
						String id = elem.getFirstChild().getNodeValue();
						edit = preference.edit(); // user setting
						edit.putString("id", id);
						edit.commit();
					}
					// Tries HOUSEAD, then HOUSEAD2, then HOUSEAD3, and stops at the first one
					// readHouseAds accepts.
					boolean managedHouseAds = false;
					nodes = root.getElementsByTagName("HOUSEAD");
					managedHouseAds = readHouseAds(nodes);
					if (managedHouseAds == false) {
						nodes = root.getElementsByTagName("HOUSEAD2");
						managedHouseAds = readHouseAds(nodes);
					}
					if (managedHouseAds == false) {
						nodes = root.getElementsByTagName("HOUSEAD3");
						managedHouseAds = readHouseAds(nodes);
					}
					// Each network element present sends its values to AdvertisementManager;
					// children that are missing keep the earlier values.
					if (root.getElementsByTagName("AD") != null) {
						nodes = root.getElementsByTagName("APPBANK");
						if (nodes != null && nodes.getLength() != 0) {
							Element tag = (Element) nodes.item(0);
							String apikey = findNodeValue(tag, "APIKEY");
							String spotid = findNodeValue(tag, "SPOTID");
							String ratio = findNodeValue(tag, "RATIO");
							if (apikey != null)
								m_appbankapikey = apikey;
							if (spotid != null)
								m_appbankspotID = spotid;
							if (ratio != null)
								m_appbankratio = Integer.valueOf(ratio);
							m_advertisementManager.setAppbank(m_context, m_appbankspotID, m_appbankapikey,
									m_appbankratio);
						}
						nodes = root.getElementsByTagName("NEND");
						if (nodes != null && nodes.getLength() != 0) {
							Element tag = (Element) nodes.item(0);
							String apikey = findNodeValue(tag, "APIKEY");
							String spotid = findNodeValue(tag, "SPOTID");
							String ratio = findNodeValue(tag, "RATIO");
							if (apikey != null)
								m_nendapikey = apikey;
							if (spotid != null)
								m_nendspotID = spotid;
							if (ratio != null)
								m_nendratio = Integer.valueOf(ratio);
							m_advertisementManager.setNend(m_context, m_nendspotID, m_nendapikey, m_nendratio);
						}
						nodes = root.getElementsByTagName("ADMOB");
						if (nodes != null && nodes.getLength() != 0) {
							Element tag = (Element) nodes.item(0);
							String publisherid = findNodeValue(tag, "PUBLISHERID");
							String ratio = findNodeValue(tag, "RATIO");
							if (publisherid != null)
								m_admobpublisherID = publisherid;
							if (ratio != null)
								m_admobratio = Integer.valueOf(ratio);
							m_advertisementManager.setAdmob(m_context, m_admobpublisherID, m_admobratio);
						}
						nodes = root.getElementsByTagName("IMOBILE");
						if (nodes != null && nodes.getLength() != 0) {
							Element tag = (Element) nodes.item(0);
							String publisherid = findNodeValue(tag, "PUBLISHERID");
							String mediaid = findNodeValue(tag, "MEDIAID");
							String spotid = findNodeValue(tag, "SPOTID");
							String ratio = findNodeValue(tag, "RATIO");
							if (publisherid != null)
								m_imobilepublisherID = publisherid;
							if (mediaid != null)
								m_imobilemediaID = Integer.valueOf(mediaid);
							if (spotid != null)
								m_imobilespotID = Integer.valueOf(spotid);
							if (ratio != null)
								m_imobileratio = Integer.valueOf(ratio);
							m_advertisementManager.setIMobile(m_context, m_imobilepublisherID, m_imobilemediaID,
									m_imobilespotID, m_imobileratio);
						}
						nodes = root.getElementsByTagName("AMOAD");
						if (nodes != null && nodes.getLength() != 0) {
							Element tag = (Element) nodes.item(0);
							String sid = findNodeValue(tag, "SID");
							String ratio = findNodeValue(tag, "RATIO");
							// These values are not kept in fields: a missing RATIO passes 0 and a
							// missing SID passes null.
							int r = 0;
							if (ratio != null)
								r = Integer.valueOf(ratio);
							m_advertisementManager.setAmoad(m_context, sid, r);
						}
						nodes = root.getElementsByTagName("APPC");
						if (nodes != null && nodes.getLength() != 0) {
							Element tag = (Element) nodes.item(0);
							String mediakey = findNodeValue(tag, "MEDIAKEY");
							String ratio = findNodeValue(tag, "RATIO");
							if (mediakey != null)
								m_appcmediakey = mediakey;
							if (ratio != null)
								m_appcratio = Integer.valueOf(ratio);
							m_advertisementManager.setAppc(m_context, m_appcmediakey, m_appcratio);
						}
						nodes = root.getElementsByTagName("ADWHIRL");
						if (nodes != null && nodes.getLength() != 0) {
							Element tag = (Element) nodes.item(0);
							String adwhirlkey = findNodeValue(tag, "KEY");
							String ratio = findNodeValue(tag, "RATIO");
							if (adwhirlkey != null)
								m_adwhirlkey = adwhirlkey;
							if (ratio != null)
								m_adwhirlratio = Integer.valueOf(ratio);
							m_advertisementManager.setAdwhirl(m_context, m_adwhirlkey, m_adwhirlratio);
						}
						nodes = root.getElementsByTagName("WINGIT");
						if (nodes != null && nodes.getLength() != 0) {
							Element tag = (Element) nodes.item(0);
							String item_id = findNodeValue(tag, "ID");
							String ratio = findNodeValue(tag, "RATIO");
							if (item_id != null)
								m_wingItId = item_id;
							if (ratio != null)
								m_wingItRatio = Integer.valueOf(ratio);
							m_advertisementManager.setWingIt(m_context, m_wingItId, m_wingItRatio);
						}
					}
					// Icon Ads /////////////////
					nodes = root.getElementsByTagName("ICONAD");
					if (nodes != null && nodes.getLength() != 0) {
						int readCount;
						int index = 0;
						for(readCount = 0;readCount < AdvertisementManager.TYPE_COUNT;readCount++){
							Element tag = (Element) nodes.item(0);
							String imgurl = findNodeValue(tag, "IMG" + (readCount+1) + "_URL");
							String linkurl = findNodeValue(tag, "LINK" + (readCount+1) + "_URL");
							if(imgurl == null || linkurl == null) continue;
							String urlscheme = findNodeValue(tag, "URL_SCHEME" + (readCount+1));
							if (checkInstalledPackage(urlscheme) == true) // installed, dismiss
								continue; // fail
					
							m_iconadimage = readIconImageLinkAdsHistory(readCount+1);
							m_iconadlink = readIconURLLinkAdsHistory(readCount+1);
							// Preferences are written only for values that changed.
							if (imgurl.compareTo(m_iconadimage) != 0) {
								m_iconadimage = imgurl;
								edit = preference.edit();
								edit.putString("ICON_ADS_IMG" + (readCount+1) + "_URL", m_iconadimage);
								edit.commit();
							}
							if (linkurl.compareTo(m_iconadlink) != 0) {
								m_iconadlink = linkurl;
								edit = preference.edit();
								edit.putString("ICON_ADS_LINK" + (readCount+1) + "_URL", m_iconadlink);
								edit.commit();
							}
							m_advertisementManager.setIconAds(m_context, m_iconadimage, m_iconadlink,index);
							index++;
						}
						// When no pair is accepted, the manager's earlier count is left unchanged.
						if(index > 0) m_advertisementManager.m_iconAdsCount = index;
					}
					// Reloads what readHouseAds just saved and restores or downloads the bitmap;
					// the loading flag keeps it from starting a second download while
					// readHouseAds' download is running.
					if (managedHouseAds) {
						readHouseAdsHistory();
					}
					// Dialog ads fall back from DIALOGAD to DIALOGAD2 to DIALOGAD3 in the same
					// way.
					boolean managedDialogAds = false;
					nodes = root.getElementsByTagName("DIALOGAD");
					managedDialogAds = getDialogAds(nodes);
					if (managedDialogAds == false) {
						nodes = root.getElementsByTagName("DIALOGAD2");
						managedDialogAds = getDialogAds(nodes);
					}
					if (managedDialogAds == false) {
						nodes = root.getElementsByTagName("DIALOGAD3");
						managedDialogAds = getDialogAds(nodes);
					}
				} catch (Exception ex) {
					Log.i("ERROR", ex.toString());
				}
			} else {
				onError(response.getStatusLine().getReasonPhrase());
			}

		}
	}
}
