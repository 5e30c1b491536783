/*
 * Coordinates an ad SDK's opt-in state, a device-wide group ID and its calls to a remote control
 * API. Each package keeps its state in a private SharedPreferences file named from INF_VERSION and
 * the package name, and configure turns that state into the flags that gate logging. Every package
 * uses the same naming scheme, so the group methods can read other installed packages' files to
 * pick a master and detect existing opt-ins. Every network call goes through doControlHttp, which
 * adds device details only when logging is permitted, keeps the parsed reply in mCtrlMap and
 * caches ad lists in SQLite. The registration and redirect methods call configure first, post
 * their requests on short-lived HandlerThreads and then open the store or a web page.
 */
package jp.co.galvetia.appc.sdk.android.preference;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.galvetia.appc.sdk.android.MySQLiteOpenHelper;
import jp.co.galvetia.appc.sdk.android.ResultParser;
import jp.co.galvetia.appc.sdk.android.background.BgAppChange;
import jp.co.galvetia.appc.sdk.android.background.IDService;
import jp.co.galvetia.appc.sdk.android.utils.DateUtil;
import jp.co.galvetia.appc.sdk.android.utils.HttpMultipartRequest;
import jp.co.galvetia.appc.sdk.android.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppControler {

	private static final Logger LOGGER = new Logger("appC");

	/**
	 * Sent as the sdkv parameter whenever device details are added to a request.
	 */
	public static String VERSION = "2.0.0";
	/**
	 * Prefix of the preference file name; it must match across packages, since
	 * getGroupPrefLogPermission builds other packages' file names the same way.
	 */
	public static String INF_VERSION = "APPC_CPISDK_INF_X1";
	/**
	 * When the habit.appcServer system property is set, it replaces the default base for both
	 * endpoints; get_cpi_list requests go to this list URL and all other actions go to
	 * CTRL_API_URL.
	 */
	public static final String LIST_API_URL = System.getProperty("habit.appcServer", "https://api.adservice.example/") + "v1.0/ja/list.xml";
	public static final String CTRL_API_URL = System.getProperty("habit.appcServer", "https://api.adservice.example/") + "control/" ;

	/**
	 * Holds the parsed reply of the latest doControlHttp call and is replaced with a fresh empty
	 * map at the start of each call; procGID reads the gid from it after get_gid succeeds.
	 */
	private Map<String, String> mCtrlMap = new HashMap<String, String>();
	/**
	 * Created by configure; doControlHttp feeds each reply's XML to it.
	 */
	public ResultParser mResult;

	private Context mContext;
	/**
	 * The intent passed to getInstance; configure checks its action so that an instance made for
	 * the remote gid command does not start the ID service.
	 */
	private Intent mIntent;

	/**
	 * Name of this package's preference file, set by configure; the gid, log-permission and
	 * install-log accessors all read it, so configure must run before them.
	 */
	private String FILE_INF = "";


	private Map<String, ?> commonPrefMap;
	/**
	 * True when the first opted-in package found in the group is this one.
	 */
	private boolean masterFlag = false;
	/**
	 * True once the stored log permission is absent, empty, "0" or "1"; any other value leaves it
	 * false.
	 */
	private boolean initialFlag = false;
	private boolean logPermissionFlag = false;
	/**
	 * Set at the end of configure; stays false when configure returns early for an unsupported
	 * platform.
	 */
	private boolean configSuccess = false;
	/**
	 * Set when the platform level exceeds the stored appc_enable_max_version.
	 */
	private boolean disableFlag = false;
	/**
	 * Static, so every instance shares it; set whenever configure starts the ID service.
	 */
	private static boolean serviceInitFlag = false;


	/**
	 * Shortcut with no extra parameters; the get_cpi_list and regist_cpi branches read var_params,
	 * so those actions must use the two-argument form.
	 */
	private boolean doControlHttp(
			final String act){
		return doControlHttp(act,null);
	}

	/**
	 * Sends one action to the server and reports whether the reply's status was "200". A 403 reply
	 * whose command is "1" triggers force_optout. Exceptions in the request and parse step are
	 * caught and give false.
	 */
	private boolean doControlHttp(
			final String act,final List<NameValuePair> var_params){

		boolean blnResultFlg = false;
		// Reset first so that getResultData never returns an earlier call's result after this call
		// fails.
		mCtrlMap = new HashMap<String, String>();
		List<NameValuePair> qparams = null;

		Configuration config;
		config = mContext.getResources().getConfiguration();
		// The Configuration codes are ints, 0 when not known, so mcc and mnc are never null here.
		String mcc = String.valueOf(config.mcc);
		String mnc = String.valueOf(config.mnc);
		String xml_cache = new String("");

		ApplicationInfo appInfo = null;
		try {
			// GET_META_DATA is needed for metaData to be filled; the media key comes from the
			// manifest's appc_media_key entry and defaults to an empty string.
			appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String media_key = appInfo.metaData == null ? null : (String)appInfo.metaData.get("appc_media_key");
		if(media_key == null)
			media_key ="";

		qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("mk", URLEncoder.encode(media_key)));
		qparams.add(new BasicNameValuePair("mpkg", mContext.getPackageName()));

		qparams.add(new BasicNameValuePair("act",act));
		qparams.add(new BasicNameValuePair("service","appC"));

		if(act.equals("get_cpi_list")){
			// list cached within the last 15 minutes
			try{
				String mode = new String("");

				// The first "m" parameter is the cache key; getCPIList stores it URL-encoded, so
				// mode "a b" is looked up as "a+b".
				Iterator<NameValuePair> iterator = var_params.iterator();
				while(iterator.hasNext()){
					NameValuePair data = iterator.next();
					if(data.getName().equals("m")){
						mode = data.getValue();
						break;
					}
				}

				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(mContext.getApplicationContext());
				SQLiteDatabase db = helper.getWritableDatabase();

				Cursor cursor = null;
				// The cutoff is computed in SQL from the current time: at now = 1,000,000,000 ms,
				// rows with nowtime >= 999,100,000 match. Only the first matching row is read;
				// with no ORDER BY it is whichever row the query yields first.
				cursor = db.query("appc_regist_xml", new String[] { "id", "mode","nowtime","data"}, "mode =  ? and nowtime >=  ? - 60* 15 * 1000",
						new String[] {  mode,String.valueOf(System.currentTimeMillis()) }, null, null, null);
				if(cursor.moveToFirst()){
					xml_cache = cursor.getString(3);
					cursor.moveToNext();
				}
				cursor.close();
				db.close();
			}catch(Exception e){ }
		}

		// Device details and the stored GID are sent only when logging is permitted, except for
		// get_gid, which procGID calls before any GID exists.
		if(isPermittedLogSend() || act.equals("get_gid")){
			if(act.equals("regist_cpi")){
				try{
					String target_package = new String("");

					// The locally recorded package is the first target_package parameter, already
					// URL-encoded by the registration methods.
					Iterator<NameValuePair> iterator = var_params.iterator();
					while(iterator.hasNext()){
						NameValuePair data = iterator.next();
						if(data.getName().equals("target_package")){
							target_package = data.getValue();
							break;
						}
					}

					MySQLiteOpenHelper helper = new MySQLiteOpenHelper(mContext.getApplicationContext());
					SQLiteDatabase db = helper.getWritableDatabase();

					ContentValues cv = new ContentValues();
					cv.put("package",target_package);
					cv.put("nowtime",System.currentTimeMillis());
					// The row is written before the request is sent, so it stays even when the
					// request fails.
					db.insert("appc_regist_cpi", null, cv);
					// drop registrations older than one hour
					db.delete("appc_regist_cpi", " nowtime <= ? - 3600  * 1000 ", new String[]{String.valueOf(System.currentTimeMillis())});
					db.close();
				}catch(Exception e){
				}
			}

			// sid is the stored GID, which may be null before procGID has stored one.
			qparams.add(new BasicNameValuePair("sid", this.getMyGID()));

			try{
				String strMCC = mcc;
				if(strMCC == null)
				{ strMCC = "";  }
				qparams.add(new BasicNameValuePair("mcc", URLEncoder.encode(strMCC)));
			}catch(Exception e){
				e.printStackTrace();
			}


			try{
				String strMNC = mnc;
				if(strMNC == null)
				{ strMNC = "";  }
				qparams.add(new BasicNameValuePair("mnc", URLEncoder.encode(strMNC)));
			}catch(Exception e){
				e.printStackTrace();
			}


			try{
				String strLocale = Locale.getDefault().toString();
				if(strLocale== null)
				{ strLocale = "";  }
				qparams.add(new BasicNameValuePair("locale", URLEncoder.encode(strLocale)));
			}catch(Exception e){
				e.printStackTrace();
			}


			try{ qparams.add(new BasicNameValuePair("model", URLEncoder.encode(Build.MODEL)));}catch(Exception e){ e.printStackTrace(); }
			try{ qparams.add(new BasicNameValuePair("fwv", URLEncoder.encode(Build.VERSION.RELEASE))); }catch(Exception e){ e.printStackTrace(); }
			// Build.VERSION.SDK is the platform level as a string.
			try{ qparams.add(new BasicNameValuePair("apl", URLEncoder.encode(Build.VERSION.SDK)));}catch(Exception e){ e.printStackTrace(); }
			try{ qparams.add(new BasicNameValuePair("sdkv", VERSION));}catch(Exception e){ e.printStackTrace(); }

			try{
				qparams.add(new BasicNameValuePair("mvn",AppPreference.getAppVersion(mContext)));
				qparams.add(new BasicNameValuePair("mvc",String.valueOf(AppPreference.getAppVersionCode(mContext))));
			}catch(Exception e){ e.printStackTrace(); }

		}

		try{
			String strResultXML = new String("");

			if(act.equals("get_cpi_list")){
				// A cached list is used only when it contains "app"; an empty cache, or one
				// without that text, falls through to the network.
				if(xml_cache != null && !xml_cache.equals("") 
						&& xml_cache.contains("app")){
					strResultXML= xml_cache;
				}else{
					String mode = new String("");
					Iterator<NameValuePair> iterator = var_params.iterator();
					while(iterator.hasNext()){
						NameValuePair data = iterator.next();
						if(data.getName().equals("m")){
							mode = data.getValue();
							break;
						}
					}
					strResultXML = new HttpMultipartRequest(
							mContext,
							LIST_API_URL,
							qparams,
							var_params).send(true);

					// Only replies containing "app" are cached, so an error reply is never stored
					// for later 15-minute lookups.
					if(strResultXML.contains("app")){
						try{ 
							MySQLiteOpenHelper helper = new MySQLiteOpenHelper(mContext.getApplicationContext());
							SQLiteDatabase db = helper.getWritableDatabase();
							ContentValues cv = new ContentValues();
							cv.put("mode",mode);
							cv.put("nowtime",System.currentTimeMillis());
							cv.put("data",strResultXML);
							db.insert("appc_regist_xml", null, cv);
							db.close();
						}catch(Exception e){ }
					}else{
						// request failed: fall back to a list cached within the last day
						try{ 
							MySQLiteOpenHelper helper = new MySQLiteOpenHelper(mContext.getApplicationContext());
							SQLiteDatabase db = helper.getWritableDatabase();
							Cursor cursor = null;
							cursor = db.query("appc_regist_xml", new String[] { "id", "mode","nowtime","data"}, "mode =  ? and nowtime >=  ? - 86400 * 1000",
									new String[] {  mode,String.valueOf(System.currentTimeMillis()) }, null, null, null);
							if(cursor.moveToFirst()){
								strResultXML = cursor.getString(3);
								cursor.moveToNext();
							}
							cursor.close();
							db.close();
						}catch(Exception e){ }
					}
				}


			}else{
				// Every other action goes to the control endpoint with the same base parameters
				// plus var_params.
				strResultXML = new HttpMultipartRequest(
						mContext,
						CTRL_API_URL,
						qparams,
						var_params).send(true);
			}
			// configure creates mResult; of the parsed fields, this class uses status, command and
			// gid.
			mResult.parseListXml(strResultXML);
			mCtrlMap = mResult.getResult();

			if(mCtrlMap.get("status") != null && mCtrlMap.get("status").equals("200")){
				blnResultFlg = true;
			}else if (mCtrlMap.get("status") != null && mCtrlMap.get("status").equals("403")) {
				if(mCtrlMap.get("command") != null 
						&& mCtrlMap.get("command").equals("1")){
					this.force_optout();	
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return blnResultFlg;

	}



	/**
	 * Each call builds a new instance and configures it at once, so the preference file name and
	 * flags are ready before any other method runs.
	 */
	public static AppControler getInstance(Context context ,Intent intent){
		AppControler proc = new AppControler();
		proc.mContext = context;
		proc.mIntent = intent;
		proc.configure();
		return proc;
	}

	/**
	 * Reads this package's stored log permission and turns it into initialFlag, logPermissionFlag
	 * and masterFlag, creating mResult on success. It runs under the instance lock and is
	 * re-entered from setMyPrefLogPermission, which Java's reentrant monitors allow.
	 */
	public void configure(){
		synchronized (this) {

			FILE_INF = INF_VERSION + "_" + mContext.getPackageName();

			int maxVersion = AppPreference.loadAppCParameterInt(mContext, "appc_enable_max_version", 0);

			// Zero means no limit. With a limit of 19, a device at level 21 is disabled, and the
			// early return leaves mResult unset and configSuccess false.
			if (maxVersion !=0 && Build.VERSION.SDK_INT > maxVersion) {
				disableFlag = true;
				return;
			}

			String mylog =  this.getMyPrefLogPermission();

			if(mylog != null){
				mylog.trim().replace("\n", "");
			}

			// With no stored choice yet, the instance counts as initialized but not permitted, and
			// the ID service is started to look for or fetch a GID.
			if( (mylog == null || mylog.equals(""))
			){

				initialFlag  = true;
				logPermissionFlag = false;
				serviceInitFlag  = true;
				this.startIDService();

			}else if(mylog.equals("0")) {

				// Opted out: initialized, but nothing is logged.
				initialFlag  = true;
				logPermissionFlag = false;

			}else if(mylog.equals("1") ){

				// Opted in: logging is allowed, and a missing GID starts the ID service unless
				// this instance was made for a remote gid command intent.
				initialFlag  = true;
				logPermissionFlag = true;

				String gid =  this.getMyGID();
				if((gid == null || gid.equals(""))
						&& !(mIntent.getAction() != null && mIntent.getAction().contains("jp.co.galvetia.appc.sdk.android.remote.command.gid")) 
					){
					serviceInitFlag  = true;
					this.startIDService();
				}

			}else{
				// Any other stored value leaves the instance uninitialized, so the registration
				// methods skip logging.
				initialFlag  = false;
				logPermissionFlag = false;
			}

			if(initialFlag  && logPermissionFlag){

				// the first opted-in package in the group decides the master
				List packageList  = this.getCpiSdkListInDevice();
				// Packages whose context cannot be created are skipped; if no package has "1",
				// masterFlag keeps its previous value.
				for(int i = 0;i <packageList.size() ;i++){
					ActivityInfo info = ((ResolveInfo)packageList.get(i)).activityInfo;
					try {
						Context packageContext = mContext.createPackageContext(info.packageName, groupContextReadablePermission());

						String prefMylog =  this.getGroupPrefLogPermission(packageContext);

						if(prefMylog != null && prefMylog.equals("1")){
							if(info.packageName.equals(mContext.getPackageName())){
								masterFlag = true;
							}else {
								masterFlag = false;
							}
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			mResult = new ResultParser(mContext);
			configSuccess = true;
		}
	}



	/**
	 * Stores "0" and reconfigures, then sends the gid remove command to the other packages as an
	 * ordered broadcast; the final receiver does nothing with the result.
	 */
	public void force_optout(){
		setMyPrefLogPermission("0");
		this.configure();

		Intent iRemove = new Intent("jp.co.galvetia.appc.sdk.android.remote.command.gid.remove");
		mContext.sendOrderedBroadcast(iRemove, null, new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent) {
			}

		}, null, Activity.RESULT_OK, "r3", new Bundle());
	}

	/**
	 * Reconfigures, then sends get_appcsid with no extra parameters; context and params are not
	 * used.
	 */
	public boolean getAppcSidByNetwork(
			final Context context
			,final HashMap<String, String> params){


		this.configure();

		List<NameValuePair> var_params = new ArrayList<NameValuePair>();
		return doControlHttp("get_appcsid", var_params);
	}

	/**
	 * A missing "m" becomes an empty mode; the encoded mode is both sent and used as the cache key
	 * in doControlHttp.
	 */
	public boolean getCPIList(
			final Context context
			,final HashMap<String, String> params){

		this.configure();

		String mode = params.get("m");
		List<NameValuePair> var_params = new ArrayList<NameValuePair>();
		if(mode==null)
		{mode = "";  }
		var_params.add(new BasicNameValuePair("m",URLEncoder.encode(mode)));

		return doControlHttp("get_cpi_list", var_params);
	}

	/**
	 * Lists every receiver registered for the AppPreference.SDK_PACKAGE_ID action, which is how
	 * packages carrying this SDK are found; the order is whatever the package manager returns.
	 */
	public List getCpiSdkListInDevice(){

		Intent intent = new Intent(AppPreference.SDK_PACKAGE_ID);
		return mContext.getPackageManager().queryBroadcastReceivers(intent, 0);
	}

	/**
	 * Unlike most senders, it does not call configure first; get_gid is the one action that
	 * carries device details even without log permission.
	 */
	public boolean getGIDByNetwork(
			final Context context
			,final HashMap<String, String> params){

		List<NameValuePair> var_params = new ArrayList<NameValuePair>();
		return doControlHttp("get_gid", var_params);

	}

	/**
	 * Reads log_permission from another package's preference file, named the same way as FILE_INF
	 * but with that package's name; returns null when the key is absent or reading fails.
	 */
	public String getGroupPrefLogPermission(final Context context) {
		String val = null;
		synchronized (this) {
			try {
				SharedPreferences prefs = context.getSharedPreferences(
						INF_VERSION + "_" + context.getPackageName(),
						Activity.MODE_PRIVATE);
				val = prefs.getString("log_permission", null);
			} catch (Exception e) {
				e.printStackTrace();
			};
		}
		return val;
	}

	/**
	 * Returns null when no GID is stored or reading fails.
	 */
	public String getMyGID() {
		String val = null;
		synchronized (this) {
			try {


				SharedPreferences prefs = mContext.getSharedPreferences(FILE_INF,
						Activity.MODE_PRIVATE);
				val = prefs.getString("gid", null);
			} catch (Exception e) {
				e.printStackTrace();
			};
		}
		return val;
	}

	public String getMyPrefLogPermission() {
		String val = null;
		synchronized (this) {
			try {
				SharedPreferences prefs = mContext.getSharedPreferences(FILE_INF,
						Activity.MODE_PRIVATE);
				val = prefs.getString("log_permission", null);
				if(val != null){
					val.subSequence(0, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			};
		}
		return val;
	}

	/**
	 * The sdk_lonlyinstall flag; sendLonlyInstallLog acts only on "1".
	 */
	public String getMyPrefLonlyInstallLog() {
		String val = null;
		try {
			SharedPreferences prefs = mContext.getSharedPreferences(FILE_INF,
					Activity.MODE_PRIVATE);
			val = prefs.getString("sdk_lonlyinstall", null);
		} catch (Exception e) {
			e.printStackTrace();
		};
		return val;
	}

	/**
	 * Returns the map from the latest doControlHttp call, which is empty if that call failed
	 * before parsing.
	 */
	public Map<String, String> getResultData(){
		return this.mCtrlMap;
	}

	// flags for createPackageContext when reading other packages' preferences
	public int groupContextReadablePermission(){
		// From API level 9 no flag is passed; below it, CONTEXT_IGNORE_SECURITY is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			return 0;
		}else{
			return Context.CONTEXT_IGNORE_SECURITY;
		}
	}

	/**
	 * True as soon as any SDK package, this one included, has stored any log permission, "0"
	 * included; packages that cannot be opened are skipped.
	 */
	public boolean hasInitializedPackageInGroup(){

		boolean blnResultFlg = false;
		List packageList  = this.getCpiSdkListInDevice();
		for(int i = 0;i <packageList.size() ;i++){
			ActivityInfo info = ((ResolveInfo)packageList.get(i)).activityInfo;
			try {
				Context packageContext = mContext.createPackageContext(info.packageName, groupContextReadablePermission());

				String prefMylog =  this.getGroupPrefLogPermission(packageContext);

				if(prefMylog != null){
					blnResultFlg = true;
					return blnResultFlg ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return blnResultFlg ;
	}

	/**
	 * Like hasInitializedPackageInGroup, but only a trimmed value of "1" counts, so a group where
	 * every package has "0" or nothing gives false.
	 */
	public boolean hasLogPermissionInGroup(){

		boolean blnResultFlg = false;
		List packageList  = this.getCpiSdkListInDevice();
		for(int i = 0;i <packageList.size() ;i++){
			ActivityInfo info = ((ResolveInfo)packageList.get(i)).activityInfo;
			try {
				Context packageContext = mContext.createPackageContext(info.packageName, groupContextReadablePermission());

				String prefMylog =  this.getGroupPrefLogPermission(packageContext);

				if(prefMylog!= null && prefMylog.trim().equals("1")){
					blnResultFlg = true;
					return blnResultFlg ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		return blnResultFlg ;
	}

	public boolean isConfigureSuccess() {
		return configSuccess;
	}

	public boolean isDisable() {
		return disableFlag;
	}

	public boolean isInitialized() {
		return initialFlag;
	}

	public boolean isMaster() {
		return masterFlag;
	}

	public boolean isPermittedLogSend() {
		return logPermissionFlag;
	}


	/**
	 * Matches running services by class name; Integer.MAX_VALUE asks for all of them.
	 */
	public boolean isServiceRunning(Context context,Class<?> cls) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
		Iterator it = list.iterator();
		while(it.hasNext()){
			ActivityManager.RunningServiceInfo runServiceInfo = (ActivityManager.RunningServiceInfo)it.next();
			if(cls.getName().equals(runServiceInfo.service.getClassName())){
				return true;
			}
		}
		return false;
	}

	/**
	 * When no GID is stored, asks the other SDK packages for one through an ordered broadcast and,
	 * failing that, asks the server. The final receiver runs on a new background thread; the lock
	 * on Global.lock covers only the check and the broadcast, not the receiver's later work.
	 */
	public void procGID() {

		synchronized (Global.lock) {
			String gid =  this.getMyGID();
			if(gid == null || gid.equals("")){
				// ask the other SDK packages on the device for an existing GID
				Intent iSearch = new Intent("jp.co.galvetia.appc.sdk.android.remote.command.gid.search");
				final long startTime = System.currentTimeMillis();
				// the answers are handled off the main thread: the no-answer case asks the network
				final HandlerThread bgThread = new HandlerThread("BGThread");
				bgThread.start();
				final Handler bgHandler = new Handler(bgThread.getLooper());

				mContext.sendOrderedBroadcast(iSearch, null, new BroadcastReceiver(){
					public void onReceive(Context context, Intent intent) {
						Bundle results = getResultExtras(false);
						for(String key:results.keySet()){
						}
						// Receivers add their GIDs to the gid_search_result list in the result
						// extras; a missing list counts as no answers.
						ArrayList<String> listGID = results.getStringArrayList("gid_search_result");
						if(listGID == null){
							listGID = new ArrayList<String>();
						}
						boolean optinFlg = false;
						boolean optoutFlg = false;
						String gidStr = "";
						// The first non-empty GID wins and means some package is opted in; an
						// empty string, seen first while this package has no stored permission,
						// means opted out. For answers ["", "abc"] the empty entry comes first, so
						// the outcome is opt-out with an empty GID.
						for(int i = 0;i < listGID.size() ;i ++){
							if(listGID.get(i) != null && !listGID.get(i).equals("")){
								optinFlg = true;
								gidStr =listGID.get(i);
								break;
							}else if(listGID.get(i) != null && listGID.get(i).equals("") && getMyPrefLogPermission() == null){
								optoutFlg = true;
								break;
							}
						}

						long endTime = System.currentTimeMillis();
						if(optinFlg){
							setMyGID(gidStr);
							setMyPrefLogPermission("1");
						}else if(optoutFlg){
							setMyGID(gidStr);
							setMyPrefLogPermission("0");
						}else if(getGIDByNetwork( mContext,null)){

							// With no usable answer, the GID comes from the server's get_gid
							// reply, and the package is opted in.
							Map<?,?> compData = mCtrlMap;
							setMyGID((String)compData.get("gid"));
							setMyPrefLogPermission("1");

							// Tells the other packages about the new GID; the final receiver then
							// sends logon or relogon and ends the background thread.
							Intent iSet = new Intent("jp.co.galvetia.appc.sdk.android.remote.command.gid.set");
							iSet.putExtra("package", mContext.getPackageName());
							iSet.putExtra("gid", (String)compData.get("gid"));

							mContext.sendOrderedBroadcast(iSet, null, new BroadcastReceiver(){
								public void onReceive(Context context, Intent intent) {
									// gid is the value read before the search: null leads to
									// send_logon, and an empty string leads to send_relogon.
									if(gid == null){
										sendLogOn(mContext,null);
									}else{
										sendReLogOn(mContext,null);
									}
									stopIDService();
									bgThread.quit();
								}
							}, bgHandler, Activity.RESULT_OK, "r2", new Bundle());
							// Returns before the quit below because the gid.set receiver still
							// needs the thread.
							return;
						}
						// Reached after storing an answer or when the network request fails; the
						// thread is ended in both cases.
						bgThread.quit();
					}
				}, bgHandler, Activity.RESULT_OK, "r1", new Bundle());
			}

		}

	}


	/**
	 * Records an install click. It is skipped unless the instance is initialized and permitted;
	 * regist_cpi is sent in the background only when the target package is not yet installed, and
	 * nothing is opened.
	 */
	public void registCPI(
			final Context context
			,final HashMap<String, String> params 
			,String sdk_ver){
		this.configure();
		if(!isInitialized()
				|| !isPermittedLogSend()){
			return;
		}

		String target_package = params.get("target_package");
		String ad_apps_id = params.get("ad_apps_id");
		final List<NameValuePair> var_params = new ArrayList<NameValuePair>();

		// Defaults are "0" for ad_apps_id and empty for target_package and linktag; each value is
		// URL-encoded.
		if(ad_apps_id == null){
			ad_apps_id = "0";
		}
		var_params.add(new BasicNameValuePair("ad_apps_id", URLEncoder.encode(ad_apps_id)));

		if(target_package == null){
			target_package = "";
		}
		var_params.add(new BasicNameValuePair("target_package", URLEncoder.encode(target_package)));

		if(sdk_ver == null){
			sdk_ver = "";
		}
		var_params.add(new BasicNameValuePair("linktag", URLEncoder.encode(sdk_ver)));

		String target_package_exist = "0";
		PackageManager pm = context.getPackageManager();
		try{
			// Throws NameNotFoundException when the target is not installed, leaving
			// target_package_exist at "0".
			pm.getApplicationInfo(target_package,
					PackageManager.GET_META_DATA);
			target_package_exist = "1";
		}catch(PackageManager.NameNotFoundException e){
		}

		if(target_package_exist == null){
			target_package_exist = "";
		}
		var_params.add(new BasicNameValuePair("target_package_exist", URLEncoder.encode(target_package_exist)));

		if(target_package_exist.equals("0")){
			// A fresh HandlerThread runs the single request and quits after it, so the caller's
			// thread never waits on the network.
			final HandlerThread bgThread = new HandlerThread("BGThread");
			bgThread.start();
			Handler bgHandler = new Handler(bgThread.getLooper());
			bgHandler.post(new Runnable() {
				public void run() {
					doControlHttp("regist_cpi",var_params);
					bgThread.quit();
				}
			});
		}




	}

	/**
	 * Does the same logging as registCPI, then always opens the store page; without permission it
	 * opens the page at once and sends nothing.
	 */
	public void registCPI_Move2Market(
			final Context context
			,final HashMap<String, String> params 
			,String sdk_ver){

		this.configure();

		String target_package = params.get("target_package");
		String ad_apps_id = params.get("ad_apps_id");

		if(!isInitialized()
				|| !isPermittedLogSend()){
			// The referrer is "appC_" followed by this app's package name.
			context.startActivity(
					new Intent(
							Intent.ACTION_VIEW, 
							Uri.parse("market://details?id="+target_package+"&referrer=appC_"+context.getPackageName())));
			return;
		}

		final List<NameValuePair> var_params = new ArrayList<NameValuePair>();

		if(ad_apps_id == null){
			ad_apps_id = "0";
		}
		var_params.add(new BasicNameValuePair("ad_apps_id", URLEncoder.encode(ad_apps_id)));

		if(target_package == null){
			target_package = "";
		}
		var_params.add(new BasicNameValuePair("target_package", URLEncoder.encode(target_package)));

		if(sdk_ver == null){
			sdk_ver = "";
		}
		var_params.add(new BasicNameValuePair("linktag", URLEncoder.encode(sdk_ver)));

		String target_package_exist = "0";
		PackageManager pm = context.getPackageManager();
		try{
			pm.getApplicationInfo(target_package,
					PackageManager.GET_META_DATA);
			target_package_exist = "1";
		}catch(PackageManager.NameNotFoundException e){
		}

		if(target_package_exist == null){
			target_package_exist = "";
		}
		var_params.add(new BasicNameValuePair("target_package_exist", URLEncoder.encode(target_package_exist)));

		if(target_package_exist.equals("0")){
			final HandlerThread bgThread = new HandlerThread("BGThread");
			bgThread.start();
			Handler bgHandler = new Handler(bgThread.getLooper());
			bgHandler.post(new Runnable() {

				public void run() {
					doControlHttp("regist_cpi",var_params);
					bgThread.quit();
				}
			});
		}

		// Built from the raw target_package parameter, not the defaulted local copy.
		context.startActivity(
				new Intent(
						Intent.ACTION_VIEW, 
						Uri.parse("market://details?id="+params.get("target_package")+"&referrer=appC_"+context.getPackageName())));

	}

	/**
	 * Like registCPI_Move2Market, but it also sends target_web and finally opens that web address
	 * instead of the store.
	 */
	public void registCPI_Move2Web(
			final Context context
			,final HashMap<String, String> params 
			,String sdk_ver){
		this.configure();

		String target_package = params.get("target_package");
		String ad_apps_id = params.get("ad_apps_id");
		String target_web = params.get("target_web");

		if(!isInitialized()
				|| !isPermittedLogSend()){
			context.startActivity(
					new Intent(
							Intent.ACTION_VIEW, 
							Uri.parse(target_web)));
			return;
		}

		String target_package_exist = "0";
		PackageManager pm = context.getPackageManager();
		try{
			pm.getApplicationInfo(target_package,
					PackageManager.GET_META_DATA);
			target_package_exist = "1";
		}catch(PackageManager.NameNotFoundException e){
		}

		final List<NameValuePair> var_params = new ArrayList<NameValuePair>();

		if(ad_apps_id == null){
			ad_apps_id = "0";
		}
		var_params.add(new BasicNameValuePair("ad_apps_id", URLEncoder.encode(ad_apps_id)));

		if(target_package == null){
			target_package = "";
		}
		var_params.add(new BasicNameValuePair("target_package", URLEncoder.encode(target_package)));

		if(target_web == null){
			target_web = "";
		}
		var_params.add(new BasicNameValuePair("target_web", URLEncoder.encode(target_web)));

		if(sdk_ver == null){
			sdk_ver = "";
		}
		var_params.add(new BasicNameValuePair("linktag", URLEncoder.encode(sdk_ver)));

		if(target_package_exist == null){
			target_package_exist = "";
		}
		var_params.add(new BasicNameValuePair("target_package_exist", URLEncoder.encode(target_package_exist)));



		if(target_package_exist.equals("0")){
			final HandlerThread bgThread = new HandlerThread("BGThread");
			bgThread.start();
			Handler bgHandler = new Handler(bgThread.getLooper());
			bgHandler.post(new Runnable() {
				public void run() {
					doControlHttp("regist_cpi",var_params);
					bgThread.quit();
				}
			});
		}

		context.startActivity(
				new Intent(
						Intent.ACTION_VIEW, 
						Uri.parse(params.get("target_web"))));

	}


	/**
	 * Logs a page view. Unlike the CPI methods, it sends regist_pv whenever logging is permitted,
	 * whether or not the target is installed, and then opens the store page.
	 */
	public void registPV_Move2Market(
			final Context context
			,final HashMap<String, String> params 
			,String sdk_ver){
		this.configure();

		String target_package = params.get("target_package");
		String ad_apps_id = params.get("ad_apps_id");
		if(!isInitialized()
				|| !isPermittedLogSend()){
			context.startActivity(
					new Intent(
							Intent.ACTION_VIEW, 
							Uri.parse("market://details?id="+target_package+"&referrer=appC_"+context.getPackageName())));
			return;
		}

		final List<NameValuePair> var_params = new ArrayList<NameValuePair>();
		if(ad_apps_id == null){
			ad_apps_id = "0";
		}
		var_params.add(new BasicNameValuePair("ad_apps_id", URLEncoder.encode(ad_apps_id)));

		if(target_package == null){
			target_package = "";
		}
		var_params.add(new BasicNameValuePair("target_package", URLEncoder.encode(target_package)));

		if(sdk_ver == null){
			sdk_ver = "";
		}
		var_params.add(new BasicNameValuePair("linktag", URLEncoder.encode(sdk_ver)));

		String target_package_exist = "0";
		PackageManager pm = context.getPackageManager();
		try{
			pm.getApplicationInfo(target_package,
					PackageManager.GET_META_DATA);
			target_package_exist = "1";
		}catch(PackageManager.NameNotFoundException e){
		}

		if(target_package_exist == null){
			target_package_exist = "";
		}
		var_params.add(new BasicNameValuePair("target_package_exist", URLEncoder.encode(target_package_exist)));

		final HandlerThread bgThread = new HandlerThread("BGThread");
		bgThread.start();
		Handler bgHandler = new Handler(bgThread.getLooper());
		bgHandler.post(new Runnable() {
			public void run() {
				doControlHttp("regist_pv",var_params);
				bgThread.quit();
			}
		});
		context.startActivity(
				new Intent(
						Intent.ACTION_VIEW, 
						Uri.parse("market://details?id="+params.get("target_package")+"&referrer=appC_"+context.getPackageName())));

	}

	/**
	 * Sends send_logoff with the current flags; context and params are not used.
	 */
	public boolean sendLogOff(
			final Context context
			,final HashMap<String, String> params){

		List<NameValuePair> var_param = new ArrayList<NameValuePair>();
		return doControlHttp("send_logoff", var_param);
	}

	/**
	 * Called by procGID after a first GID has been stored.
	 */
	public boolean sendLogOn(
			final Context context
			,final HashMap<String, String> params){

		List<NameValuePair> var_param = new ArrayList<NameValuePair>();
		return doControlHttp("send_logon", var_param);
	}

	/**
	 * Runs the BgAppChange receiver directly, on the calling thread, with a package URI for this
	 * app. The flag is then cleared to an empty string either way, so a "1" triggers this once.
	 * Returns true only when the receiver ran.
	 */
	public boolean sendLonlyInstallLog() {

		boolean blnFlg = false;

		String val =  this.getMyPrefLonlyInstallLog();
		if( val!= null 
				&& val.equals("1")
				){

			BgAppChange appchange = new BgAppChange();
			Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
			Intent i = new Intent();
			i.setData(uri);
			appchange.onReceive(mContext, i);

			setMyPrefLonlyInstallLog("");

			blnFlg = true;
		}else{
			setMyPrefLonlyInstallLog("");
		}
		return blnFlg;
	}

	/**
	 * Called by procGID when the GID was stored as an empty string before the search.
	 */
	public boolean sendReLogOn(
			final Context context
			,final HashMap<String, String> params){

		List<NameValuePair> var_param = new ArrayList<NameValuePair>();
		return doControlHttp("send_relogon", var_param);
	}

	/**
	 * A null GID removes the key; commit writes synchronously.
	 */
	public void setMyGID(String gid) {

		synchronized (this) {

			try {

				SharedPreferences prefs = mContext.getSharedPreferences(FILE_INF,
						Activity.MODE_PRIVATE);
				Editor ed = prefs.edit();

				if (gid == null) {
					ed.remove( "gid");
					ed.commit();
				} else {
					ed.putString( "gid", gid);
					ed.commit();
				}

			} catch (Exception e) {
				e.printStackTrace();
			};
		}
	}

	/**
	 * Also stamps update_datetime and reconfigures, so the flags follow the new value at once.
	 */
	public void setMyPrefLogPermission(String log_permission) {
		synchronized (this) {
			try {

				SharedPreferences prefs = mContext.getSharedPreferences(FILE_INF,
						Activity.MODE_PRIVATE);

				String val =  prefs.getString("sdk_log_permission", null);
				Editor ed = prefs.edit();
				ed.putString("update_datetime",  DateUtil.getCurrentDateString( "yyyy-MM-dd HH:mm:ss" ) );
				ed.putString("log_permission",log_permission);
				ed.commit();
				this.configure();

			} catch (Exception e) {
				e.printStackTrace();
			};
		}
	}

	/**
	 * null removes the flag; an empty string is stored as is, and getMyPrefLonlyInstallLog then
	 * returns it rather than null.
	 */
	public void setMyPrefLonlyInstallLog(String val) {
		synchronized (this) {

			try {

				SharedPreferences prefs = mContext.getSharedPreferences(FILE_INF,
						Activity.MODE_PRIVATE);
				Editor ed = prefs.edit();
				if (val == null) {
					ed.remove("sdk_lonlyinstall");
					ed.commit();
				} else {
					ed.putString("sdk_lonlyinstall", val);
					ed.commit();
				}

			} catch (Exception e) {
				e.printStackTrace();
			};
		}
	}

	/**
	 * Starts IDService with action "start" only when it is not already running and no GID is
	 * stored.
	 */
	public void startIDService() {
		if (!isServiceRunning(mContext ,IDService.class)) {

			String gid =  this.getMyGID();
			if(gid == null || gid.equals("")){
				Intent i = new Intent(mContext, IDService.class);
				i.setAction("start");
				mContext.startService(i);
			}
			return;
		}
	}

	public void stopIDService() {
	}

}
