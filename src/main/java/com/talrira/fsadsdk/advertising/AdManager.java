package com.talrira.fsadsdk.advertising;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.talrira.fsadsdk.VersionListener;
import com.talrira.fsadsdk.advertising.Comparators.AdProviderComparator;
import com.talrira.fsadsdk.advertising.analytics.AnalyticsProviderFactory;
import com.talrira.fsadsdk.advertising.analytics.IAnalyticsProvider;
import com.talrira.fsadsdk.advertising.analytics.ITrackingStrategy;
import com.talrira.fsadsdk.advertising.analytics.NativeTrackingStrategy;
import com.talrira.fsadsdk.advertising.analytics.TuneMobileAppTracker;
import com.talrira.fsadsdk.advertising.json.EmptyJsonResultContainer;
import com.talrira.fsadsdk.advertising.json.IResultContainer;
import com.talrira.fsadsdk.advertising.json.JsonResponseHandler;
import com.talrira.fsadsdk.advertising.json.SettingCollection;
import com.talrira.fsadsdk.advertising.providers.AdProvider;
import com.talrira.fsadsdk.advertising.providers.AdProviderAdmob;
import com.talrira.fsadsdk.advertising.providers.AdProviderFacebook;
import com.talrira.fsadsdk.advertising.providers.AdProviderFs;
import com.talrira.fsadsdk.advertising.providers.AdProviderInMobi;
import com.talrira.fsadsdk.advertising.providers.AdProviderInneractive;
import com.talrira.fsadsdk.advertising.providers.AdProviderMillenial;
import com.talrira.fsadsdk.advertising.providers.AdProviderMoPub;
import com.talrira.fsadsdk.advertising.providers.AdProviderSmaato;
import com.talrira.fsadsdk.advertising.providers.Interstitials.AdProviderAdMobInterstitial;
import com.talrira.fsadsdk.advertising.providers.Interstitials.AdProviderChartboostInterstitial;
import com.talrira.fsadsdk.advertising.providers.Interstitials.AdProviderFacebookInterstitial;
import com.talrira.fsadsdk.advertising.providers.Interstitials.AdProviderInMobiInterstitial;
import com.talrira.fsadsdk.advertising.providers.Interstitials.AdProviderInneractiveInterstitial;
import com.talrira.fsadsdk.advertising.providers.Interstitials.AdProviderLeadBoltInterstitial;
import com.talrira.fsadsdk.advertising.providers.Interstitials.AdProviderMillennialInterstitial;
import com.talrira.fsadsdk.advertising.providers.Interstitials.AdProviderMoPubInterstitial;
import com.talrira.fsadsdk.advertising.providers.Interstitials.AdProviderSmaatoInterstitial;
import com.talrira.fsadsdk.advertising.providers.Interstitials.InterstitialListener;
import com.talrira.fsadsdk.advertising.providers.Interstitials.InterstitialProvider;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.utils.ApiHelper;
import com.talrira.fsadsdk.advertising.video.IVideoAdListener;
import com.talrira.fsadsdk.advertising.video.VideoManager;
import com.talrira.fsadsdk.advertising.video.providers.AdColonyVideoAds;
import com.talrira.fsadsdk.advertising.video.providers.ChartboostVideoAds;
import com.talrira.fsadsdk.advertising.video.providers.NativeXVideoAds;
import com.talrira.fsadsdk.advertising.video.providers.SupersonicVideoAds;
import com.talrira.fsadsdk.advertising.video.providers.UnityVideoAds;
import com.talrira.fsadsdk.advertising.video.providers.VideoAdProvider;
import com.talrira.fsadsdk.advertising.video.providers.VungleVideoAds;
import com.talrira.fsadsdk.network.NetworkChangeListener;
import com.talrira.fsadsdk.network.NetworkMonitor;
import com.talrira.fsadsdk.statistics.AdStatisticRecorder;
import com.talrira.fsadsdk.statistics.AnalyticsManager;
import com.talrira.fsadsdk.statistics.Appsflyer;
import com.talrira.fssdk.account.UniqueID;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;

/**
 * Registered as the NetworkMonitor listener in initialise, so connectivity broadcasts reach
 * onConnectivityChanged and become MSG_TYPE_NETWORK_OFF or MSG_TYPE_NETWORK_ON messages. The
 * handler, the state value, the market variation and the startup counters are static and so shared
 * by every instance in the process.
 */
public class AdManager implements NetworkChangeListener {
    private static final String PREFS_NAME = "ADMANAGER_SETTINGS";
    public static final String TAG = "fsad-sdk";

    /**
     * 300000 ms is five minutes; onResume calls resetProviders when the app stayed paused longer
     * than this, so the banner rotation starts again from the first provider.
     */
    private static final int AD_PROVIDER_RESET_TIME_MS = 300000;

	/**
	 * Static, so getAdManagerState, canShowPromotion and the EULA check can read it from any
	 * thread; it is written from IncomingHandler.handleMessage on the provider thread. It starts
	 * at NOT_INITIALIZED, where only MSG_TYPE_INITIALIZE_SDK is acted on.
	 */
	private static AdManagerState mAdManagerState = AdManagerState.NOT_INITIALIZED;	

	/**
	 * Posted as MSG_TYPE_SPECIAL_AD_TIMEOUT whenever an interstitial or video ad is started, so
	 * the state machine leaves the SPECIAL_AD_RUNNING states after one minute even if no dismissal
	 * callback arrives.
	 */
	private static final int SPECIAL_AD_TIMEOUT= 60000;  //  60 seconds in ms timeout for special ads

    /**
     * One minute; exposed as REFRESH_LIMIT and used as the delay between banner refreshes.
     */
    private static final int  AD_REFRESH_TIME_MS = 60000;
    /**
     * Delay before the next MSG_TYPE_SHOW_NEXT_AD once every provider in mAdProviders has failed
     * without a success in between.
     */
    private static final int  ALL_PROVIDERS_FAILED_WAIT_TIME_MS = 900000; // 15 MIN
    /**
     * onResume reloads the server priorities when more than this has passed since
     * mStartupTimestamp.
     */
    private static final int  AD_PRIORITY_RELOAD_TIME_MS = 3600000; // 1 Hour
    /**
     * Set in the constructor to "versionCode/versionName", e.g. "42/2.1"; it keeps "NO_ID" if the
     * package lookup fails, and is sent as the appStartup page view.
     */
    private String mAppVersionId = "NO_ID";
	
	/**
	 * Created by AdProviderThread.run on the provider thread, so it is null between manage() and
	 * the moment that thread starts; showAds, hideAds, onPause and onResume check for null before
	 * posting, the other public posting methods do not.
	 */
	static private Handler mHandler = null;
    /**
     * mAdShowTime is when banners were last requested, mAdHideTime when they were last hidden or
     * paused, and mTimeCurrentAdShown the visible time accumulated by the current banner;
     * AdProviderThread.showAds combines them so the one-minute refresh counts only visible time.
     */
    private long mAdShowTime = 0;
    private long mAdHideTime  = 0;
    private long mTimeCurrentAdShown = 0;

    private boolean mIsReady = false;
	/**
	 * Refreshed by each checkNetworkConnection call and copied into NetworkMonitor.isConnected by
	 * initialise.
	 */
	boolean mHasNetworkConnection = true;  
	ConnectivityManager mConnectivityManager = null;
	
	private AdProviderThread adProviderThread = null;	
	private List<AdProvider> mAdProviders = new ArrayList<AdProvider>();
	Activity mActivity = null;

	/**
	 * Provider id passed to AnalyticsProviderFactory.create; no tracker is created while
	 * mAnalyticsId stays empty.
	 */
	private int mAnalyticsProvider = 1;
	private String mAnalyticsId = "";

	private RelativeLayout mAdTargetLayout;
	private LinkListener mLinkListener;
	private NetworkListener mNetworkListener;
	private VersionListener mVersionListener;

	
	/**
	 * Set by start(); onPause and stop return early while it is false, and onResume does too when
	 * banner providers exist.
	 */
	private boolean mIsStarted = false;
	
	/**
	 * Static, passed to MarketVariation to pick the default banner priority and the platform name;
	 * askRating returns at once when it is 8.
	 */
	private static int mMarketVariation = 0;
	
	private IAnalyticsProvider mTracker;	

	private boolean mTestMode = false;

	/**
	 * Same value as AD_REFRESH_TIME_MS, used for every banner refresh delay.
	 */
	protected final long REFRESH_LIMIT = AD_REFRESH_TIME_MS;
	private String mTestAdProviderList = "";
	private String mTestPackageName = "";		
	/**
	 * An AsyncTask instance executes only once, which is why reloadAdPriorities replaces this with
	 * a new ProviderLoader before executing again.
	 */
	private ProviderLoader mProviderLoader = new ProviderLoader();
	/**
	 * Set in ProviderLoader.onPostExecute once the list has been sorted, whether from the server
	 * or from the stored fallback.
	 */
	protected boolean mReceivedPriorities = false;
	
	private boolean mAppReleaseTimeoutDisabled=false;
	private HtmlCrossPromotionDialog mAppReleaseCheck=null;

	private AppRatingDialog mAppRatingDialog = null;
	
	private String mBaseAddress = "http://ads3.example:3000/";
	
	/**
	 * Query-string fragment for the GET startup request; getCountryCodes appends "&networkMcc=..."
	 * and "&simMcc=..." to it on every initialise call, and withRequestParameters(String) replaces
	 * it outright.
	 */
	private String mAdditionalRequestParams = "";
	
	/**
	 * Key/value pairs copied into the data object of the POST startup request.
	 */
	private HashMap<String, String> mAdditionalReqParams = null;
	
	/**
	 * Loaded from ApplicationSettings in initialise and overwritten by the advertising ID lookup
	 * in initializeSdk when that lookup succeeds.
	 */
	private String mAdvertisingId = null;

	/**
	 * Integer.MIN_VALUE marks "not stored", which makes isLimitAdTrackingEnabled fall back to
	 * mAdInfo.
	 */
	private int mLimitAdTrackingEnabled;

	private int mProviderShowLimit = 0;

	private String mNetworkMcc= "";

	private String mSimMcc = "";

	/**
	 * Upper-case country code from the activity configuration, set by manage(); it feeds
	 * MarketVariation.getDefaultAdPriority and the first-banner page view.
	 */
	private String mLocale = null;
	
	/**
	 * Parsed startup response, null until a request completes and replaced by an
	 * EmptyJsonResultContainer on a non-200 status; showEulaWindow, hasPromotions and
	 * saveSettingsFromContainer read it.
	 */
	private IResultContainer mContainer;

	private ITrackingStrategy mTrackingStrategy = null;
	
	private int mCurrentVersionCode = 0;
	
	/**
	 * Stored by reorderInterstitials(boolean).
	 */
	private boolean mReorderByServer = false;

	/**
	 * When true, initializeSdk and reloadAdPriorities neither sort mAdProviders nor run
	 * ProviderLoader.
	 */
	private boolean mWithoutAds = false;

	/**
	 * Chooses getJsonFromServer (GET) over getJsonFromServerPost in getAdProviderPriorities.
	 */
	private boolean mGetRequest = false;

	private int mXAlignment = RelativeLayout.CENTER_HORIZONTAL;

	private int mYAlignment = RelativeLayout.ALIGN_PARENT_BOTTOM;

	private AdvertisingIdClient.Info mAdInfo = null;

	/**
	 * These fields measure the first banner of a run: the request time is set on SHOWADS until a
	 * banner succeeds, failures are counted and named by providerFailed, and providerSuccess
	 * reports them once as a firstbanner page view.
	 */
	private boolean mFirstBannerShown = false;

	private long mFirstBannerRequestTimestamp = 0;

	private int mFailedProviderCountBeforeFirstSucceeded = 0;

	private String mFailedProvidersBeforeFirstSucceeded = "";
	/**
	 * clearPendingMessages removes every code from 0 up to 20, which covers all the MSG_TYPE
	 * values below except MSG_TYPE_SHOW_EULA_WINDOW.
	 */
	final static private int  NUMBER_OF_MESSAGES = 21;
	
	final static private int  MSG_TYPE_SHOWADS = 1;
	final static private int  MSG_TYPE_NOADS = 2;
	final static private int  MSG_TYPE_SHOW_NEXT_AD = 3;
	final static private int  MSG_TYPE_PROVIDER_FAILED = 4;
	final static private int  MSG_TYPE_PROVIDER_SUCCESS = 5;
	final static private int  MSG_TYPE_NETWORK_OFF = 7;
	final static private int  MSG_TYPE_NETWORK_ON = 8;
	
	final static private int  MSG_TYPE_AD_FREE_MODE = 9;
	final static private int  MSG_TYPE_INITIALIZE_SDK = 10;
	final static private int  MSG_TYPE_LOAD_INTERSTITIAL_AD = 11;
	final static private int  MSG_TYPE_LOAD_INTERSTITIAL_AD_EVEN_IF_AD_FREE = 12;
	final static private int	MSG_TYPE_SHOW_INTERSTITIAL_AD = 13;
	final static private int	MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE = 14;
	final static private int	MSG_TYPE_SHOW_VIDEO_AD = 15;
	final static private int	MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE= 16;
	final static private int  MSG_TYPE_SPECIAL_AD_DISMISSED = 17;
	final static private int  MSG_TYPE_SPECIAL_AD_TIMEOUT = 18;
	final static private int MSG_TYPE_PAUSE = 19;
	final static private int MSG_TYPE_RESUME = 20;
	/**
	 * Kept outside the 0..20 range, so a pending EULA request survives clearPendingMessages.
	 */
	final static private int MSG_TYPE_SHOW_EULA_WINDOW = 100;
	
	

	private long mPauseTime = 0;
	private String mCurrentAdProviderName = "";
	private VideoManager mVideoAdManager = null;
	private static final String mSdkVersion = "1.1";
	private DebugWindow mDebugWindow;
	private IFSAdSdkListener mSdkInitializedListener = null;
	private InterstitialManager mInterstitialManager = null;
	/**
	 * Routes interstitial outcomes into the state machine: dismissal, failure to receive and all
	 * providers failing each post MSG_TYPE_SPECIAL_AD_DISMISSED, which ends a SPECIAL_AD_RUNNING
	 * state; the other callbacks do nothing.
	 */
	private InterstitialEventListener mInterstitialEventListener = new InterstitialEventListener() {
		
		@Override
		public void onShow() {
			
			
		}
		
		@Override
		public void onLoad() {

			
		}
		
		@Override
		public void onDismiss() {
			mHandler.sendEmptyMessage(MSG_TYPE_SPECIAL_AD_DISMISSED);
			
		}
		
		@Override
		public void interactionWithAd() {
			
		}
		
		@Override
		public void failedToReceiveAd() {
			mHandler.sendEmptyMessage(MSG_TYPE_SPECIAL_AD_DISMISSED);
		}

		@Override
		public void receivedAd() {
			
			
		}

		@Override
		public void allProvidersFailed() {
			mHandler.sendEmptyMessage(MSG_TYPE_SPECIAL_AD_DISMISSED);
		}
	};
	/**
	 * Listener given by the host to enableVideoAds; mVideoAdListener forwards to it after posting
	 * the dismissal message.
	 */
	private IVideoAdListener mUserVideoAdListener;
	/**
	 * Wraps the host's video listener: each outcome first posts MSG_TYPE_SPECIAL_AD_DISMISSED so
	 * banners can resume, then forwards the same callback when a host listener was given.
	 */
	private IVideoAdListener mVideoAdListener = new IVideoAdListener() {
		
		@Override
		public void onAdViewed() {
			mHandler.sendEmptyMessage(MSG_TYPE_SPECIAL_AD_DISMISSED);
			if (mUserVideoAdListener != null)
				mUserVideoAdListener.onAdViewed();
			
		}
		
		@Override
		public void onAdFailed() {
			mHandler.sendEmptyMessage(MSG_TYPE_SPECIAL_AD_DISMISSED);
			if (mUserVideoAdListener != null)
				mUserVideoAdListener.onAdFailed();
		}
		
		@Override
		public void onAdCancelled() {
			mHandler.sendEmptyMessage(MSG_TYPE_SPECIAL_AD_DISMISSED);
			if (mUserVideoAdListener != null)
				mUserVideoAdListener.onAdCancelled();
		}
	};
	
	/**
	 * Installed on the provider thread by manage(); it runs when that thread ends because of an
	 * uncaught throwable and only logs the message.
	 */
	private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			AdUtils.log("UNCAUGHT EXCEPTION");
			AdUtils.log(ex.getMessage());
			
		}
	};

	private CrossPromotionManager mCrossPromotionManager;

	public AdManager(Activity activity, RelativeLayout adTargetLayout, LinkListener linkListener,
			IFSAdSdkListener sdkInitializedListener) {
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			mAppVersionId = packageInfo.versionCode + "/" + packageInfo.versionName;
			mCurrentVersionCode = packageInfo.versionCode;
			AdUtils.log("Current mCurrentVersionCode " + mAppVersionId);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mActivity = activity;
		mAdTargetLayout = adTargetLayout;
		mLinkListener = linkListener;
		mInterstitialManager = new InterstitialManager(this, mActivity, mInterstitialEventListener);
		mSdkInitializedListener = sdkInitializedListener;
		mCrossPromotionManager = new CrossPromotionManager(this);
	}
		
	/**
	 * State machine run on the provider thread: the outer switch selects the current
	 * mAdManagerState and the inner switch the message code, so the same code can mean different
	 * work, or nothing, in different states. Codes a state does not list are dropped without
	 * effect.
	 */
	@SuppressLint("NewApi")
	static class IncomingHandler extends Handler 
	{
		private final AdProviderThread mAdProviderThread;
		
		IncomingHandler(AdProviderThread provider) { 
			mAdProviderThread = provider;
		}
		
		@Override
		public void handleMessage(Message msg) {
			try {
			AdUtils.log("Received " + msg.what + " CurrentState: " + String.valueOf(mAdManagerState));
			// States that come in NO_ADS and WITH_ADS pairs remember whether the host last asked
			// for banners, so leaving a network-off, paused or special-ad state restores banners
			// only when they were wanted.
			switch (mAdManagerState) {
			
			case NOT_INITIALIZED: 
				switch(msg.what) {
				case MSG_TYPE_INITIALIZE_SDK:
					AdUtils.log("Initializing sdk");
					// Because the state is NO_ADS by the time initializeSdk returns, a
					// MSG_TYPE_NETWORK_OFF it posts is handled in NO_ADS and leads to
					// NETWORK_OFF_NO_ADS.
					mAdManagerState = AdManagerState.NO_ADS;
					mAdProviderThread.initializeSdk();
					if (mAdProviderThread.mAdManager.mSdkInitializedListener != null) {
						mAdProviderThread.mAdManager.mSdkInitializedListener.onFSAdSdkInitialized();
					}
					break;
				}
				break;
			case NO_ADS:  
				switch (msg.what) {
				// Records the first-banner request time before showAds creates or resumes a
				// provider.
				case MSG_TYPE_SHOWADS: 
					mAdManagerState = AdManagerState.SHOW_ADS;
					mAdProviderThread.mAdManager.updateFirstBannerShownTimeStamp();
					mAdProviderThread.showAds();
					
					break;
				case MSG_TYPE_NETWORK_OFF : 
					mAdManagerState = AdManagerState.NETWORK_OFF_NO_ADS;
					// Pending refresh messages are dropped first so no scheduled
					// MSG_TYPE_SHOW_NEXT_AD fires after the provider is closed.
					mAdProviderThread.clearPendingMessages();
					mAdProviderThread.networkOff();
					break;
				case MSG_TYPE_LOAD_INTERSTITIAL_AD	:
				case MSG_TYPE_LOAD_INTERSTITIAL_AD_EVEN_IF_AD_FREE	:
					mAdProviderThread.loadInterstitialAd();
					break;
				case MSG_TYPE_SHOW_INTERSTITIAL_AD	:
				case MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE	:
					mAdProviderThread.showInterstitialAd();
					// The state changes after the request is dispatched; the 60-second timeout or
					// a dismissal callback later returns the machine to NO_ADS.
					mAdManagerState = AdManagerState.SPECIAL_AD_RUNNING_NO_ADS;
					break;
				case MSG_TYPE_SHOW_VIDEO_AD	:
				case MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE	:
					// The video id travels boxed in msg.obj; each sender in this class sets it as
					// an Integer, and that is what this unboxing relies on.
					int id = (Integer) msg.obj;
					mAdProviderThread.showVideoAd(id);
					mAdManagerState = AdManagerState.SPECIAL_AD_RUNNING_NO_ADS;						
					break;
				case MSG_TYPE_PAUSE:
					mAdManagerState = AdManagerState.PAUSED_NO_ADS;
					break;
				case MSG_TYPE_AD_FREE_MODE :  
					// The persisted ADFREE_MODE flag is later sent as the cu segment of the POST
					// startup request.
					setPrefValueInt(mAdProviderThread.mAdManager.getActivity(), "ADFREE_MODE", 1);
					mAdManagerState = AdManagerState.AD_FREE_NO_ADS;
					mAdProviderThread.clearPendingMessages();
					mAdProviderThread.adFreeMode();
					break;
				default:
					break;
				}
				break;
				
			// While offline, SHOWADS and NOADS only switch between the two network-off states;
			// real banner work waits for MSG_TYPE_NETWORK_ON.
			case NETWORK_OFF_NO_ADS:
				switch (msg.what) {
				case MSG_TYPE_AD_FREE_MODE :  
					setPrefValueInt(mAdProviderThread.mAdManager.getActivity(), "ADFREE_MODE", 1);
					mAdManagerState = AdManagerState.AD_FREE_NO_ADS;
					mAdProviderThread.clearPendingMessages();
					mAdProviderThread.adFreeMode();
					break;
				case MSG_TYPE_SHOWADS : mAdManagerState = AdManagerState.NETWORK_OFF_WITH_ADS;
					break;
				case MSG_TYPE_NOADS	: 
					mAdProviderThread.networkOffNoAds();
					mAdProviderThread.mAdManager.cancelCrossPromotion();
					break;
				// Coming back online without a banner request simply returns to NO_ADS.
				case MSG_TYPE_NETWORK_ON: 
					mAdManagerState = AdManagerState.NO_ADS;
					break;
				}
				break;
			// In ad-free mode only the EVEN_IF_AD_FREE variants load or show anything; the plain
			// interstitial and video codes are ignored, and SHOWADS only allows promotions.
			case AD_FREE_NO_ADS: 
				switch (msg.what) {
				case MSG_TYPE_SHOWADS:
					mAdManagerState = AdManagerState.AD_FREE_CAN_SHOW_PROMOTION;
					break;
				case MSG_TYPE_LOAD_INTERSTITIAL_AD_EVEN_IF_AD_FREE	:
					mAdProviderThread.loadInterstitialAd();
					break;
				case MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE	:
					mAdProviderThread.showInterstitialAd();
					break;	
				case MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE	:
					int id = (Integer) msg.obj;

					mAdProviderThread.showVideoAd(id);
					break;
				}
				break;
			// Ad-free with promotions allowed: besides the EVEN_IF_AD_FREE ads this state accepts
			// EULA requests, and NOADS dismisses any cross-promotion and returns to
			// AD_FREE_NO_ADS.
			case AD_FREE_CAN_SHOW_PROMOTION:
				switch(msg.what) { 
				case MSG_TYPE_LOAD_INTERSTITIAL_AD_EVEN_IF_AD_FREE	: 
					mAdProviderThread.loadInterstitialAd();
					break;
				case MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE	:
					mAdProviderThread.showInterstitialAd();
					break;	
				case MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE	:

					int id = (Integer) msg.obj;
					mAdProviderThread.showVideoAd(id);
					break;
				case MSG_TYPE_NOADS:
					mAdProviderThread.mAdManager.cancelCrossPromotion();
					mAdManagerState = AdManagerState.AD_FREE_NO_ADS;
					break;
				case MSG_TYPE_SHOW_EULA_WINDOW:
					EULAListener listener = (EULAListener) msg.obj;
					mAdProviderThread.showEulaWindow(listener);
					break;
				}				
				AdUtils.log("UNKNOWN STATE!");
				break;
			// Offline but banners wanted: NETWORK_ON restarts banners through showAds, which
			// creates a provider from index 0 because networkOff cleared the current one.
			case NETWORK_OFF_WITH_ADS : 
					switch (msg.what) {
					case MSG_TYPE_AD_FREE_MODE :  
						setPrefValueInt(mAdProviderThread.mAdManager.getActivity(), "ADFREE_MODE", 1);
						mAdManagerState = AdManagerState.AD_FREE_CAN_SHOW_PROMOTION;
						mAdProviderThread.clearPendingMessages();
						mAdProviderThread.adFreeMode();
						break;
					case MSG_TYPE_NOADS:
						mAdManagerState = AdManagerState.NETWORK_OFF_NO_ADS;
						mAdProviderThread.mAdManager.cancelCrossPromotion();
						break;
					case MSG_TYPE_NETWORK_ON:
						mAdManagerState = AdManagerState.SHOW_ADS;
						mAdProviderThread.showAds();
						break;
					case MSG_TYPE_SHOW_EULA_WINDOW:
						EULAListener listener = (EULAListener) msg.obj;
						mAdProviderThread.showEulaWindow(listener);
						break;
					}
				break;
			// Paused with no banners wanted; RESUME and SHOW_NEXT_AD go back to NO_ADS, while
			// SHOWADS only records that banners should come back on resume.
			case PAUSED_NO_ADS:
				switch (msg.what) {
				case MSG_TYPE_RESUME: mAdManagerState = AdManagerState.NO_ADS;break;
				case MSG_TYPE_SHOW_NEXT_AD: mAdManagerState = AdManagerState.NO_ADS;break;
				case MSG_TYPE_SHOWADS: mAdManagerState = AdManagerState.PAUSED_WITH_ADS;break;
				}
				break;
			case PAUSED_WITH_ADS:
				switch (msg.what) {
				// On resume the paused banner is resumed and MSG_TYPE_SHOW_NEXT_AD is posted at
				// once, so the next refresh or provider switch happens immediately instead of
				// waiting out the old schedule.
				case MSG_TYPE_RESUME: 
					if (mAdProviderThread.mCurrentProvider != null)
						mAdProviderThread.mCurrentProvider.resume();
					mAdManagerState = AdManagerState.SHOW_ADS;
					mAdProviderThread.clearPendingMessages();
					mHandler.sendEmptyMessage(MSG_TYPE_SHOW_NEXT_AD);
					break;
				case MSG_TYPE_NOADS: 
					mAdManagerState = AdManagerState.PAUSED_NO_ADS;
					mAdProviderThread.mAdManager.cancelCrossPromotion();
					break;
				}
				break;
			// The only state that handles provider success, failure and SHOW_NEXT_AD, so banner
			// rotation halts in every other state and these messages are dropped there.
			case SHOW_ADS:  
				switch (msg.what) {
				case MSG_TYPE_NOADS: 
					{
						mAdManagerState = AdManagerState.NO_ADS;
						mAdProviderThread.noAds();
						mAdProviderThread.mAdManager.cancelCrossPromotion();
					}
				break;
				// Goes to AD_FREE_CAN_SHOW_PROMOTION rather than AD_FREE_NO_ADS because banners
				// were wanted, which keeps cross-promotions allowed by canShowPromotion.
				case MSG_TYPE_AD_FREE_MODE : 
					{
						setPrefValueInt(mAdProviderThread.mAdManager.getActivity(), "ADFREE_MODE", 1);
						mAdManagerState = AdManagerState.AD_FREE_CAN_SHOW_PROMOTION;
						mAdProviderThread.clearPendingMessages();
						mAdProviderThread.adFreeMode();
						break;
					}
				case MSG_TYPE_NETWORK_OFF : 
					mAdManagerState = AdManagerState.NETWORK_OFF_WITH_ADS;
					mAdProviderThread.clearPendingMessages();
				    mAdProviderThread.networkOff();
					break;
				case MSG_TYPE_PROVIDER_FAILED:
					mAdProviderThread.providerFailed((String)msg.obj);	
					break;
				case MSG_TYPE_PROVIDER_SUCCESS:
					mAdProviderThread.providerSuccess((String)msg.obj);	
					break;
				case MSG_TYPE_SHOW_NEXT_AD:
					mAdProviderThread.showNextAd();
					break;
				case MSG_TYPE_LOAD_INTERSTITIAL_AD	:
				case MSG_TYPE_LOAD_INTERSTITIAL_AD_EVEN_IF_AD_FREE	:

					mAdProviderThread.loadInterstitialAd();
					
					break;
				case MSG_TYPE_SHOW_INTERSTITIAL_AD	:
				case MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE	:

					// The banner is paused and any cross-promotion dismissed before the
					// interstitial starts; the WITH_ADS special state then lets the dismissal
					// message resume banners.
					mAdProviderThread.noAds();
					mAdProviderThread.mAdManager.cancelCrossPromotion();
					mAdProviderThread.showInterstitialAd();
					mAdManagerState = AdManagerState.SPECIAL_AD_RUNNING_WITH_ADS;
					break;
				case MSG_TYPE_SHOW_VIDEO_AD	:
				case MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE	:

					int id = (Integer) msg.obj;
					mAdProviderThread.noAds();
					mAdProviderThread.mAdManager.cancelCrossPromotion();
					mAdProviderThread.showVideoAd(id);
					mAdManagerState = AdManagerState.SPECIAL_AD_RUNNING_WITH_ADS;						
					break;
				case MSG_TYPE_SHOW_EULA_WINDOW:
					EULAListener listener = (EULAListener) msg.obj;
					mAdProviderThread.showEulaWindow(listener);
					break;
				// Pausing stamps the hide time so showAds, on the way back, can subtract the
				// visible time already spent from the refresh delay.
				case MSG_TYPE_PAUSE:
					mAdManagerState = AdManagerState.PAUSED_WITH_ADS;
					mAdProviderThread.clearPendingMessages();
					if (mAdProviderThread.mCurrentProvider != null) {
						AdUtils.log("Provider should pause");
						mAdProviderThread.mCurrentProvider.pause();
					}
					mAdProviderThread.mAdManager.mAdHideTime = System.currentTimeMillis();
					break;
				default: break;
				
			}
			break;
			// A special ad is on screen and banners are not wanted; dismissal or the 60-second
			// timeout returns to NO_ADS, and SHOWADS only marks banners as wanted for afterwards.
			case SPECIAL_AD_RUNNING_NO_ADS:
				switch (msg.what) {
				case MSG_TYPE_NOADS: break; // should never happen cos we are showing the special ad
				case MSG_TYPE_AD_FREE_MODE : 
					setPrefValueInt(mAdProviderThread.mAdManager.getActivity(), "ADFREE_MODE", 1);
					mAdManagerState = AdManagerState.AD_FREE_NO_ADS;
					mAdProviderThread.clearPendingMessages();
					mAdProviderThread.adFreeMode();
					break;
				case MSG_TYPE_SPECIAL_AD_DISMISSED: 
					mAdProviderThread.clearPendingMessages();
					mAdManagerState = AdManagerState.NO_ADS;
					break;
				// Unlike dismissal, the timeout leaves pending messages in the queue.
				case MSG_TYPE_SPECIAL_AD_TIMEOUT:
					mAdManagerState = AdManagerState.NO_ADS;
					break;
				case MSG_TYPE_SHOWADS:
					mAdManagerState = AdManagerState.SPECIAL_AD_RUNNING_WITH_ADS;
					break;
				default: break;
				}
				break;

			// Special ad on screen with banners wanted; on dismissal the paused provider is
			// resumed and MSG_TYPE_SHOW_NEXT_AD is posted to refresh at once.
			case SPECIAL_AD_RUNNING_WITH_ADS:
				switch (msg.what) {
				case MSG_TYPE_AD_FREE_MODE :  
					setPrefValueInt(mAdProviderThread.mAdManager.getActivity(), "ADFREE_MODE", 1);
					mAdManagerState = AdManagerState.AD_FREE_CAN_SHOW_PROMOTION;
					mAdProviderThread.clearPendingMessages();
					mAdProviderThread.adFreeMode();
					break;
				case MSG_TYPE_NOADS: 
					mAdManagerState = AdManagerState.SPECIAL_AD_RUNNING_NO_ADS;
					mAdProviderThread.mAdManager.cancelCrossPromotion();
					break;
				case MSG_TYPE_SPECIAL_AD_DISMISSED: 
					if (mAdProviderThread.mCurrentProvider != null)
						mAdProviderThread.mCurrentProvider.resume();
					mAdManagerState = AdManagerState.SHOW_ADS;
					mAdProviderThread.clearPendingMessages();
					mHandler.sendEmptyMessage(MSG_TYPE_SHOW_NEXT_AD);
					break;
				// Abnormal - Special ad failed to show or was not closed so what happens?
				case MSG_TYPE_SPECIAL_AD_TIMEOUT: 
					// After a timeout the state also returns to SHOW_ADS, but the provider is not
					// resumed here; the posted SHOW_NEXT_AD refreshes it or moves to the next one.
					mAdManagerState = AdManagerState.SHOW_ADS;
					mHandler.sendEmptyMessage(MSG_TYPE_SHOW_NEXT_AD);	
					break;
				// SHOWADS ends the special state early and restarts banners through showAds.
				case MSG_TYPE_SHOWADS: mAdManagerState = AdManagerState.SHOW_ADS;
					mAdProviderThread.showAds();
					break;
				default: break;
				}
				break;

			default:
				AdUtils.log("UNKNOWN STATE!");
				break;
			}
			
		} catch (Exception e){
			// Any exception, such as a ClassCastException from msg.obj or a NumberFormatException
			// from EULA settings, is only logged; a state change made before the throw stays in
			// effect.
			AdUtils.log(e.getMessage());
		}
		}
	}
	
	
	/**
	 * Runs the Looper for the static mHandler and holds the banner rotation: the index into
	 * mAdProviders, the live provider and the names of providers that failed since the last
	 * success. Its methods run on this thread from IncomingHandler, except showAdsInThread and
	 * hideAdsInThread, which only post messages.
	 */
	@SuppressLint("NewApi")
	public class AdProviderThread extends Thread
	{
		/**
		 * Wrapped back to 0 by createProvider, showAds and showNextAd whenever it reaches
		 * mAdProviders.size().
		 */
		int mCurrentAdProviderIdx = 0;
		AdProvider mCurrentProvider = null;
		AdManager mAdManager = null; 
		/**
		 * Names, not objects, so a failure can be matched to a provider by name; cleared on any
		 * success and when the all-failed cooldown starts.
		 */
		List<String> mFailedProviders = null;
		
		/**
		 * Time of the last showNextAd; showAds takes the later of this and mAdShowTime as the
		 * start of the visible period that just ended.
		 */
		private long mPreviousAdShowTime = 0;
		
		public AdProviderThread(AdManager adManager)
		{
			mAdManager = adManager;
			mFailedProviders = new ArrayList<String>();

			// Only logs; showAds checks the list again and returns when it is empty.
			if (!mAdManager.hasAdProviders()) {
				AdUtils.log("No ad providers so can't show ads");
			}
			

		}
		
		/**
		 * Shared by every transition into ad-free mode: queued messages are dropped and the live
		 * provider is paused, not closed.
		 */
		@SuppressLint("NewApi")
		private void adFreeMode() {

				AdUtils.log("-- ADFREE MODE --");
				mAdManager.adProviderThread.clearPendingMessages();

				if (mAdManager.adProviderThread.mCurrentProvider != null) {
					AdUtils.log("Provider should pause");
					mAdManager.adProviderThread.mCurrentProvider.pause();
				}

		}
		/**
		 * False in the three states where banners are not wanted; it is evaluated on the UI thread
		 * right before the window is built, so a state change after the request was posted still
		 * cancels the EULA.
		 */
		private boolean canShowEula() {
			
			return AdManager.getAdManagerState() != AdManagerState.NO_ADS 
								&& AdManager.getAdManagerState() != AdManagerState.AD_FREE_NO_ADS &&
								AdManager.getAdManagerState() != AdManagerState.NETWORK_OFF_NO_ADS;
		}
		
		/**
		 * Removes codes 0..20 from the queue, including any delayed refresh or special-ad timeout;
		 * code 100 is outside that range.
		 */
		private void clearPendingMessages() {
			for (int m = 0; m < NUMBER_OF_MESSAGES;m++)
				mHandler.removeMessages(m);
		}
		
		
		/**
		 * Takes the provider at the current index, wrapping to 0 past the end, and calls
		 * create(mTestMode); it schedules nothing, so the next step comes from the provider's
		 * success or failure message or from the caller.
		 */
		private void createProvider() {
			if (mCurrentAdProviderIdx >= mAdProviders.size()) 
			{
				AdUtils.log("Resetting ad provider list to 0");
				mCurrentAdProviderIdx = 0;
			}
			mCurrentProvider = mAdProviders.get(mCurrentAdProviderIdx);
			mCurrentProvider.create(mTestMode);
			mCurrentAdProviderName = mCurrentProvider.getName();
			AdUtils.log("AdManager provider thread initialized");
		}
					
		/**
		 * Interstitial work is handed to the UI thread; this thread only posts it.
		 */
		private void loadInterstitialAd() {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mInterstitialManager != null ) {
						mInterstitialManager.loadInterstitial();
					}
					
				}
			});
			
		}
		
		/**
		 * Without server settings the EULA is shown whenever canShowEula allows. With settings,
		 * eula_enabled must be 1 and eula_showafter must be 0 or at least mStartupCount; for
		 * example showAfter 3 shows the window while mStartupCount is 0 to 3 and not once it
		 * reaches 4. A non-numeric value throws out to the handler's catch.
		 */
		private void showEulaWindow(final EULAListener listener) {
			AdUtils.log("At show eula");
			if (mContainer == null || mContainer.getSettings() == null ) {
				AdUtils.log("Startup not received, show eula");
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (canShowEula()) {
							EulaWindow eula = new EulaWindow(mActivity,	listener);
							eula.show();
						} else {
							AdUtils.log("Canceling eula");

						}
					}
				});
				return;
			}
			List<SettingCollection.Setting> settings = mContainer.getSettings().getSettings();
			AdUtils.log("eula Settings size " + settings.size());
			int showAfter = 0;
			int enabled = 0;
			for (SettingCollection.Setting setting:settings) {
				AdUtils.log("eula settings: " + setting.getName());
				
				if (setting.getName().equalsIgnoreCase("eula_showafter")) {
					showAfter = Integer.parseInt(setting.getValue());
					AdUtils.log("eula show after found " + showAfter);
					break;
				}
			}
			
			// Stops at the first eula_enabled entry whose value is 1; entries with other values
			// are skipped rather than ending the search.
			for (SettingCollection.Setting setting:settings) {
				if (setting.getName().equalsIgnoreCase("eula_enabled")) {
					AdUtils.log("eula enabled received " + setting.getValue());
					if (Integer.parseInt(setting.getValue()) == 1) {
						enabled = 1;
						break;
						
					}
						
				}
				
			}
			
			if ((showAfter == 0 || showAfter >= mStartupCount) &&
					enabled != 0) {
				AdUtils.log("Showing eula");
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (canShowEula()) {
							EulaWindow eula = new EulaWindow(mActivity,	listener);
							eula.show();
						} else {
							AdUtils.log("Canceling eula");

						}
					}
				});
			}
		}


		private void showInterstitialAd() {
			// The timeout is queued before the UI-thread call so the state machine leaves the
			// special state within a minute even if the interstitial never reports back.
			mHandler.sendEmptyMessageDelayed(MSG_TYPE_SPECIAL_AD_TIMEOUT, SPECIAL_AD_TIMEOUT);
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mInterstitialManager != null ) {
						mInterstitialManager.showInterstitial();
					}
					
				}
			});
			
		}
		
		private void showVideoAd(final int id) {
			// The timeout is queued before the network check, so when offline no video is
			// requested and the state still leaves the special state once the minute passes.
			mHandler.sendEmptyMessageDelayed(MSG_TYPE_SPECIAL_AD_TIMEOUT, SPECIAL_AD_TIMEOUT);
			if (!checkNetworkConnection()){
				return;
			}
			mVideoAdManager.showVideoAd(id);
			
		}

		/**
		 * @return the currentProvider
		 */
		public AdProvider getCurrentProvider() {
			return mCurrentProvider;
		}

	    /**
	     * Only posts MSG_TYPE_NOADS; the pause itself happens later in IncomingHandler on this
	     * thread.
	     */
	    protected void hideAdsInThread() {
			if (mHandler == null){
				AdUtils.log("hideAdsInThread in thread not done, mHandler null");
			} else {
				mHandler.sendEmptyMessage(MSG_TYPE_NOADS);
			}
		}

	    protected void initializeSdk() {
	    	mAdManager.initializeSdk();
	    }

		/**
		 * Closes rather than pauses the provider and resets the index, so the next showAds builds
		 * a fresh provider starting from the first in the list.
		 */
		protected void networkOff() {
			AdUtils.log("MSG_TYPE_NETWORK_OFF");
	    	// current provider will have problems
			if (mCurrentProvider != null)
			{ 
				mCurrentProvider.close();
				mCurrentProvider = null;
			}

			mCurrentAdProviderIdx = 0;	    	
	    }

		protected void networkOffNoAds() {
			AdUtils.log("NetworkOffNoAds");
			if (adProviderThread.mCurrentProvider != null) {
				adProviderThread.mCurrentProvider.pause();
			}
		}

		/**
		 * Returns while still offline; otherwise forgets earlier failures and posts SHOW_NEXT_AD,
		 * which refreshes or rotates when the state is SHOW_ADS.
		 */
		protected void networkOffShowAds()
	    {
			if (!adProviderThread.mAdManager.checkNetworkConnection()) {
				return;
			}
	    	AdUtils.log("NetworkOffShowAds");
	    	adProviderThread.mFailedProviders.clear();
	    	mHandler.sendEmptyMessage(MSG_TYPE_SHOW_NEXT_AD);
	    }

	    /**
	     * Pauses the live banner and stamps mAdHideTime, which showAds later uses to work out how
	     * much of the refresh interval the banner already spent on screen.
	     */
	    protected void noAds() {
	    	
			AdUtils.log("SHOW_ADS - MSG_TYPE_NOADS");
			
			adProviderThread.clearPendingMessages();

			if (adProviderThread.mCurrentProvider != null) {
				AdUtils.log("Provider should pause");
				adProviderThread.mCurrentProvider.pause();
			}
			adProviderThread.mAdManager.mAdHideTime = System.currentTimeMillis();
	    }

		/**
		 * Handles a failure reported by name. A failure from the live provider marks it failed,
		 * hides and closes it and posts SHOW_NEXT_AD to move on; a failure from an older provider
		 * only closes that one. Afterwards, losing the network posts NETWORK_OFF, and once every
		 * provider has failed the list is cleared and the next try waits 15 minutes; with 11
		 * providers, the 11th distinct failure starts that cooldown and clearPendingMessages drops
		 * the SHOW_NEXT_AD posted above.
		 */
		protected void providerFailed(String providerName) {
			if (!mFirstBannerShown) {
				mFailedProviderCountBeforeFirstSucceeded++;
				// Counts every failure before the first success but names at most the first 11,
				// comma separated, e.g. "a,b,c".
				if (mFailedProviderCountBeforeFirstSucceeded < 12) {
					if (mFailedProvidersBeforeFirstSucceeded.length() > 0)
						mFailedProvidersBeforeFirstSucceeded += "," + providerName;
					else
						mFailedProvidersBeforeFirstSucceeded += providerName;
				}
			}
			AdUtils.log("MSG_TYPE_PROVIDER_FAILED " + providerName + " - SHOW_ADS");
			// A name that no longer matches the live provider is a late callback from a provider
			// already replaced.
			if (mCurrentProvider != null && mCurrentProvider.getName().equals(providerName)) {
				clearPendingMessages();


				if (mCurrentProvider != null) {
					if (!mFailedProviders.contains(mCurrentProvider.getName())) {
						mFailedProviders.add(mCurrentProvider.getName());
						AdUtils.log("Added failed provider " + mCurrentProvider.getName());
					}

					AdUtils.log("Closing failed provider " + mCurrentProvider.getName());
					mCurrentProvider.hide();
					mCurrentProvider.close();
					mCurrentProvider = null;
				}
				// Posted with no delay, so the next provider is created on the next loop turn
				// unless the checks below clear the queue.
				mHandler.sendEmptyMessage(MSG_TYPE_SHOW_NEXT_AD);
				AdUtils.log("SHould show next ad");
			} else {
				// Every provider with that name is closed, so a late callback cannot leave a
				// replaced banner running.
				for (AdProvider provider:mAdProviders) {
					if (provider.getName().equals(providerName)) {
						 AdUtils.log("Old provider failed, closing it " + providerName);
						 provider.close();

					}
				}
			}

			
			AdUtils.log("Failed providers " + mFailedProviders.size() +" / " + mAdProviders.size());
			// The offline check comes first; the all-failed cooldown only applies while the
			// network is up.
			if (!checkNetworkConnection()) {
				AdUtils.log("Lost network");
				mHandler.sendEmptyMessage(MSG_TYPE_NETWORK_OFF);
			}
			else if (mFailedProviders.size() >= mAdProviders.size()) {
				AdUtils.log("All providers failed, 15min cooldown");
				mFailedProviders.clear();
				clearPendingMessages();
				mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD, ALL_PROVIDERS_FAILED_WAIT_TIME_MS);

			}

			
	    }

		/**
		 * Handles a success reported by name. For the live provider it reports the first-banner
		 * figures once per run, shows the banner, forgets earlier failures and schedules the next
		 * refresh a minute later; a success from a replaced provider closes that provider instead.
		 */
		protected void providerSuccess(String providerName) {

			if (mCurrentProvider != null && mCurrentProvider.getName().equals(providerName)) {


				if (!mFirstBannerShown) {
					mFirstBannerShown = true;
					long timeToFirstBanner = System.currentTimeMillis() - mFirstBannerRequestTimestamp;
					// For example locale "US", provider "x", 1500 ms since the request and
					// failures "a,b" give "US/x/1500/2/a,b"; with no failures the tail is
					// "/0/none".
					String firstBannerString = mLocale + "/" + providerName 
												+ "/" + timeToFirstBanner + 
												"/" + mFailedProviderCountBeforeFirstSucceeded + ((mFailedProviderCountBeforeFirstSucceeded > 0) ? ("/" + mFailedProvidersBeforeFirstSucceeded):"/none");
					trackPageView("firstbanner/" + firstBannerString);
					AdUtils.log("first banner firstbanner/" + firstBannerString);
				}

				AdUtils.log("Ad show success. Clearing failed list");
				mCurrentProvider.show();
				mFailedProviders.clear();
				mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD, REFRESH_LIMIT);
			} else { 
				AdUtils.log("Old adprovider success call detected, closing: "  + providerName);
				for (AdProvider provider:mAdProviders) {
					if (provider.getName().equals(providerName))
						provider.close();
				}
			}
	    }	
	    
	    /**
	     * The handler is created here so it binds to this thread's Looper; mIsReady is set and
	     * INITIALIZE_SDK queued before Looper.loop blocks for the life of the thread.
	     */
	    @Override
		public void run()
		{
			Looper.prepare();
			
			mHandler = new IncomingHandler(this);
			mIsReady = true;
			mHandler.sendEmptyMessage(MSG_TYPE_INITIALIZE_SDK);

			
			Looper.loop();
		}
		
	    

	    
	    /**
	     * Starts or resumes banners. With no live provider it creates one and schedules the first
	     * refresh a full minute ahead; with a paused one it adds the last visible period to
	     * mTimeCurrentAdShown and schedules the refresh for the rest of the minute. Example:
	     * visible from 100000 to 130000 gives 30000 ms shown, so the refresh comes 30000 ms after
	     * resuming; 70000 ms accumulated gives a delay of 0.
	     */
	    protected void showAds()
	    {
	    	AdUtils.log("NO_ADS - MSG_TYPE_SHOWADS");

			// Read before mAdShowTime is overwritten below, since it must mark the start of the
			// period that just ended.
			long shownSince = Math.max(mAdManager.mAdShowTime, mPreviousAdShowTime);
			mAdManager.mAdShowTime = System.currentTimeMillis();
			AdUtils.log("Show ads in thread");
			
			// Nothing is scheduled on an empty list, so rotation stays idle until another SHOWADS.
			if (mAdProviders == null || mAdProviders.isEmpty()) {
				AdUtils.log("Can't show ads since mAdProviders is empty");
				return;
			}

			if (mCurrentAdProviderIdx >= mAdProviders.size()) 
			{
				AdUtils.log("Resetting ad provider list to 0, was " +mCurrentAdProviderIdx + " size " + mAdProviders.size());
				mCurrentAdProviderIdx = 0; 
			}



			if (mCurrentProvider == null) {
				AdUtils.log("Current provider is null, requesting next provider");
				createProvider();
				clearPendingMessages();
				mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD, REFRESH_LIMIT);

			}
			else {
				// mAdHideTime is stamped by noAds and by the SHOW_ADS pause case, so this
				// difference is the time between the last show and the last hide.
				long timeShown = mAdManager.mAdHideTime - shownSince;
				AdUtils.log("Time shown " + timeShown);
				mAdManager.mTimeCurrentAdShown += timeShown;
				AdUtils.log("timeCurrentAdShown shown " + mAdManager.mTimeCurrentAdShown);
				long delayTime = REFRESH_LIMIT - mAdManager.mTimeCurrentAdShown;
				if (delayTime < 0)
					delayTime = 0;
				AdUtils.log("Time to next refresh: " + delayTime);
					mCurrentProvider.resume();
					clearPendingMessages();
					
					mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD, delayTime);
					
			}
					
	    }
	    
		/**
		 * Posts SHOWADS when the handler exists; before the provider thread has run, the request
		 * is only logged.
		 */
		protected void showAdsInThread()
		{
			if (mHandler == null){
				AdUtils.log("showAdsInThread in thread not done, mHandler null");
			} else {
				mHandler.sendEmptyMessage(MSG_TYPE_SHOWADS);
			}
		}

		/**
		 * Each refresh tick restarts the visible-time counter, then either refreshes the live
		 * provider in place and schedules the next tick a minute ahead, or closes it and creates
		 * the next provider in the list. The switch branch schedules nothing; the new provider's
		 * success or failure message decides the next step.
		 */
		protected void showNextAd() {
			AdUtils.log("SHOW_ADS - MSG_TYPE_SHOW_NEXT_AD");
			if (mPreviousAdShowTime > 0)
				AdUtils.log("LAST SHOW " + (System.currentTimeMillis() - mPreviousAdShowTime));
			mPreviousAdShowTime = System.currentTimeMillis();
			
			// Drops any other queued tick so only one refresh chain exists.
			clearPendingMessages();

			// Reset refreshtime for the next ad

			mAdManager.mTimeCurrentAdShown = 0;

			// Check for current provider
			if (mCurrentProvider != null && mCurrentProvider.canRefresh() && !mFailedProviders.contains(mCurrentProvider.getName())) {
				// Reaching here means the provider reports canRefresh and has not failed since the
				// last success; offline, NETWORK_OFF is posted and nothing refreshes.
				if (!checkNetworkConnection()) {
					mHandler.sendEmptyMessage(MSG_TYPE_NETWORK_OFF);
					return;
				}
				AdUtils.log("Refreshing current provider " + mCurrentProvider.getName());
				mCurrentProvider.incrementTimesShown();
				mCurrentProvider.refresh();
				mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD, REFRESH_LIMIT);
				AdUtils.log("Refreshing " + mCurrentProvider.getName());
			} else {
				if (mCurrentProvider != null) {
					// Close the provider so initialization can be performed again later
					mCurrentProvider.close();
					AdUtils.log("Closing current provider " + mCurrentProvider.getName());
				}
				AdUtils.log("Switching to next provider");
				// Example: with 3 providers and index 2, the index becomes 3 and wraps to 0.
				mCurrentAdProviderIdx++;
				if (mCurrentAdProviderIdx >= mAdProviders.size()) 
				{
					AdUtils.log("Resetting ad provider list to 0, was " +mCurrentAdProviderIdx + " size " + mAdProviders.size());
					mCurrentAdProviderIdx = 0; 
				}
				createProvider();
			} 
		}
	}

	/**
	 * Background fetch of the banner priority string: doInBackground calls getAdProviderPriorities
	 * off the UI thread, and onPostExecute, on the UI thread, falls back to or saves the stored
	 * list and re-sorts mAdProviders.
	 */
	private class ProviderLoader extends AsyncTask <AdManager, Void, Void> {
		AdManager mAdManager = null;
		/**
		 * Starts as the default list but is overwritten by doInBackground; null there means the
		 * server gave no list.
		 */
		String mProviderPriorities = DEFAULT_BANNER_PRIORITY;

		/* Fetches the provider priorities from the server in the background */
		@Override
		protected Void doInBackground(AdManager...adManager)  {
			try {
				mAdManager = adManager[0];
				mProviderPriorities = getAdProviderPriorities();
			} catch (Exception e) {
				AdUtils.log("Exception in background: " + e.getMessage());
				mProviderPriorities = null;
				
			}
			return null;
		}
		
		/* Runs on the UI thread and sorts the providers by the received priorities */
		@Override
		protected void onPostExecute(Void result) {

			// Check if we received priorities from the server. If not read a default 
			// local list.
			if (mProviderPriorities == null) {
				// A failed fetch reuses the last saved list (or the default) and reports
				// providerpriority/didnt_receive; a successful one is saved for the next failure.
				mProviderPriorities = getPrefValueString(mActivity, "providerpriority", DEFAULT_BANNER_PRIORITY);
				trackPageView("providerpriority/didnt_receive");
			} else { 
				setPrefValueString(mActivity, "providerpriority", mProviderPriorities);
			}

			AdProviderComparator comparator = new AdProviderComparator(mProviderPriorities);
			// The sorted list replaces mAdProviders as a whole, so the rotation index now points
			// into the new order.
			mAdProviders = comparator.sort(mAdProviders);
			mReceivedPriorities = true;
		
		}
	}
	/**
	 * Comma-separated provider names consumed by AdProviderComparator; DEFAULT_BANNER_PRIORITY is
	 * not final because initializeSdk and reloadAdPriorities rewrite it through MarketVariation.
	 * The interstitial and video lists are used when nothing is stored.
	 */
	static String DEFAULT_BANNER_PRIORITY = "admob2,facebook,mopub,smaato,millennial,in_mobi,admob,inneractive,smaato2,in_mobi2,facebook2";
	static String DEFAULT_INTERSTITIAL_PRIORITY = "mopubInt,admobInt,chartboostInt,leadboltInt,facebookInt,millennialInt,smaatoInt,inneractiveInt,in_mobiInt";
	static String DEFAULT_VIDEO_PRIORITY = "adcolonyVid,chartboostVid,vungleVid,nativexVid,unityadsVid,supersonicVid";

	/**
	 * Static counters filled by increaseStartupCounter and sent with each startup request;
	 * mStartupCount holds the count from before the current start.
	 */
	private static int mStartupCount = 0;

	private static int mStartupCountWithCurrentVersion = 0;

	/**
	 * Set when the class loads and reset by onResume whenever an hour has passed.
	 */
	private static long mStartupTimestamp = System.currentTimeMillis();
	
	/**
	 * Has no effect unless mAppReleaseCheck has been set.
	 */
	final private void cancelCrossPromotion() {
		if (mAppReleaseCheck != null)
			mAppReleaseCheck.dismissPromotion();
	}
	
    
	
	/**
	 * @return the adManagerState
	 */
	public static AdManagerState getAdManagerState() {
		return mAdManagerState;
	}

	/**
	 * Runs on the ProviderLoader background thread: builds the request from the country code, the
	 * package name (or test override), version code and platform, sends GET or POST, and returns
	 * the banner list or null. runCrossPromotion follows every request that did not throw, whether
	 * or not a list arrived.
	 */
	private String getAdProviderPriorities() {
		String priorities = null;
		try 
		{
			String locale = mActivity.getResources().getConfiguration().locale.getCountry();


			String gfxPackageName = this.mActivity.getPackageName();

			if (mTestPackageName.length() > 0)
				gfxPackageName = mTestPackageName;
			String gfxPlatform = MarketVariation.derivePlatformName(mMarketVariation);

			AdUtils.log("Initial request...");
			if (mGetRequest)
				priorities = getJsonFromServer(gfxPackageName, locale, String.valueOf(mCurrentVersionCode), gfxPlatform);
			else
				priorities = getJsonFromServerPost(gfxPackageName, locale, String.valueOf(mCurrentVersionCode), gfxPlatform, mNetworkMcc);
			AdUtils.log("Priorities are " + ((priorities == null)?"NULL":priorities));
			if (priorities == null ) {
				AdUtils.log("Priorities are null. The stored ones are used");
			}
			runCrossPromotion();
		}
		catch (Exception e) {
			e.printStackTrace();
			priorities = null;
		}
		
		return priorities;
	}
	/**
	 * Takes the first three digits of the network and SIM operator codes as mobile country codes;
	 * e.g. operator "12345" gives "123". The network code is skipped on CDMA phones. Each value
	 * found is also appended to mAdditionalRequestParams, and any failure leaves the fields empty.
	 */
	private void getCountryCodes() {
		try {
			/* Use the TelephonyManager SERVICE */
			TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				int phoneType = tm.getPhoneType();
				if(phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
					String networkOp = tm.getNetworkOperator();
					if(networkOp != null && networkOp.length() >= 3) {
						mNetworkMcc = networkOp.substring(0, 3);
						AdUtils.log("Network MCC determined to be: " + mNetworkMcc);
						mAdditionalRequestParams+="&networkMcc="+mNetworkMcc;
					}
				}
	
				// Get the SIM Operator MCC (gives MCC for registered network).
				String simOp = tm.getSimOperator();
				if(simOp != null && simOp.length() >= 3) {
					mSimMcc = simOp.substring(0, 3);
					AdUtils.log("SIM MCC determined to be: " + mSimMcc);
					mAdditionalRequestParams += "&simMcc=" + mSimMcc;
				}
			}
		} catch (Exception e) {
			AdUtils.log("Could not determine country network codes: " + e.getMessage());
		}
		
	}

	/**
	 * Sends the GET startup request built by ApiHelper; on status 200 it parses the body into
	 * mContainer, takes its banner list and saves its settings. Any other status leaves an empty
	 * container and returns null, and exceptions also return null.
	 */
	private String getJsonFromServer(String name, String locale, String version, String platform) {
		InputStream jsonStream = null;
		String priorities = null;

		try {
			String request = ApiHelper.getStartUpRequestUrl(mBaseAddress, name, locale, version, platform, mStartupCount, mStartupCountWithCurrentVersion, mAdditionalRequestParams);

			URI uri = new URI(request);
			DefaultHttpClient client = new DefaultHttpClient(); 
			HttpGet get = new HttpGet(uri);

			HttpResponse response = client.execute(get); 
			AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() != 200) {
				mContainer = new EmptyJsonResultContainer();
			} else {
				jsonStream = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(jsonStream, "UTF-8"));
				// Only one line is read, so the JSON body has to arrive on a single line.
				JsonResponseHandler handler = new JsonResponseHandler(reader.readLine());
				mContainer = handler.getResultContainer();
				priorities = mContainer.getApplicationInfo().getBannerPriorityList();
				saveSettingsFromContainer();
			}
		} catch (Exception e) {
			AdUtils.log("error: " + e.getMessage());
			priorities = null;
		}

		return priorities;
	}

	/**
	 * Sends the POST startup request as JSON with a data object and osversion. On status 200 it
	 * also reorders and stores interstitial and video priorities, saves server settings, applies
	 * two analytics switches and runs the version checks; any exception returns null, and a
	 * non-200 status leaves an empty container.
	 */
	private String getJsonFromServerPost(String name, String locale, String version, String platform, String mccCode) {
		AdUtils.log("Starting POST request");
		InputStream jsonStream = null;
		String priorities = null;
		try 
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(mBaseAddress + "api/startup_request");
			postRequest.addHeader("content-type", "application/json");
				

			AdUtils.log("POST: " + mBaseAddress + "api/startup_request");
			JSONObject json = new JSONObject();
			JSONObject jsonData = new JSONObject();
			Map<String, String> deviceCapabilities = DeviceCapabilities.getDeviceCapabilitiesAsMap();
			Log.e("", "packageNAME " + name);
			// The startup body uses jsonver 3; the cross-promotion posts use 1.
			jsonData.put("jsonver", 3);

			jsonData.put("package_name", name);
			jsonData.put("locale", locale);
			jsonData.put("mcc", mccCode);
			jsonData.put("version", version);
			jsonData.put("platform", platform);
			jsonData.put("startCount", mStartupCount);
			jsonData.put("currentversionstartcount", mStartupCountWithCurrentVersion);
			JSONObject segments = new JSONObject();
			int adFreeMode = getPrefValueInt(mActivity, "ADFREE_MODE", 0);
			// cu is 1 while in an ad-free state, otherwise the persisted ADFREE_MODE flag (0 when
			// never set).
			segments.put("cu", ((getAdManagerState() == AdManagerState.AD_FREE_CAN_SHOW_PROMOTION || getAdManagerState() == AdManagerState.AD_FREE_NO_ADS) ? 1 : adFreeMode));
			segments.put("co", 0);
			segments.put("um", 0);
			
			jsonData.put("segments",segments);
			
			if (mAdditionalReqParams != null) {
				for (Iterator<Map.Entry<String, String>> it = mAdditionalReqParams.entrySet().iterator(); it.hasNext(); ) {
					final Map.Entry<String, String> entry = it.next();
					jsonData.put(entry.getKey(), entry.getValue());
				}
			}
			
			// Added after the caller's parameters, so a device capability with the same key
			// overwrites that parameter's value.
			if (deviceCapabilities != null) {
				for (Iterator<Map.Entry<String, String>> it = deviceCapabilities.entrySet().iterator(); it.hasNext(); ) {
					final Map.Entry<String, String> entry = it.next();
					jsonData.put(entry.getKey(), entry.getValue());
				}
			}
			
			json.put("data", jsonData);
			json.put("osversion", String.valueOf(Build.VERSION.SDK_INT));
			
			StringEntity params =new StringEntity(json.toJSONString());
			postRequest.setEntity(params);
			AdUtils.log("POST: " + json.toJSONString());
		    HttpResponse response =  httpClient.execute(postRequest);
		    AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());

			if (response.getStatusLine().getStatusCode() != 200) {
				mContainer = new EmptyJsonResultContainer();
			} else {
				jsonStream = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(jsonStream, "UTF-8"));
				JsonResponseHandler handler = new JsonResponseHandler(reader.readLine());
				mContainer = handler.getResultContainer();
				priorities = mContainer.getApplicationInfo().getBannerPriorityList();
				if (mInterstitialManager != null) {
					mInterstitialManager.setPriorities(mContainer.getApplicationInfo().getInterstitialPriorityList());
					mInterstitialManager.reorderInterstitials(mContainer.getApplicationInfo().getInterstitialPriorityList());
					saveInterstitialPriorities(mContainer.getApplicationInfo().getInterstitialPriorityList());
				}
				if (mVideoAdManager != null) {
					// Group 0 takes the main video list; entry i of the group list orders group i
					// + 1.
					mVideoAdManager.reorderProvidersByPriority(mContainer.getApplicationInfo().getVideoPriorityList(), 0 );
					saveVideoPriorities(mContainer.getApplicationInfo().getVideoPriorityList());
					List<String> videoPriorityGroups = mContainer.getApplicationInfo().getVideoGroupPriorities();
					if (videoPriorityGroups != null) {
						for (int groupId = 0;groupId < videoPriorityGroups.size(); groupId++) {
							mVideoAdManager.reorderProvidersByPriority(videoPriorityGroups.get(groupId), groupId + 1);
						}
					}
				}
				// Settings are saved before the switches and version values are read, so
				// ApplicationSettings returns the values just received.
				saveSettingsFromContainer();
				if ((ApplicationSettings.getValueInt(mActivity, "omniata_enabled", 1)) == 0) {
					AnalyticsManager.setDisabled();
				}

				if ((ApplicationSettings.getValueInt(mActivity, "appsflyer_enabled", 1)) == 0) {
					Appsflyer.setDisabled();
				}
				
				// Absent values default to 0, so no callback fires then. Example: current 40,
				// minimum 42 and latest 45 fire both onVersionExpired(40, 42) and
				// onNewVersionAvailable(40, 45). A version string that does not parse counts as 0.
				int minimumRequiredVersion = ApplicationSettings.getValueInt(mActivity, "minimum_required_version", 0);
				int latestVersion = ApplicationSettings.getValueInt(mActivity, "latest_version", 0);				
				int currentVersion = 0;
				try {
					currentVersion = Integer.parseInt(version);
				} catch (Exception e) {
					e.printStackTrace();
				}
				AdUtils.log("Minimum required version " + minimumRequiredVersion);
				AdUtils.log("Latest Version " + latestVersion);
				AdUtils.log("Current Version " + currentVersion);

				if (currentVersion < minimumRequiredVersion) {
					if (mVersionListener != null) {
						mVersionListener.onVersionExpired(currentVersion, minimumRequiredVersion);
					}
				}
				if (currentVersion < latestVersion) {
					if (mVersionListener != null) {
						mVersionListener.onNewVersionAvailable(currentVersion, latestVersion);
					}
				}
			}

		} catch (Exception e) {
			AdUtils.log("error: " + e.getMessage());
			priorities = null;
		}
	    
		
		return priorities;
	}
	/**
	 * Both getters return the default when the key is absent or reading throws.
	 */
	public static int getPrefValueInt(Context context, String name,
			int defaultValue) {
		int retval = defaultValue;
		try {
			retval = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(name, defaultValue);
		} catch(Exception e) { }
		return retval;
	}
	
	public static String getPrefValueString(Context context, String name,
			String defaultValue) {
		String retval = defaultValue;
		try
		{
			retval = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(name, defaultValue);
			
		} catch(Exception e) {}
		return retval;
		
	}
		
	private boolean hasAdProviders()
	{
		return (mAdProviders.size() > 0);
	}


	/**
	 * mStartupCount gets the stored value before the increment: stored 4 becomes 5 and
	 * mStartupCount is 4. When the version code differs from the stored one, the per-version
	 * counter is stored as 1 and held as 0; otherwise it follows the same read-then-increment
	 * pattern. Runs from initialise and on every onResume.
	 */
	private void increaseStartupCounter() {
		AdUtils.log("Incrementing startup counter");
		mStartupCount = getPrefValueInt(mActivity, "startup_counter", 0);
		
		setPrefValueInt(mActivity, "startup_counter", mStartupCount + 1);
		int versionCode = getPrefValueInt(mActivity, "last_versioncode", -1);
	
		if (versionCode != mCurrentVersionCode) {
			setPrefValueInt(mActivity, "last_versioncode", mCurrentVersionCode);
			setPrefValueInt(mActivity, "startup_counter_currentversion", 1);
			mStartupCountWithCurrentVersion = 0;
			AdUtils.log("startupcounter is 0 versioncode " + mCurrentVersionCode );
		} else {
			mStartupCountWithCurrentVersion = getPrefValueInt(mActivity, "startup_counter_currentversion", 0);
			setPrefValueInt(mActivity, "startup_counter_currentversion", mStartupCountWithCurrentVersion+ 1);
			AdUtils.log("current version startup is " + (mStartupCountWithCurrentVersion +1));
		}
	}
	
	
	/**
	 * Called by manage() on the calling thread before the provider thread starts: hooks up network
	 * monitoring, loads the stored advertising id and tracking flag, reads operator codes, sets up
	 * statistics and counts the startup.
	 */
	private void initialise(Activity activity, LinkListener linkListener)
	{
		AdUtils.log("Initialising AdManager with baseAddress: " + mBaseAddress);			
		// Set up global variables
		mActivity = activity;
		mLinkListener = linkListener;
		
		NetworkMonitor.isConnected = mHasNetworkConnection;
		NetworkMonitor.listener = this;

		mAdvertisingId = ApplicationSettings.getValueString(mActivity, "AdvertisingId", null);
		mLimitAdTrackingEnabled = ApplicationSettings.getValueInt(mActivity, "LimitedTracking", Integer.MIN_VALUE);
		getCountryCodes();

		// Initialise shared_prefs for the application for stats
		AdStatisticRecorder.init(this, getPackageName());
		// Write how may times the app has been started

		increaseStartupCounter();	    
	}
	
	/**
	 * Runs on the provider thread in response to MSG_TYPE_INITIALIZE_SDK. Registers for
	 * connectivity broadcasts, orders banner, interstitial and video providers from stored or
	 * default lists, starts analytics, then starts ProviderLoader for the server list; the
	 * advertising id lookup blocks this thread rather than the UI thread. It ends by posting
	 * NETWORK_OFF when offline.
	 */
	private void initializeSdk() {
		AdUtils.log("Using Example SDK Version " + mSdkVersion);
		mActivity.getApplicationContext().registerReceiver(new NetworkMonitor(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		DeviceCapabilities.detectCapabilities(mActivity);
		
		DEFAULT_BANNER_PRIORITY = MarketVariation.getDefaultAdPriority(DEFAULT_BANNER_PRIORITY, mLocale, mMarketVariation);
		AdUtils.log("Default ad priority: " + DEFAULT_BANNER_PRIORITY);
		// MarketVariation may return an empty list; a fixed three-provider list is used then.
		if (DEFAULT_BANNER_PRIORITY.length() == 0) {
			DEFAULT_BANNER_PRIORITY = "in_mobi,millennial,admob";
			AdUtils.log("Default ad priority was empty, setting to: " + DEFAULT_BANNER_PRIORITY);
		}
		// Restore priorities
		String priorities = getPrefValueString(this.mActivity, "providerpriority", DEFAULT_BANNER_PRIORITY); 
		// In test mode the overriding provider list is used
		if (mTestMode && mTestAdProviderList.length() > 0) {
			priorities = mTestAdProviderList;
		}
		AdUtils.log("Interstitials enabled: " + (mInterstitialManager.isEnabled() ? "Yes" : "No"));
		// Interstitial ordering uses the stored list, or the default when none is stored.
		if (mInterstitialManager.isEnabled()) {

			
			String interstitialPriorities  = loadInterstitialPriorities();
			if (interstitialPriorities == null)
				interstitialPriorities = DEFAULT_INTERSTITIAL_PRIORITY;
			
			mInterstitialManager.setPriorities(interstitialPriorities);
			
			mInterstitialManager.reorderInterstitials(interstitialPriorities);


			if (AdUtils.logEnabled) {
				StringBuilder list = new StringBuilder("Interstitial list: ");
				for (Iterator<InterstitialProvider> interstitialIt = mInterstitialManager.getProviders().iterator(); interstitialIt.hasNext();) {
					InterstitialProvider provider = interstitialIt.next();
					list.append(provider.getName() + " ");
				}
				
				AdUtils.log(list.toString());
			}
			
		}
		if (mVideoAdManager != null && mVideoAdManager.isEnabled()) {
			String videoPriorities = loadVideoPriorities();
			if (videoPriorities == null)
				videoPriorities = DEFAULT_VIDEO_PRIORITY;
			mVideoAdManager.reorderProvidersByPriority(videoPriorities, 0 );
		}
		AdUtils.log("AdStats: " + AdStatisticRecorder.instance().toString());
		AdStatisticRecorder.instance().clearCounters();

		startAnalyticsSession();

		
		AdUtils.log("Ads enabled: " + (hasAdProviders()?"Yes":"No"));
		// Providers are first sorted by the stored list, so banners can start before the server
		// answers; ProviderLoader re-sorts when it finishes.
		if (!mWithoutAds) {
			AdUtils.log("Ads Enabled - loading....");

			AdProviderComparator comparator = new AdProviderComparator(priorities);
			mAdProviders = comparator.sort(mAdProviders);
			AdUtils.log("Calling mproviderloader");

			// A given AsyncTask executes only once; reloadAdPriorities creates a new
			// ProviderLoader for later fetches.
			mProviderLoader.execute(this);
		} else {
			AdUtils.log("Ads disabled - continuing...");

		}
		

        mAppRatingDialog = new AppRatingDialog(this, mMarketVariation);
        trackPageView("appStartup/" + mAppVersionId);
		try {
			// getAdvertisingIdInfo blocks and must not run on the main thread, which is why it
			// runs here. On any of the caught exceptions mAdInfo stays null and the stored id
			// remains.
			mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
			mAdvertisingId = mAdInfo.getId();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
		if (!checkNetworkConnection()) {
			mHandler.sendEmptyMessage(MSG_TYPE_NETWORK_OFF);
		}
        

	}



	private String loadInterstitialPriorities() {
		
		return getPrefValueString(mActivity, "interstitialproviderpriority", DEFAULT_INTERSTITIAL_PRIORITY);
	}
	
	private String loadVideoPriorities() {
		
		return getPrefValueString(mActivity, "videoproviderpriority", DEFAULT_VIDEO_PRIORITY);
	}
    
    /**
     * Only when the previous ProviderLoader has finished; a load still in progress skips this
     * reload. It repeats initializeSdk's banner sorting and starts a fresh ProviderLoader.
     */
    private void reloadAdPriorities() {
		if (mProviderLoader.getStatus() == AsyncTask.Status.FINISHED) {
			DEFAULT_BANNER_PRIORITY = MarketVariation.getDefaultAdPriority(DEFAULT_BANNER_PRIORITY, mLocale, mMarketVariation);
			AdUtils.log("Default ad priority: " + DEFAULT_BANNER_PRIORITY);
			if (DEFAULT_BANNER_PRIORITY.length() == 0) {
				DEFAULT_BANNER_PRIORITY = "in_mobi,millennial,admob";
				AdUtils.log("Default ad priority was empty, setting to: " + DEFAULT_BANNER_PRIORITY);
			}
			// Restore priorities
			String priorities = getPrefValueString(this.mActivity, "providerpriority", DEFAULT_BANNER_PRIORITY); 
			// In test mode the overriding provider list is used
			if (mTestMode && mTestAdProviderList.length() > 0) {
				priorities = mTestAdProviderList;
			}
			
			if (!mWithoutAds) {
				AdUtils.log("Ads Enabled - loading....");

				AdProviderComparator comparator = new AdProviderComparator(priorities);
				mAdProviders = comparator.sort(mAdProviders);
				AdUtils.log("Calling mproviderloader");
				mProviderLoader = new ProviderLoader();
				mProviderLoader.execute(this);
			}
			else {
				AdUtils.log("Ads disabled - continuing...");

			}
		} 
    }

	
	/**
	 * Only the banner index is reset; the live provider stays as it is, and the video and
	 * interstitial managers restart their own providers.
	 */
	private void resetProviders() {
		adProviderThread.mCurrentAdProviderIdx = 0;
		if (mVideoAdManager != null)
			mVideoAdManager.restartProviders();
		if (mInterstitialManager != null) {
			mInterstitialManager.restartProviders();
		}
	}
	private void saveInterstitialPriorities(String priorities) {
		setPrefValueString(mActivity, "interstitialproviderpriority", priorities);
	}

	/**
	 * Existing settings are wiped only when the server sent at least one, so an empty list keeps
	 * the previous values; a null settings collection is caught and logged.
	 */
	private void saveSettingsFromContainer() {
		try {
			
			if (mContainer != null) {
				List<SettingCollection.Setting> settings = mContainer.getSettings().getSettings();
                if (settings.size() > 0) {
                	AdUtils.log("Clearing settings");
                	ApplicationSettings.clearSettings(mActivity.getApplicationContext());
                	
                	for (Iterator<SettingCollection.Setting> settingsIter = settings.iterator(); settingsIter.hasNext();) {
                		SettingCollection.Setting setting = settingsIter.next();
                		ApplicationSettings.setValue(mActivity.getApplicationContext(), setting.getName(), setting.getValue());	
                	}
                }
			} 
		} catch (Exception e) {	AdUtils.log("Could not save settings: " + e.getMessage());}
		
	}
	
	private void saveVideoPriorities(String priorities) {
		setPrefValueString(mActivity, "videoproviderpriority", priorities);
	}
	
	/**
	 * commit writes synchronously and failures are ignored; both setters use the same
	 * ADMANAGER_SETTINGS file as the getters.
	 */
	public static void setPrefValueInt(Context context, String name, int value) {
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			editor.putInt(name, value);
			editor.commit();
		} catch(Exception e) {}
	}

	public static void setPrefValueString(Context context, String name, String value) {
		try {
			SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(name, value);
			editor.commit();
		} catch(Exception e) {}
	}
	
	/**
	 * Creates and starts the tracker once while none exists and an id was configured; a failure
	 * leaves mTracker null so trackPageView does nothing.
	 */
	private void startAnalyticsSession() {
		try {			
			if (mTracker == null && mAnalyticsId.length() != 0) {
				mTracker = AnalyticsProviderFactory.create(mAnalyticsProvider , mActivity, mAnalyticsId, mTrackingStrategy);
				mTracker.startTracking();
			}
		} catch (Exception e) {
		    mTracker = null;			
		}
	}
	
	/**
	 * Drops the tracker even if stopping throws, so the next startAnalyticsSession builds a new
	 * one.
	 */
	private void stopAnalyticsSession() {
		try {			
			if (mTracker != null) {
				mTracker.stopTracking();
				mTracker = null;
			}
		} catch (Exception e) {
		    mTracker = null;			
		}
		
	}
	/**
	 * Reads a pending install reward from settings, with the amount keyed by package name as
	 * "reward.install.<package>.amount". When the reward is on, the package is named and the
	 * amount positive, the reward is added as pending unless that package is already installed.
	 */
	private void updatePendingRewards() {
		
		if (mActivity == null) {
			AdUtils.log("Could not update pending rewards, mActivity null");
			return;
		}
		Context context = mActivity.getApplicationContext();
		if (context == null) {
			AdUtils.log("Could not update pending rewards, context null");
			return;
		}
		int rewardPending = ApplicationSettings.getValueInt(context, "reward.install.on", 0);
		String packageName = ApplicationSettings.getValueString(context, "reward.install.package", null);
		int amount = ApplicationSettings.getValueInt(context, "reward.install." + packageName + ".amount", 0);
		
		if (rewardPending == 1 && packageName != null &&
				!packageName.equals("") && amount > 0) {
			// Check if the package has been installed
			if (isPackageInstalled(packageName)) {
				return;
			} else {
				Reward.addPendingReward(packageName, amount, mActivity);
			}
		}
	}
	/**
	 * The count of providers already added with the same ID (0 for the first) is passed to
	 * updateName before this one is appended.
	 */
	private AdManager withAdProvider(AdProvider adProvider)
	{
		adProvider.setAdManager(this);
	    adProvider.updateName(getProviderCountByID(adProvider.getProviderID()));
		AdUtils.log("Adding banner support for the " + adProvider.getName() +" network");
		mAdProviders.add(adProvider);
		return this;
	}
	

	/**
	 * Video providers need enableVideoAds to have created mVideoAdManager first; otherwise the
	 * provider is dropped with a log line.
	 */
	private void withVideoAdProvider(VideoAdProvider provider) {
		if (mVideoAdManager == null)
			AdUtils.log("Video ads not enabled, call enableVideoAds() first!");
		else
			mVideoAdManager.addVideoAdProvider(provider);
		
	}
	
	
	public String Locale() {
		return mLocale;
	}
	
	/**
	 * Debug helper: for banners it closes the live provider, advances the index (createProvider
	 * wraps it) and schedules the next tick a minute later.
	 */
	public void _debugChangeNextProvider(int adType)
	{
		switch(adType) {
		case DebugWindow.AD_TYPE_BANNER:
			if (adProviderThread.mCurrentProvider != null)
				adProviderThread.mCurrentProvider.close();
			adProviderThread.mCurrentAdProviderIdx++;	
			adProviderThread.createProvider();
			adProviderThread.clearPendingMessages();
			mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD, REFRESH_LIMIT);
			break;
		case DebugWindow.AD_TYPE_INTERSTITIAL:
			if (mInterstitialManager != null) {
			}
			break;
		case DebugWindow.AD_TYPE_VIDEO:
			if (mVideoAdManager != null)
				mVideoAdManager._debugForceNextProvider();
			break;
		}
	}
	
	/**
	 * Debug helper that pins the live banner or video provider; for banners it uses the provider
	 * currently held by the thread.
	 */
	public void _debugForceAdProvider(int adType, boolean flag) 
	{
		switch(adType) {
		case DebugWindow.AD_TYPE_BANNER:
			adProviderThread.getCurrentProvider()._debugForceStayOnCurrentProvider(flag);
			break;
		case DebugWindow.AD_TYPE_INTERSTITIAL:
			if (mInterstitialManager != null) {
			}
			break;
		case DebugWindow.AD_TYPE_VIDEO:
			if (mVideoAdManager != null)
				mVideoAdManager._debugForceStayOnCurrentProvider(flag);
			break;
		}
	}


	
	/**
	 * Debug helper that queues the next banner tick, an interstitial, or video id 1 at once.
	 */
	public void _debugRequestNextAd(int adType) {
		switch(adType) {
		case DebugWindow.AD_TYPE_BANNER:
			adProviderThread.clearPendingMessages();

			mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD, 0);
			break;
		case DebugWindow.AD_TYPE_INTERSTITIAL:
			if (mInterstitialManager != null) {
				adProviderThread.clearPendingMessages();
		
				mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE, 0);
				
			}
				break;
			case DebugWindow.AD_TYPE_VIDEO:
				if (mVideoAdManager != null) {
					adProviderThread.clearPendingMessages();
					Message msg = new Message();
					msg.what = MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE;
					msg.obj = new Integer(1);
					mHandler.sendMessage(msg);
				}
				break;
		}
	}


	
	
	/**
	 * Add AdMob as an ad network
	 * @param id
	 * @return
	 */
	public AdManager addAdProviderAdmob(String id)
	{
		// Every banner add method follows this pattern: build the provider, tag it with its
		// network ID so same-network providers can be counted, and append it through
		// withAdProvider in call order.
		AdProvider provider = new AdProviderAdmob(id);
		provider.setProviderID(AdProvider.BANNER_PROVIDER_ADMOB);
		return withAdProvider(provider);
	}

	/**
	 * Add Facebook as an ad network
	 * @param id
	 * @return
	 */
	public AdManager addAdProviderFacebook(String id)
	{
		AdProvider provider=  new AdProviderFacebook(id);
		provider.setProviderID(AdProvider.BANNER_PROVIDER_FACEBOOK);
		return withAdProvider(provider);
	}
	
	public AdManager addAdProviderTalriRa(LinkListener linkListener) {
		AdProvider provider = new AdProviderFs(linkListener);
		provider.setProviderID(AdProvider.BANNER_PROVIDER_TALRIRA);
		return withAdProvider(provider);
	}
	public AdManager addAdProviderInMobi(String accountId, String propertyId) {
		AdProvider provider = new AdProviderInMobi(getActivity(), accountId, propertyId);
		provider.setProviderID(AdProvider.BANNER_PROVIDER_INMOBI);
		return withAdProvider(provider);
	}
    
	/** Adds Inneraction ads
	 * 
	 * @param appKey
	 * @return
	 */
	public AdManager addAdProviderInneractive(String appKey) {
		AdProvider provider = new AdProviderInneractive(getActivity(), appKey);
		provider.setProviderID(AdProvider.BANNER_PROVIDER_INNERACTIVE);
		return withAdProvider(provider);
	}

	public AdManager addAdProviderMillenial(String applicationToken) {
		
		AdProvider provider = new AdProviderMillenial(applicationToken);
		provider.setProviderID(AdProvider.BANNER_PROVIDER_MILLENNIAL);
		return withAdProvider(provider);
	}

	public AdManager addAdProviderMoPub(String appId, String keywords) {
	
		AdProvider provider = new AdProviderMoPub(appId, keywords);
		provider.setProviderID(AdProvider.BANNER_PROVIDER_MOPUB);
		return withAdProvider(provider);
	}

	public AdManager addAdProviderSmaato(String publisherId, String bannerId, String iabBannerId) {
		
		AdProvider provider = new AdProviderSmaato(getActivity(), publisherId, bannerId, iabBannerId);
		provider.setProviderID(AdProvider.BANNER_PROVIDER_SMAATO);
		return withAdProvider(provider);
	}

	/**
	 * Interstitial providers go straight to InterstitialManager; their order is set later from
	 * stored or server priorities.
	 */
	public AdManager addInterstitialProviderAdMob(String adUnitId, InterstitialListener listener) {
		InterstitialProvider provider = new AdProviderAdMobInterstitial(adUnitId, listener);
		provider.setProviderID(InterstitialProvider.INTERSTITIAL_PROVIDER_ADMOB);
		return withInterstitialProvider(provider);
	}

	public AdManager addInterstitialProviderChartboost(String appId, String appSignature, InterstitialListener listener) {
		InterstitialProvider provider = new AdProviderChartboostInterstitial(getActivity(), appId, appSignature, listener);
		provider.setProviderID(InterstitialProvider.INTERSTITIAL_PROVIDER_CHARTBOOST);
		return withInterstitialProvider(provider);
	}

	public AdManager addInterstitialProviderFacebook(String placementId, InterstitialListener listener) {
		InterstitialProvider provider = new AdProviderFacebookInterstitial(placementId, listener);
		provider.setProviderID(InterstitialProvider.INTERSTITIAL_PROVIDER_FACEBOOK);
		return withInterstitialProvider(provider);
	}

	public AdManager addInterstitialProviderInMobi(String propertyId, InterstitialListener listener) {
		InterstitialProvider provider = new AdProviderInMobiInterstitial(propertyId, listener);
		provider.setProviderID(InterstitialProvider.INTERSTITIAL_PROVIDER_INMOBI);
		return withInterstitialProvider(provider);
	}

	public AdManager addInterstitialProviderInneractive(String appKey, InterstitialListener listener) {
		InterstitialProvider provider = new AdProviderInneractiveInterstitial(getActivity(), appKey, listener);
		provider.setProviderID(InterstitialProvider.INTERSTITIAL_PROVIDER_INNERACTIVE);
		return withInterstitialProvider(provider);
	}

	public AdManager addInterstitialProviderLeadBolt(String sectionId, InterstitialListener listener) {
		InterstitialProvider provider = new AdProviderLeadBoltInterstitial(getActivity(), sectionId, listener);
		provider.setProviderID(InterstitialProvider.INTERSTITIAL_PROVIDER_LEADBOLT);
		return withInterstitialProvider(provider);
	}

	public AdManager addInterstitialProviderMillennial(String applicationToken, InterstitialListener listener) {
		InterstitialProvider provider = new AdProviderMillennialInterstitial(applicationToken, listener);
		provider.setProviderID(InterstitialProvider.INTERSTITIAL_PROVIDER_MILLENNIAL);
		return withInterstitialProvider(provider);
	}

	public AdManager addInterstitialProviderMoPub(String adUnitId, String keywords, InterstitialListener listener) {
		InterstitialProvider provider = new AdProviderMoPubInterstitial(adUnitId, keywords, listener);
		provider.setProviderID(InterstitialProvider.INTERSTITIAL_PROVIDER_MOPUB);
		return withInterstitialProvider(provider);
	}

	public AdManager addInterstitialProviderSmaato(String publisherId, String adSpaceId, InterstitialListener listener) {
		InterstitialProvider provider = new AdProviderSmaatoInterstitial(getActivity(), publisherId, adSpaceId, listener);
		provider.setProviderID(InterstitialProvider.INTERSTITIAL_PROVIDER_SMAATO);
		return withInterstitialProvider(provider);
	}

	/**
	 * The video provider object is created once per network, but every call adds that network to
	 * the given group, so repeated calls place one provider in several groups.
	 */
	public AdManager addVideoAdProviderAdColony(String clientOptions, String appId, String zoneId, int groupId) {
		if (mVideoAdManager != null) {
			if (!mVideoAdManager.checkIfProviderExists(VideoAdProvider.VIDEO_AD_PROVIDER_ADCOLONY)) {
				withVideoAdProvider(new AdColonyVideoAds(getActivity(), clientOptions, appId, zoneId));
			}
			mVideoAdManager.addVideoAdProviderToGroup(VideoAdProvider.VIDEO_AD_PROVIDER_ADCOLONY, groupId);
		} else {
			AdUtils.log("ERROR: EnableVideoAds() should be called first!");
		}
		return this;
	}

	public AdManager addVideoAdProviderChartboost(String appId, String appSignature, int groupId) {
		if (mVideoAdManager != null) {
			if (!mVideoAdManager.checkIfProviderExists(VideoAdProvider.VIDEO_AD_PROVIDER_CHARTBOOST)) {
				withVideoAdProvider(new ChartboostVideoAds(getActivity(), appId, appSignature));
			}
			mVideoAdManager.addVideoAdProviderToGroup(VideoAdProvider.VIDEO_AD_PROVIDER_CHARTBOOST, groupId);
		} else {
			AdUtils.log("ERROR: EnableVideoAds() should be called first!");
		}
		return this;
	}

	public AdManager addVideoAdProviderNativeX(String appId, int groupId) {
		if (mVideoAdManager != null) {
			if (!mVideoAdManager.checkIfProviderExists(VideoAdProvider.VIDEO_AD_PROVIDER_NATIVEX)) {
				withVideoAdProvider(new NativeXVideoAds(getActivity(), appId));
			}
			mVideoAdManager.addVideoAdProviderToGroup(VideoAdProvider.VIDEO_AD_PROVIDER_NATIVEX, groupId);
		} else {
			AdUtils.log("ERROR: EnableVideoAds() should be called first!");
		}
		return this;
	}

	public AdManager addVideoAdProviderSupersonic(String appKey, int groupId) {
		if (mVideoAdManager != null) {
			if (!mVideoAdManager.checkIfProviderExists(VideoAdProvider.VIDEO_AD_PROVIDER_SUPERSONIC)) {
				// Prefer the stored advertising id as user id, fall back to the unique id
				String userId = ApplicationSettings.hasValue(mActivity, "AdvertisingId")
						? ApplicationSettings.getValueString(mActivity, "AdvertisingId", UniqueID.id(mActivity))
						: UniqueID.id(mActivity);
				// The stored advertising ID is the user id when present; otherwise UniqueID
				// supplies one.
				withVideoAdProvider(new SupersonicVideoAds(getActivity(), appKey, userId));
			}
			mVideoAdManager.addVideoAdProviderToGroup(VideoAdProvider.VIDEO_AD_PROVIDER_SUPERSONIC, groupId);
		} else {
			AdUtils.log("ERROR: EnableVideoAds() should be called first!");
		}
		return this;
	}

	public AdManager addVideoAdProviderUnity(String gameId, int groupId) {
		if (mVideoAdManager != null) {
			if (!mVideoAdManager.checkIfProviderExists(VideoAdProvider.VIDEO_AD_PROVIDER_UNITY)) {
				withVideoAdProvider(new UnityVideoAds(getActivity(), gameId));
			}
			mVideoAdManager.addVideoAdProviderToGroup(VideoAdProvider.VIDEO_AD_PROVIDER_UNITY, groupId);
		} else {
			AdUtils.log("ERROR: EnableVideoAds() should be called first!");
		}
		return this;
	}

	public AdManager addVideoAdProviderVungle(String appId, int groupId) {
		if (mVideoAdManager != null) {
			if (!mVideoAdManager.checkIfProviderExists(VideoAdProvider.VIDEO_AD_PROVIDER_VUNGLE)) {
				withVideoAdProvider(new VungleVideoAds(getActivity(), appId));
			}
			mVideoAdManager.addVideoAdProviderToGroup(VideoAdProvider.VIDEO_AD_PROVIDER_VUNGLE, groupId);
		} else {
			AdUtils.log("ERROR: EnableVideoAds() should be called first!");
		}
		return this;
	}
	
	/**
	 * Counts every call in preferences and shows the rating dialog on every 8th call (8, 16, 24
	 * ...) while APP_RATED is 0; market variation 8 skips counting altogether. mAppRatingDialog is
	 * created by initializeSdk, so this needs the SDK initialised.
	 */
	public void askRating() {
		if (mMarketVariation == 8) {
			return;
		}
		int counter = getPrefValueInt(mActivity.getApplicationContext(), "RATE_COUNTER", 0);
		++counter;
    	setPrefValueInt(mActivity.getApplicationContext(), "RATE_COUNTER", counter);
    	int appRated = getPrefValueInt(mActivity.getApplicationContext(), "APP_RATED", 0);
    	
    	if ((counter % 8) == 0 && appRated == 0) {
    		mAppRatingDialog.showDialog(); 
    	}
	}
	
	public boolean canShowAds() {
		return hasAdProviders();
	}
	
	/**
	 * True only when online and in SHOW_ADS or AD_FREE_CAN_SHOW_PROMOTION.
	 */
	public boolean canShowPromotion() {
		return checkNetworkConnection() && (mAdManagerState == AdManagerState.SHOW_ADS || mAdManagerState == AdManagerState.AD_FREE_CAN_SHOW_PROMOTION);
	}
	
	/**
	 * Gets the ConnectivityManager lazily and reports connected when it cannot be obtained;
	 * connecting counts as connected. Each call also updates mHasNetworkConnection.
	 */
	public boolean checkNetworkConnection() {
		
		if (mConnectivityManager == null) {
			if (mActivity == null)
				return true;
			mConnectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (mConnectivityManager == null) {
			return true; // if unknown we say yes
		} 
		NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
		mHasNetworkConnection = (activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting());
		
		AdUtils.log("Connected = " + mHasNetworkConnection);
		return mHasNetworkConnection; 
	}
	
	
	
	/**
	 * Sets the flag only once a release check dialog exists.
	 */
	public void disablePopupDialogs()
	{
	    try
	    {
	        if(!mAppReleaseTimeoutDisabled)
	        {
	            if(mAppReleaseCheck != null)
	                mAppReleaseTimeoutDisabled = true;
	        }
	    }
	    
	    catch(Exception ex) { }
	}

	/**
	 * Ad-free mode is persisted by the handler, not here; in NOT_INITIALIZED, the paused states
	 * and the ad-free states the message is ignored.
	 */
	public void enableAdFreeMode() {
		mHandler.sendEmptyMessage(MSG_TYPE_AD_FREE_MODE);
	}

	
	/** Enable and initialise video ads. AddVideoAdProviderXXX should be called
	 * 
	 * @param listener
	 * @return
	 */
	public AdManager enableVideoAds(IVideoAdListener listener) {
		// Creates the video manager once, and later calls keep the first listener; it must precede
		// any addVideoAdProvider call.
		if (mVideoAdManager == null) {
			mVideoAdManager = new VideoManager(this, mVideoAdListener);
			mUserVideoAdListener = listener;
		}
		return this;
	}
	
	/**
	 * @return the mActivity
	 */
	public Activity getActivity() {
		return mActivity;
	}	
	
	public RelativeLayout getAdTarget() {
		return mAdTargetLayout;
	}
	
	/**
	 * @return the mAdditionalRequestParams
	 */
	public String getAdditionalParameters() {
		return mAdditionalRequestParams;
	}

	/**
	 * Prefers the stored or looked-up id, then the id in mAdInfo, and returns an empty string when
	 * neither is known.
	 */
	public String getAdvertisingId() {
		if (mAdvertisingId != null)
			return mAdvertisingId;
		if (mAdInfo != null)
			return mAdInfo.getId();
		
		return "";
	}
	/** Get base address setting
	 * 
	 * @return
	 */
	public String getBaseAddress() {
		
		return mBaseAddress;
	}
	public IResultContainer getContainer() {
		return mContainer;
	}
	
	/**
	 * Debug text; for banners e.g. "name 2 / 5" for index 1 of five providers.
	 */
	public String getCurrentAdProviderName (int adType) {

		switch (adType) {
		case DebugWindow.AD_TYPE_BANNER:
			return mCurrentAdProviderName + " " + (adProviderThread.mCurrentAdProviderIdx+1) + " / " + mAdProviders.size();
		case DebugWindow.AD_TYPE_INTERSTITIAL:
			if (mInterstitialManager != null && mInterstitialManager.getCurrentProvider() != null )
				return mInterstitialManager.getCurrentProvider().getName() + " " + 
						(mInterstitialManager.getCurrentInterstitialIndex()+1) + " / " + mInterstitialManager.getInterstitialProviderCount();
			break;
		case DebugWindow.AD_TYPE_VIDEO:
			if (mVideoAdManager != null) { 
				
			}
			break;
		}

		return "No providers";
	}
	
	public int getCurrentVersionCode() {
		return mCurrentVersionCode;
	}
	
	public String getNetworkMcc() {
		return mNetworkMcc;
	}
	
	/**
	 * @return the package name of the activity
	 */
	public String getPackageName() {
		return mActivity.getPackageName();
	}
	
	public List<Reward> getPendingInstallRewards() {
		return Reward.getPendingInstallRewards(mActivity);
	}
	
	public String getPlatformName()	{
		return MarketVariation.derivePlatformName(mMarketVariation);
	}
	
	/**
	 * Counts providers already in mAdProviders with the given ID; 0 when none match.
	 */
	int getProviderCountByID(int providerID)
	{
		int retval = 0;
		if (mAdProviders == null) return retval;
		for(AdProvider provider:mAdProviders)
		{
			if (provider.getProviderID() == providerID) {
				retval++;
			}
		}		
		return retval;
	}
	
	/** Get the provider show limit
	 * 
	 * @return
	 */
	public int getProviderShowLimit() {
		return mProviderShowLimit;
	}	

	public String getSimMcc() {
		return mSimMcc;
	}
	
	public int getStartCountWithVersion() {
		return mStartupCountWithCurrentVersion;
	}

	public int getStartUpCount() {
		
		return mStartupCount;
	}

	
	
	public int getXAlignment() {
		return mXAlignment;
	}


	public int getYAlignment() {
		return mYAlignment;
	}
	
	

	public boolean hasNetworkConnection() {
		return checkNetworkConnection();
	}
	
	/**
	 * False without a container or when reading promotions throws.
	 */
	public boolean hasPromotions() {
		try {
			if (mContainer != null)
				return mContainer.getPromotions().hasPromotions();
		} catch (Exception e) {
			
		}
		return false;
	}
	
	/**
	 * Returns true if there are video ad campaigns for the specified video
	 * ad id.
	 *  
	 * @param videoAdId
	 * @return true or false dependending on if video ad campaigns are setup
	 */
	public boolean hasVideoCampaigns(int videoAdId) {
		if (mVideoAdManager == null) {
			AdUtils.log("Video ads not enabled, call enableVideoAds() first!");
			return false;
		}
		return mVideoAdManager.hasCampaigns(videoAdId);			
	}
	
	/**
	 * Hide on screen ads
	 */
	public void hideAds() {
		AdUtils.log("AdManager: hideAds");
		if (adProviderThread != null)
			adProviderThread.hideAdsInThread();
		else
			AdUtils.log("Adproviderthread is null, can't hideAds()");
	}
	
	public void hideDebugWindow() {
		if (mDebugWindow != null) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					mDebugWindow.dismiss();
					mDebugWindow = null;
				}
			});
		}
	}
	
	/** Puts the add manager in test mode.
	 * 
	 * @return
	 */
	public AdManager inTestMode() {
		mTestMode =true ;
		return this;
	}
	
	/**
	 * A stored tracking flag wins; without one the advertising id info decides, and the result is
	 * false when neither is known.
	 */
	public boolean isLimitAdTrackingEnabled() {
		if (mLimitAdTrackingEnabled > Integer.MIN_VALUE)
			return (mLimitAdTrackingEnabled == 1);
		
		if (mAdInfo != null)
			return mAdInfo.isLimitAdTrackingEnabled();
		
		return false;
	}
	
	
	/**
	 * Test mode reports every package as not installed; otherwise a NameNotFoundException from the
	 * package manager means not installed.
	 */
	public boolean isPackageInstalled(final String packageName) {
		if(mTestMode) return false;
		PackageManager pm = mActivity.getPackageManager();
		try 
		{
		      pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
		      return true;
		   } catch (PackageManager.NameNotFoundException ex) {
		}
		return false;
	}
	
	/**
	 * True only in NO_ADS; the PAUSED states report false.
	 */
	public boolean isPaused() {	
		return (mAdManagerState == AdManagerState.NO_ADS);
	}

	public boolean isReady() {
		return mIsReady;
	}
	
	public boolean isStarted() {
		return mIsStarted;
	}
		
	public void loadInterstitial() {
		mHandler.sendEmptyMessage(MSG_TYPE_LOAD_INTERSTITIAL_AD);
	}
	
	public void loadInterstitialEvenIfAdfree() {
		mHandler.sendEmptyMessage(MSG_TYPE_LOAD_INTERSTITIAL_AD_EVEN_IF_AD_FREE);
	}
	
	/**
	 * Called after configuration and before showAds: sets the upper-case country code, runs
	 * initialise on the calling thread, and starts the provider thread only on the first call.
	 * initialise runs again on later calls.
	 */
	public void manage() {
		// Get locale from activity or device
		mLocale = mActivity.getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.US);

		initialise(mActivity, mLinkListener);
		if (adProviderThread == null) {
			try {
				adProviderThread = new AdProviderThread(this);
				adProviderThread.setUncaughtExceptionHandler(mUncaughtExceptionHandler);
				
				adProviderThread.start();
				AdUtils.log("AdProviderThread initialized");
			}catch (Exception e) {
				AdUtils.log(e.getMessage());
			}
		}

	}


	/**
	 * Providers report by name; IncomingHandler acts on it only in SHOW_ADS.
	 */
	public void onAdViewFailed(AdProvider adProvider) {
		Message msg = Message.obtain();

		msg.what = MSG_TYPE_PROVIDER_FAILED;
		msg.obj = adProvider.getName();
		mHandler.sendMessage(msg);

	} 

	public void onAdViewSuccess(AdProvider adProvider) {
		Message msg = Message.obtain();
		msg.what = MSG_TYPE_PROVIDER_SUCCESS;
		msg.obj = adProvider.getName();
		mHandler.sendMessage(msg);
		AdUtils.log("onAdViewSuccess " + adProvider.getName());
	}

	
	/**
	 * Called through NetworkMonitor; the state machine gets the change first, then the host's
	 * NetworkListener.
	 */
	@Override
	public void onConnectivityChanged(boolean connected) {
		
		if (!connected) {
			AdUtils.log("Network turned off");
			mHandler.sendEmptyMessage(MSG_TYPE_NETWORK_OFF);
		} else {
			AdUtils.log("Network turned on");
			mHandler.sendEmptyMessage(MSG_TYPE_NETWORK_ON);
		}
		
		if (mNetworkListener != null) {
			mNetworkListener.onConnectivityChanged(connected);
		}
	}


    

	public void onCrossPromotionEvent(CrossPromotionManager.CrossPromotionEvent event) {
		if (mCrossPromotionManager != null) {
			mCrossPromotionManager.onEvent(event);
		}
	}

	/**
	 * stop() pauses through onPause only if started and providers exist; mActivity is cleared
	 * last, so code needing the activity cannot run after this.
	 */
	public void onDestroy() {
	
		stopAnalyticsSession();
		stop();
		mActivity = null;
		
	}
	
	/**
	 * Pauses the video and interstitial managers, ends the analytics session, stamps the pause
	 * time for onResume's five-minute reset and posts PAUSE, which moves SHOW_ADS to
	 * PAUSED_WITH_ADS and NO_ADS to PAUSED_NO_ADS.
	 */
	public void onPause() {
		if (!this.mIsStarted){
			AdUtils.log("AdManager not started so can't pause");
			return;
		}
		if (mAdManagerState == AdManagerState.SHOW_ADS) {
			AdUtils.log("Should show ads onResume");
		}
		if (mVideoAdManager != null) {
			mVideoAdManager.pause();
		}
		
		if (mInterstitialManager != null) {
			mInterstitialManager.onPause();
		}
		
		AdUtils.log("AdManager: pause");
		stopAnalyticsSession();
		mPauseTime = System.currentTimeMillis();
		// As in onResume, the provider thread may not have set the handler yet
		if (mHandler != null)
			mHandler.sendEmptyMessage(MSG_TYPE_PAUSE);
	}
	
	/**
	 * Takes the new activity first, e.g. after rotation. With banner providers but not started it
	 * returns right after that. Otherwise it sends statistics, restarts analytics, counts a
	 * startup, reloads cross-promotion, resumes the managers, resets the rotation after a pause
	 * over five minutes, reloads priorities after an hour, and posts RESUME.
	 */
	public void onResume(Activity activity) {
		AdUtils.log("AdManager: resume");
		// Set to the new activity account for orientation changes etc
		mActivity = activity;
		if (hasAdProviders())
		{
			if (!this.mIsStarted){
				AdUtils.log("AdManager not started so can't resume");
				return;
			}
			AdStatisticRecorder.instance().sendStatistics();


		}
		
		startAnalyticsSession();
		increaseStartupCounter();
		runCrossPromotion();
		if (mVideoAdManager != null) {
			mVideoAdManager.resume(activity);
		}
		if (mInterstitialManager != null) {
			mInterstitialManager.onResume(activity);
		}
		
		// Example: paused at 0 and resumed at 360000 ms is over 300000, so the banner index resets
		// to 0.
		if (System.currentTimeMillis() - mPauseTime > AD_PROVIDER_RESET_TIME_MS)
			resetProviders();
		
		if (System.currentTimeMillis() - mStartupTimestamp > AD_PRIORITY_RELOAD_TIME_MS) {
			reloadAdPriorities();
			mStartupTimestamp = System.currentTimeMillis();
		}
		
		if (mTuneMobileAppTracker != null) {
			Log.e("","TRACKER ON RESUME");
			mTuneMobileAppTracker.onResume();
		}
		// The provider thread may not have set the handler yet; it has nothing to resume then
		if (mHandler != null)
			mHandler.sendEmptyMessage(MSG_TYPE_RESUME);
	}
	
	
	/**
	 * Sends the click on the calling thread and waits for the reply; true only for status 200,
	 * false on any other status or exception.
	 */
	public boolean recordCrosspromotionClick(String guid) {
		boolean success = true;
		AdUtils.log("Starting POST request");
		
		try 
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(mBaseAddress + "api/incr_promo_clicks");
			postRequest.addHeader("content-type", "application/json");
				

			AdUtils.log("POST: " + mBaseAddress + "api/startup_request");
			JSONObject json = new JSONObject();
			JSONObject jsonData = new JSONObject();
			Log.e("", "package_name " + getPackageName());
			jsonData.put("jsonver", 1);

			jsonData.put("package_name", getPackageName());

			jsonData.put("platform", getPlatformName());
			jsonData.put("locale", Locale.getDefault().getCountry());
			jsonData.put("mcc", getNetworkMcc());
			jsonData.put("guid", guid);
			jsonData.put("aid","");
			json.put("data", jsonData);
			
			StringEntity params =new StringEntity(json.toJSONString());
			postRequest.setEntity(params);
			AdUtils.log("POST: " + json.toJSONString());
		    HttpResponse response =  httpClient.execute(postRequest);
		    
		    StatusLine status = response.getStatusLine();
		    if (status != null && status.getStatusCode() == 200) {
		    	return success;
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Same request shape as the click plus the version, sent on a new thread; the status is read
	 * but not acted on.
	 */
	public void recordCrosspromotionImpression(final String guid) {
		new Thread() { 
		    @Override
		    public void run() { 
		        AdUtils.log("Starting POST request");
				
				try 
				{
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost postRequest = new HttpPost(mBaseAddress + "api/incr_promo_impressions");
					postRequest.addHeader("content-type", "application/json");
						

					AdUtils.log("POST: " + mBaseAddress + "api/startup_request");
					JSONObject json = new JSONObject();
					JSONObject jsonData = new JSONObject();
					Log.e("", "package_name " + getPackageName());
					jsonData.put("jsonver", 1);

					jsonData.put("package_name", getPackageName());

					jsonData.put("platform", getPlatformName());
					jsonData.put("locale", Locale.getDefault().getCountry());
					jsonData.put("mcc", getNetworkMcc());
					jsonData.put("version", getCurrentVersionCode());
					jsonData.put("guid", guid);
					jsonData.put("aid","");
					json.put("data", jsonData);
					
					StringEntity params =new StringEntity(json.toJSONString());
					postRequest.setEntity(params);
					AdUtils.log("POST: " + json.toJSONString());
				    HttpResponse response =  httpClient.execute(postRequest);
				    
				    StatusLine status = response.getStatusLine();
				    if (status != null) {
				    	status.getStatusCode();
				    }
				} catch (Exception e) {
					e.printStackTrace();
				}
		    } 
		}.start();
	}

	/**
	 * Does nothing when the provider is not in the list.
	 */
	public AdManager removeAdProvider(AdProvider provider) {
		if (mAdProviders.contains(provider))
			mAdProviders.remove(provider);
		
		return this;
		
	}





	public AdManager reorderInterstitials(boolean doServerReorder) {
		mReorderByServer = doServerReorder;
		return this;
		
	}

	/**
	 * Only when online; on the UI thread it first records pending install rewards and then loads
	 * the cross-promotion with the host's link listener. Called from the background priority fetch
	 * and from onResume.
	 */
	protected void runCrossPromotion() {
		if (checkNetworkConnection()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 updatePendingRewards();
					mCrossPromotionManager.loadCrossPromotion(mLinkListener);
				}
			});
			
		}
	}

	public void setAnalyticsCategoryId(String categoryId) {
		if (mTracker != null) mTracker.setMainEventId(categoryId);
	}
	
	/**
	 * Show on screen ads
	 */
	public void showAds() {
		AdUtils.log("AdManager: showAds");
		if (adProviderThread != null)
			adProviderThread.showAdsInThread();
		else
			AdUtils.log("Adproviderthread is null, can't showAds()");
	}

	/**
	 * The window is built on the UI thread with the handler, so its controls can post into the
	 * state machine.
	 */
	public void showDebugWindow(final View anchorView) {
		Log.e("","creating debug window");	
		AdUtils.log("checking debug window " + mDebugWindow);
		if (mDebugWindow == null) {
			AdUtils.log("creating debug window");
			final AdManager adManager = this;
			
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mDebugWindow = new DebugWindow(anchorView, adManager, mHandler);
						
					
				}
			});
		}
		
	}

	/**
	 * An already accepted EULA calls the listener at once on the caller's thread. Otherwise the
	 * request is posted, and only SHOW_ADS, NETWORK_OFF_WITH_ADS and AD_FREE_CAN_SHOW_PROMOTION
	 * act on it.
	 */
	public void showEulaWindow(final EULAListener listener) {
		AdUtils.log("show eula window called");
		if (EulaWindow.isEulaAcceptedAlready(mActivity)) {
			AdUtils.log("eula already accepted");
			listener.onEULAAccepted();
		}
		else {
			AdUtils.log("sending msg show eula");
			Message msg = new Message();
			msg.what = MSG_TYPE_SHOW_EULA_WINDOW;
			msg.obj = listener;
			mHandler.sendMessage(msg);
		}

	}

	/** Request to show interstitial ad if one has been loaded
	 * 
	 */
	public void showInterstitial() {
		mHandler.sendEmptyMessage(MSG_TYPE_SHOW_INTERSTITIAL_AD);
	}
	
	public void showInterstitialEvenIfAdfree() {
		mHandler.sendEmptyMessage(MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE);
	}

	/**
	 * The id is boxed into msg.obj, which the handler unboxes.
	 */
	public void showVideoAd(int id) {
		if (mVideoAdManager == null) {
			AdUtils.log("Video ads not enabled, call enableVideoAds() first!");
		} else {

			Message msg = new Message();
			msg.what = MSG_TYPE_SHOW_VIDEO_AD;
			msg.obj = new Integer(id);
			mHandler.sendMessage(msg);
		}
	}

	

	public void showVideoAdEvenIfAdFree(int id) {
		if (mVideoAdManager == null) {
			AdUtils.log("Video ads not enabled, call enableVideoAds() first!");
		} else {

			Message msg = new Message();
			msg.what = MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE;
			msg.obj = new Integer(id);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Starts FSAdManager
	 */
	public void start() {

		// Only sets the flag; onPause, stop and onResume depend on it, while ad display itself is
		// driven by manage() and showAds.
		if (!mIsStarted) {
			mIsStarted = true;
		}
	}

	
	/**
	 * Stops FSAdManager
	 */
	public void stop() {

		// Pauses only when started and at least one banner provider exists.
		AdUtils.log("AdManager: stopAdView");
		if (!this.mIsStarted){
			AdUtils.log("AdManager not started so can't stop");
			return;

		}
		if (hasAdProviders())
		{
			onPause();
		}
	}
	/** Tracks a page view with the analytics provider
	 * 
	 * @param page - page string
	 */
	public void trackPageView(String page) {
		// Does nothing until a tracker exists; tracker errors are swallowed.
		try {			
			if (mTracker != null) {
				mTracker.trackPageView(page);
			}
		} catch (Exception e) {}		
	}

	/**
	 * Only the request before the first successful banner counts; once a banner has succeeded,
	 * later SHOWADS calls leave the timestamp alone.
	 */
	public void updateFirstBannerShownTimeStamp() {
		if (!mFirstBannerShown)
			mFirstBannerRequestTimestamp = System.currentTimeMillis(); 
		
	}
	
	public void updateRewardsStatus(List<Reward> rewardsToProcess) {
		Reward.updateRewardsStatus(rewardsToProcess, mActivity);
		
	}

	

	/** Enable Advertising Id to narrow targeting
	 * 
	 * @return
	 */
	public AdManager withAdvertisingId()
	{
		// Starts an AdvertisingIdTask with this manager; errors while starting it are logged and
		// the chain continues.
		try {
			new AdvertisingIdTask(this).execute();
			
		} catch (Exception e) {
			AdUtils.log("Could not get the advertising ID: " + e.getMessage());
		}	    
	    	return this;
	    }
	
	/** Enables analytics tracking with the given provider and id
	 * 
	 * @param providerId - analytics provider
	 * @param analyticsId - analytics ID
	 * @return
	 */
	public AdManager withAnalyticsProvider(int providerId, String analyticsId) {

		AdUtils.log("withAnalyticsProvider");
		return withAnalyticsProvider(providerId, analyticsId, null);
	}
	
	/** Enables analytics tracking with the given provider, id and tracking strategy
	 * 
	 * @param providerId - analytics provider
	 * @param analyticsId - analytics ID
	 * @param strategy - tracking strategy, native tracking if null
	 * @return
	 */
	public AdManager withAnalyticsProvider(int providerId, String analyticsId, ITrackingStrategy strategy) {

		// Takes effect at the next startAnalyticsSession; a null strategy means
		// NativeTrackingStrategy.
		AdUtils.log("withAnalyticsProvider 2");
		mAnalyticsProvider = providerId;
	    mAnalyticsId = analyticsId;
		if (strategy == null)
			mTrackingStrategy = new NativeTrackingStrategy();
		else
			mTrackingStrategy= strategy;


	    return this;
	}
	
	/** Set base address for queries to the server
	 *   
	 * @param baseServerAddress
	 * @return
	 */
	public AdManager withBaseServerAddress(String baseServerAddress) { 
		// A trailing slash is added when absent, e.g. "host:3000" becomes "host:3000/", so
		// "api/..." paths append correctly.
		mBaseAddress = baseServerAddress;
		if (!mBaseAddress.endsWith("/"))
			mBaseAddress = mBaseAddress + "/";
		AdUtils.log("Setting base server address to: " + mBaseAddress);
		return this;
	}
	
	/** Use a GET request for the startup request
	 * 
	 * @return
	 */
	public AdManager withGetRequest() {
		mGetRequest = true;
		return this;
		
	}
	
	/** Adds an interstitial provider
	 * 
	 * @param interstitial InterstitialProvider
	 * @return AdManager
	 */
	public AdManager withInterstitialProvider(InterstitialProvider interstitial) {
		AdUtils.log("Adding interstitial support for the " + interstitial.getName() +" network");
		mInterstitialManager.addInterstitialProvider(interstitial);
		return this;
	}
	
	public AdManager withLayout(RelativeLayout layout) {
		mAdTargetLayout = layout;
		return this;
		
	}
	
	/** Enables debug log output
	 * 
	 * @return
	 */
	public AdManager withLogging() {
		AdUtils.logEnabled = true;
		return this;
	}
	
	public AdManager withMarketVariation(int marketId) {
		
		mMarketVariation = marketId;
		return this;
		
	}
	
	public AdManager withNetworkListener(NetworkListener listener) {
		mNetworkListener = listener;
		return this;	
	}
	
	public AdManager withOverridingProviderString(String providers) {
		mTestAdProviderList = providers;
		return this;
		
	}
	
	public AdManager withProviderLimit(int numberOfTimesBeforeChange) {
		// Stored for getProviderShowLimit.
		mProviderShowLimit = numberOfTimesBeforeChange;
		return this;
		
	}
	
	
	public AdManager withRequestParameters(HashMap<String, String> params) {
		// These pairs go only into the POST body.
		mAdditionalReqParams = params;
		return this;		
	}
	
	public AdManager withRequestParameters(String params) {
		// Replaces the GET query fragment; initialise later appends operator codes to it, so
		// setting it after manage() drops those codes.
		mAdditionalRequestParams = params;
		return this;		
	}
	
	public AdManager withTestPackageName(String packageName) {
		mTestPackageName = packageName;
		return this;
		
	}
	
	private TuneMobileAppTracker mTuneMobileAppTracker = null;
	public AdManager withTuneTracking(String conversionId, String conversionKey) {
		// Creates the tracker once, with the startup count known at call time; onResume forwards
		// to it.
		if (mTuneMobileAppTracker == null) {
			AdUtils.log("tune enabled");
			mTuneMobileAppTracker = new TuneMobileAppTracker(getActivity(), conversionId, conversionKey, getStartUpCount());			
		}
		return this;
	}
	
	
	public AdManager withVersionListener(VersionListener versionListener) {
		mVersionListener = versionListener;
		return this;
		
	}
	


	public AdManager withXAlignment(int xalignment) {
		mXAlignment = xalignment;
		return this;
	}


	public AdManager withYAlignment(int yalignment) {
		mYAlignment = yalignment;
		return this;
	}
	
	// Don't show banner ads
	public AdManager withoutAds() {
		// Banner sorting and the server priority fetch are skipped.
		mWithoutAds = true;
		return this;
	}
	
	/**
	 * Besides NOT_INITIALIZED, NO_ADS and SHOW_ADS, the states come in pairs that record whether
	 * the host wants banners: network-off, special ad and paused each have a NO_ADS and a WITH_ADS
	 * variant, and ad-free has NO_ADS and CAN_SHOW_PROMOTION.
	 */
	static public enum AdManagerState {
		NOT_INITIALIZED, SHOW_ADS, NO_ADS, NETWORK_OFF_NO_ADS, NETWORK_OFF_WITH_ADS,  
			SPECIAL_AD_RUNNING_NO_ADS,  SPECIAL_AD_RUNNING_WITH_ADS, AD_FREE_NO_ADS, 
			AD_FREE_CAN_SHOW_PROMOTION, PAUSED_NO_ADS,PAUSED_WITH_ADS
	}
}
