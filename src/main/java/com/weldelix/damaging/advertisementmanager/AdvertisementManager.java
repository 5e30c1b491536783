/*
 * Manages a rotating banner drawn from several ad network views, plus a rotating icon ad built
 * from downloaded bitmaps. Each setter fills one slot of myAdsLayoutArray with a hidden
 * FrameLayout that wraps that network's view, and stores the slot's weight in myFreqArray.
 * randomRotateAds and nextAds choose a slot, and setCurrAds makes it the visible one. The caller
 * is expected to run process and processIcon with elapsed milliseconds, which count down the
 * rotation timers. init must run before any setter, because it sets the root layout, the gravity
 * and the scale factors used to size views.
 */
package com.weldelix.damaging.advertisementmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.tapfortap.AdView;
import com.weldelix.damaging.Puyoponyo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.co.galvetia.appc.sdk.android.LinearFloatView;
import jp.co.cyberagent.AMoAdView;

import net.nend.android.NendAdView;


public class AdvertisementManager implements AdWhirlLayout.AdWhirlInterface,AdView.AdViewListener {
	/**
	 * Slot indices into the per-type arrays, which TYPE_COUNT sizes. The setters here fill only
	 * slots 0 to 7, so 8 and 9 stay empty unless icon ads use them.
	 */
	public static int TYPE_APPBANK = 0;
	public static int TYPE_NEND = 1;
	public static int TYPE_IMOBILE = 2;
	public static int TYPE_ADMOB = 3;
	public static int TYPE_APPC = 4;
	public static int TYPE_ADWHIRL = 5;
	public static int TYPE_WINGIT = 6;
	public static int TYPE_AMOAD = 7;
	public static int TYPE_COUNT = 10;
		
	public FrameLayout myRootLayout;
	public FrameLayout myAdsLayoutArray[] = new FrameLayout[TYPE_COUNT];
	/**
	 * Relative weight for each slot. Only slots whose layout is non-null count toward the random
	 * pick.
	 */
	public int myFreqArray[] = new int[TYPE_COUNT];
	/**
	 * The slot layout now on screen. Other code finds the current slot by comparing it by identity
	 * with the myAdsLayoutArray entries.
	 */
	public FrameLayout myCurrAdsLayout;
	/**
	 * Upper bound used when showIconAds advances iconAds. It is not assigned in this class, so at
	 * its default of 0 showIconAds resets iconAds to 0 every time.
	 */
	public int m_iconAdsCount;
	private int myCurrentAd;
	public boolean myShowFlag;
	public boolean myNoAdsFlag;
	public boolean myShowIconFlag;
	public boolean myNoIconAdsFlag;
	/**
	 * Milliseconds left before process rotates the banner. It starts at 0, so the first process
	 * call rotates at once.
	 */
	public int myRotateTimeMs;
	/**
	 * Milliseconds left before the icon rotates. setShowIconAds and showIconAds zero it, so the
	 * next processIcon tick acts straight away.
	 */
	public int myRotateTimeMsforIcon;
	
	private int myGravity;
	private jp.co.welverex.sane.android.AdView wingItView;
	private Context m_context;

	private int iconAdvX,iconAdvY;
    private float iconScale;
	private AbsoluteLayout iconLayout = null;
	public ImageView IconView = null;
	/**
	 * iconAds is the next bitmap index to display, and thisiconAds is the one on screen, which the
	 * click handlers open.
	 */
	private int iconAds,thisiconAds;
	
	private Context DownloadImageContext;
	public Bitmap m_IconAdsBitmap[] = new Bitmap[TYPE_COUNT];
	/**
	 * Boxed values start out null and only init sets them to false, so setIconAds must come after
	 * init or unboxing throws NullPointerException.
	 */
	public Boolean m_loadingIconAdsBitmap[] = new Boolean[TYPE_COUNT];
	public String m_IconAdsLink[] = new String[TYPE_COUNT];
	
	public static DisplayMetrics m_displaymetrics = new DisplayMetrics();
	/**
	 * Screen width divided by 320. For example, a 640 px wide screen gives 2.0, so banners get 50
	 * * 2.0 = 100 px of height.
	 */
	public static float scale;
	public static float densityScale;

	public static int ROTATE_TIME = 30000;
	public static int ICON_ROTATE_TIME = 30000;
	public static int ICONADS_X = 30;
	public static int ICONADS_Y = 100;
	
	/**
	 * Banner slots get a fixed height of 50 units scaled to the width. Each slot is attached to
	 * the root but stays invisible until setCurrAds or showAds reveals it.
	 */
	private void addView(int pickI,View i_adView) {
		FrameLayout.LayoutParams adLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
																	(int)(50 * scale));
		adLp.gravity = myGravity | Gravity.CENTER_HORIZONTAL; 
		myAdsLayoutArray[pickI].addView(i_adView,adLp);
		myRootLayout.addView(myAdsLayoutArray[pickI]);
		myAdsLayoutArray[pickI].setVisibility( View.INVISIBLE);
	}

	/**
	 * Same as addView except the height wraps the ad view's content.
	 */
	private void addViewforAmoad(int pickI,View i_adView) {
		FrameLayout.LayoutParams adLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
																	FrameLayout.LayoutParams.WRAP_CONTENT);
		adLp.gravity = myGravity | Gravity.CENTER_HORIZONTAL; 
		myAdsLayoutArray[pickI].addView(i_adView,adLp);
		myRootLayout.addView(myAdsLayoutArray[pickI]);
		myAdsLayoutArray[pickI].setVisibility( View.INVISIBLE);
	}
	
	private void addViewforAppc(int pickI,View i_adView) {
		FrameLayout.LayoutParams adLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
																	FrameLayout.LayoutParams.WRAP_CONTENT);
		adLp.gravity = myGravity | Gravity.CENTER_HORIZONTAL; 
		myAdsLayoutArray[pickI].addView(i_adView,adLp);
		myRootLayout.addView(myAdsLayoutArray[pickI]);
		myAdsLayoutArray[pickI].setVisibility( View.INVISIBLE);
	}
	
	/**
	 * Restarts WingIt loading. Any exception, including one from a null wingItView when setWingIt
	 * never succeeded, is printed and swallowed.
	 */
	public void WingItActivate() {
		try {
			wingItView.getAdManager().startLoadAd();
		} catch ( Exception e ) {
			e.printStackTrace();
		}

	}
	@Override
	public void adWhirlGeneric() {
	}
	
	@SuppressLint("InlinedApi")
	public void addIconAdsToLayer() {
		// The icon layer is built only once; later icon changes reuse IconView through
		// showIconAds.
		if( iconLayout != null ) return;
		if( m_IconAdsBitmap[iconAds] == null ) return;
		
		// Size is bitmap size × scale × iconScale. For example, an 80 px bitmap at scale 2.0 and
		// iconScale 0.7 becomes 112 px, placed at the absolute position iconAdvX, iconAdvY.
		AbsoluteLayout.LayoutParams adLp = new AbsoluteLayout.LayoutParams(
				(int)(m_IconAdsBitmap[iconAds].getWidth() * scale * iconScale),
				(int)(m_IconAdsBitmap[iconAds].getHeight() * scale * iconScale),
				iconAdvX,iconAdvY
				);

		FrameLayout.LayoutParams bgLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT
				, FrameLayout.LayoutParams.MATCH_PARENT
				);
		
		iconLayout = new AbsoluteLayout(DownloadImageContext);
		iconLayout.setLayoutParams(bgLp);

		IconView = new ImageView(DownloadImageContext);
		IconView.setImageBitmap(m_IconAdsBitmap[iconAds]);

	    IconView.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	    		try{
		            // Opens the link of the icon now shown (thisiconAds), built from a fixed
		            // prefix plus the stored link; failures such as no handling activity are
		            // ignored.
		            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://error." + m_IconAdsLink[thisiconAds]));
		            DownloadImageContext.startActivity(intent);
	    		} catch (Exception e) {
	            }

	        }
	    });
		
		iconLayout.addView(IconView,adLp);
		myRootLayout.addView(iconLayout);
		// Moves to the next index, wrapping to 0 at TYPE_COUNT or at the first empty slot, so
		// icons rotate only through a run filled contiguously from 0.
		iconAds++;
		if (iconAds>=TYPE_COUNT || m_IconAdsBitmap[iconAds]==null) iconAds=0;
	}
	
	/**
	 * Also records the context for later use. Each slot gets a full-screen frame that uses the
	 * current gravity.
	 */
	public FrameLayout createFrameLayout(Context i_context) {
		m_context = i_context;
		FrameLayout adsLayout = new FrameLayout(i_context);
		FrameLayout.LayoutParams adsLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
																	 FrameLayout.LayoutParams.MATCH_PARENT);
		adsLp.gravity =  myGravity;
		adsLayout.setLayoutParams(adsLp);
		return adsLayout;
	}
	
    /**
     * Hit test for touches passed in by the caller. The box runs from 10 scaled units left of and
     * above the icon origin to 82 units right of and below it. With scale 2.0 and iconScale 0.7,
     * scale1 is 14 and scale2 is 114, so at origin (30,100) x must lie strictly between 16 and
     * 144.
     */
    public void detectIcon( MotionEvent event) {
    	// Skipped while icons are hidden or while the icon timer is exactly 0.
    	if (myRotateTimeMsforIcon==0 || !myShowIconFlag) return;
    	
    	int scale1 = (int) (10*scale*iconScale);
    	int scale2 = (int) (82*scale*iconScale);
		if (	event.getX()>iconAdvX-scale1 && event.getX()<iconAdvX+scale2
			&&	event.getY()>iconAdvY-scale1 && event.getY()<iconAdvY+scale2
			)
		{
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://error." + m_IconAdsLink[thisiconAds]));
				DownloadImageContext.startActivity(intent);
			} catch (Exception e) {}
		}
    	
    }
	@Override
	public void didFailToReceiveAd(String reason) {
		if (myCurrAdsLayout==myAdsLayoutArray[TYPE_NEND]) nextAds(TYPE_NEND);
	}

	@Override
	public void didReceiveAd() {
	}
	
	/**
	 * Nothing in this class clears myNoAdsFlag, so showAds does nothing from then on.
	 */
	public void disableAds() {
		myNoAdsFlag=true;
		hideAds();
		hideIconAds();
	}

	public void hideAds() {
		if(myCurrAdsLayout!=null) {
	    	Puyoponyo.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The flag is cleared inside the posted runnable, so it changes only when the
					// UI thread runs it.
					myShowFlag=false;
					myCurrAdsLayout.setVisibility(View.GONE);
				}
				
			});
		}
	}
	
	public void hideIconAds() {
		// Cleared at once, not on the UI thread, so processIcon sees the change on its next tick.
		myShowIconFlag=false;
		if (IconView!=null)
			Puyoponyo.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IconView.setVisibility(View.INVISIBLE);
				}
			});
	}
	
	public void init(FrameLayout i_rootLayout,Context i_context) {
		myRootLayout = i_rootLayout;
		for( int i=0;i<TYPE_COUNT;i++ ) m_loadingIconAdsBitmap[i] = false;
		iconAds = 0;
		iconAdvX = ICONADS_X;
		iconAdvY = ICONADS_Y;
		iconScale = 0.7f;
		myGravity = Gravity.BOTTOM;
		myCurrentAd = -1;
		myShowFlag=true;
		myShowIconFlag=true;
		m_context=i_context;
		
		// The context must be an Activity, otherwise the cast throws ClassCastException.
		Display  display = ((Activity) m_context).getWindowManager().getDefaultDisplay();
        display.getMetrics(m_displaymetrics);
        
        scale = m_displaymetrics.widthPixels/320.f;
        densityScale = m_displaymetrics.widthPixels/480.f;
	}

	/**
	 * Walks forward cyclically from the slot after i_adsType and shows the first configured one.
	 * It stops unchanged if it wraps back to i_adsType. For example, with slots 1 and 3 set,
	 * nextAds(3) checks 4 to 9, then 0, then 1, and picks 1.
	 */
	public void nextAds(int i_adsType) {
		int nextAdsI = (i_adsType+1)%TYPE_COUNT;
		for( int loop=0;loop<TYPE_COUNT;loop++ ) {
			if (nextAdsI==i_adsType) {
				return;
			}
			if (myAdsLayoutArray[nextAdsI]!=null) {
				setCurrAds(nextAdsI);
				return;
			}
			nextAdsI = (nextAdsI+1)%TYPE_COUNT;
		}
	}
	
	public void process(float msElapsed) {
		// Compound assignment subtracts the float and truncates the result back to int.
		myRotateTimeMs-=msElapsed;
		if (myRotateTimeMs<=0) {
			randomRotateAds();
			myRotateTimeMs=ROTATE_TIME;
		}
		
		// Runs on every tick, so each call posts a runnable to the UI thread.
		if (myShowFlag) {
			showAds();
		}
		else {
			hideAds();
		}
	}
	
	public void processIcon(int msElapsed) {
		// Does nothing until the bitmap at iconAds exists, from the cached file or a finished
		// download.
		if(m_IconAdsBitmap[iconAds]==null)return;
		// The icon view is created once slot 0 has a bitmap and no view exists yet.
		if( m_IconAdsBitmap[0] != null && IconView == null ){
			addIconAdsToLayer();
		}
		myRotateTimeMsforIcon-=msElapsed;
		if (!myShowIconFlag && IconView != null) {
			hideIconAds();
		}
		if (myRotateTimeMsforIcon<=0) {
			if (myShowIconFlag) {
				showIconAds();
			}
			else {
				hideIconAds();
			}
			// Adding instead of resetting keeps the overshoot. For example, a timer at -16 becomes
			// 29984.
			myRotateTimeMsforIcon+=ICON_ROTATE_TIME;
		}
	}
	
	/**
	 * Weighted pick: the random value is reduced by each configured slot's weight until it drops
	 * below zero. For example, configured weights 2 and 5 give adsSum 7 and adsInt in 0..6.
	 */
	public void randomRotateAds() {
		int adsSum=0;
		for (int i=0;i<TYPE_COUNT;i++) {
			if (myAdsLayoutArray[i]==null) continue;
			adsSum += myFreqArray[i];
		}
		
		// Computed before the zero check. With no weights, adsInt is 0 and the method returns,
		// leaving the current slot as it was.
		int adsInt = (int)(Math.random()*adsSum);
		if (adsSum==0) return;
		
		int iter = 0;
		// For example, with weight 2 in slot 0, weight 5 in slot 3 and adsInt 4: slot 0 leaves 2,
		// slot 3 leaves -3, so slot 3 is picked.
		for( ;iter<TYPE_COUNT;iter++ ) {
			if (myAdsLayoutArray[iter]==null) continue;
			adsInt-=myFreqArray[iter];
			if (adsInt<0) break;
		}
		// -1 marks no pick, which setCurrAds treats as a no-op.
		if (iter>=TYPE_COUNT) iter=-1;
		// myCurrentAd follows the current slot, and showAds passes it to setAdsPos.
		myCurrentAd = iter;
		
		setCurrAds(iter);
	}
		
	public void setAdmob(Context i_context,String i_SlotName,int i_freq) {
		int pickI = TYPE_ADMOB;
		myAdsLayoutArray[pickI] = createFrameLayout(i_context);
		myFreqArray[pickI] = i_freq;
		com.google.ads.AdView adView = new com.google.ads.AdView(((Activity)i_context),AdSize.BANNER,i_SlotName);
		adView.setGravity(myGravity);
		AdRequest iAdRequest = new AdRequest();
		adView.loadAd(iAdRequest);
		addView(pickI,adView);
	}
	
	/**
	 * Rebuilds the slot's layout params on the UI thread. The appC slot wraps its content; every
	 * other slot gets the scaled 50-unit height. The same params object is applied to the slot
	 * entry and to myCurrAdsLayout.
	 */
	public void setAdsPos(final int pickI) {
    	Puyoponyo.getInstance().runOnUiThread(new Runnable() {

			@SuppressWarnings("ResourceType")
			@Override
			public void run() {
				FrameLayout.LayoutParams adsLp;
				if (pickI != TYPE_APPC)
				adsLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
															(int)(50 * scale));
				else {
				adsLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
															FrameLayout.LayoutParams.WRAP_CONTENT);					
				}		
				adsLp.gravity =  myGravity | Gravity.CENTER_HORIZONTAL;
				
				myAdsLayoutArray[pickI].setLayoutParams(adsLp);
				myCurrAdsLayout.setLayoutParams(adsLp);
			}
		});
	}

	public void setAdwhirl(Context i_context,String i_SlotName,int i_freq) {
		int pickI = TYPE_ADWHIRL;
		myAdsLayoutArray[pickI] = createFrameLayout(i_context);
		myFreqArray[pickI] = i_freq;
		// Five minutes in milliseconds, 300000.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(((Activity)i_context), i_SlotName);
		adWhirlLayout.setAdWhirlInterface(this);
		adWhirlLayout.setGravity(myGravity);
		addView(pickI,adWhirlLayout);
	}
	
	public void setAmoad(Context i_context,String i_SlotName,int i_freq) {
		int pickI = TYPE_AMOAD;
		myAdsLayoutArray[pickI] = createFrameLayout(i_context);
		myFreqArray[pickI] = i_freq;
	    AMoAdView adView = new AMoAdView(i_context);
	    adView.setGravity(myGravity);
	    adView.setSid(i_SlotName);
	    adView.requestFreshAd();
	    addViewforAmoad(pickI,adView);
	}
	

	/**
	 * Puts a NendAdView in the APPBANK slot. The spot id must parse as an integer, or
	 * Integer.valueOf throws NumberFormatException.
	 */
	public void setAppbank(Context i_context,String i_SpotId,String i_ApiKey,int i_freq) {
		int pickI = TYPE_APPBANK;
		myAdsLayoutArray[pickI] = createFrameLayout(i_context);
		myFreqArray[pickI] = i_freq;
		NendAdView nendView = new NendAdView(i_context, Integer.valueOf(i_SpotId),i_ApiKey);
		nendView.setMinimumHeight(50);
		nendView.setGravity( Gravity.CENTER);
		addView(pickI,nendView);
	}
	
	public void setAppc(Context i_context,String i_SlotName,int i_freq) {
		int pickI = TYPE_APPC;
		myAdsLayoutArray[pickI] = createFrameLayout(i_context);
		myFreqArray[pickI] = i_freq;
		LinearFloatView floatView = new LinearFloatView(i_context, "B");
		floatView.setGravity(myGravity);
		addViewforAppc(pickI,floatView);
	}
	
	public void setCurrAds(int pickI) {
		if (pickI==-1) return;
		// Choosing the current slot again does nothing, which avoids hiding and reshowing it.
		if (myCurrAdsLayout==myAdsLayoutArray[pickI]) return;
		
		if (myCurrAdsLayout!=null) myCurrAdsLayout.setVisibility(View.INVISIBLE);
		myCurrAdsLayout = myAdsLayoutArray[pickI];
		myCurrentAd = pickI;
		if (myShowFlag) showAds();
	}
	
	public void setGravity(int i_gravity) {
		myGravity = i_gravity;
	}
	
	/**
	 * Also hides icons, but setShowAds does not bring them back.
	 */
	public void setHideAds() {
		myShowFlag=false;
		setHideIconAds();
	}	
	
	public void setHideIconAds() {
		myShowIconFlag=false;
	}	
	
	public void setIMobile(Context i_context,String i_PublisherID,int i_MediaID,int i_SpotID,int i_freq) {
		int pickI = TYPE_IMOBILE;
		myAdsLayoutArray[pickI] = createFrameLayout(i_context);
		myFreqArray[pickI] = i_freq;
		jp.co.imobile.android.AdView imobileView = jp.co.imobile.android.AdView.createForAdWhirl(i_context, i_MediaID, i_SpotID);
		imobileView.setGravity(myGravity);
		addView(pickI,imobileView);
	}

	/**
	 * i_index must be below TYPE_COUNT. Shows a cached file first, then starts a download once.
	 * The loading flag stays true, so later calls for this index never fetch again, even after a
	 * failed download.
	 */
	public void setIconAds(Context i_context,String i_imageUrl,String i_link,int i_index) {
		DownloadImageContext = i_context;
		m_IconAdsLink[i_index] = i_link;
		if (m_IconAdsBitmap[i_index]==null && !m_loadingIconAdsBitmap[i_index]) {
			// use the cached copy until the download finishes
			try {
			    // The file name uses the 1-based index, the same name onPostExecute writes.
			    FileInputStream fis = DownloadImageContext.openFileInput("ICON_BITMAP"+(i_index+1));
			    m_IconAdsBitmap[i_index] = BitmapFactory.decodeStream(fis);
			    fis.close();
    	    } catch (Exception ex) {
		    	ex.printStackTrace();
		    }
    	    
			m_loadingIconAdsBitmap[i_index] = true;
			// Fetching and decoding run in the background; the bitmap is stored later, in
			// onPostExecute on the UI thread.
			new DownloadImageTask(i_index).execute("http://error."+i_imageUrl);
 		}
	}
	
	public void setIconAdsPositionTo(int i_posx, int i_posy) {
		iconAdvX = i_posx;
		iconAdvY = i_posy;
	}
	
	public void setNend(Context i_context,String i_SpotId,String i_ApiKey,int i_freq) {
		int pickI = TYPE_NEND;
		myAdsLayoutArray[pickI] = createFrameLayout(i_context);
		myFreqArray[pickI] = i_freq;
		NendAdView nendView = new NendAdView(i_context, Integer.valueOf(i_SpotId),i_ApiKey);
		nendView.setGravity(Gravity.CENTER);
		addView(pickI,nendView);
	}
	public void setShowAds() {
		myShowFlag=true;
	}	
	public void setShowIconAds() {
		myShowIconFlag=true;
		myRotateTimeMsforIcon=0;
	}	

	public void setWingIt(Context i_context,String i_SlotName,int i_freq) {
		int pickI = TYPE_WINGIT;
		myAdsLayoutArray[pickI] = createFrameLayout(i_context);
		myFreqArray[pickI] = i_freq;
		try {
			// m_context was just set to i_context by createFrameLayout, so this is the same
			// Activity.
			wingItView = new jp.co.welverex.sane.android.AdView((Activity)m_context );
			wingItView.getAdManager().setAdId(i_SlotName);
			wingItView.getAdManager().startLoadAd();
		} catch ( Exception e ) {
			e.printStackTrace();
			// no WingIt view to show: the slot stays out of the rotation
			myAdsLayoutArray[pickI] = null;
			return;
		}
		// The WingIt view is wrapped in a LinearLayout that fills the width.
		LinearLayout wiLayout   = new LinearLayout(m_context);
		LinearLayout.LayoutParams  wiLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		wiLayout.addView(wingItView,wiLayoutParams );
		addView(pickI,wiLayout);
	}
	
	/**
	 * Picks a slot on demand when none is current; randomRotateAds leaves it null when the total
	 * weight is zero.
	 */
	public void showAds() {
		if (!myNoAdsFlag) {
			if(myCurrAdsLayout==null) {
				randomRotateAds();
			}
			if(myCurrAdsLayout!=null) {
		    	Puyoponyo.getInstance().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						myShowFlag=true;
						// myCurrentAd is kept in step with the current slot by setCurrAds and
						// randomRotateAds.
						setAdsPos(myCurrentAd);
						myCurrAdsLayout.setVisibility(View.VISIBLE);
						myCurrAdsLayout.requestLayout();
						myRootLayout.requestLayout();
					}
					
				});
			}
		}
	}
	
	public void showIconAds() {
		// Needs the IconView that addIconAdsToLayer creates.
		if (m_IconAdsBitmap[iconAds]==null || IconView==null) return;
    	Puyoponyo.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Coming back from hidden zeroes the timer; the caller processIcon then adds
				// ICON_ROTATE_TIME to it.
				if (!myShowIconFlag) myRotateTimeMsforIcon=0;
			    myShowIconFlag=true;
			    if( iconLayout == null ){
			    	IconView.setVisibility(View.VISIBLE );
			    	thisiconAds = iconAds; 
			    } else{
			    	IconView.setVisibility(View.INVISIBLE );
			    	IconView.setImageBitmap(m_IconAdsBitmap[iconAds]);
			    	IconView.setVisibility(View.VISIBLE );
			    	thisiconAds = iconAds; 
			    }
			    iconAds++;
			    // Wraps to 0 at m_iconAdsCount or at the first slot with no bitmap.
			    if (iconAds>=m_iconAdsCount || m_IconAdsBitmap[iconAds]==null) iconAds=0;
			}
		});
	}
	
	/**
	 * Downloads one icon bitmap for index thisI and caches it in app-private storage.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private int thisI;
		
		public DownloadImageTask(int n) {
			thisI = n;
		}
		
	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        Bitmap bm;
	        try {
	            InputStream in = new URL(urls[0]).openStream();
	            bm = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            // String.valueOf turns a null exception message into "null" instead of throwing.
	            Log.e("Error", String.valueOf(e.getMessage()));
	            e.printStackTrace();
	            bm = null;
	        }
	        return bm;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        if (result != null) {
	        	m_IconAdsBitmap[thisI] = Bitmap.createBitmap(result);
	        	// cache the icon for the next start
	        	try {
		    	    // Replaces the cached file that setIconAds reads. PNG is lossless, so the
		    	    // quality argument has no effect.
		    	    FileOutputStream out = DownloadImageContext.openFileOutput("ICON_BITMAP"+(thisI+1), Context.MODE_PRIVATE);
		    	    result.compress(Bitmap.CompressFormat.PNG, 100, out);
		    	    out.close();
		    	    
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
	        }
	    }  

	}


}
