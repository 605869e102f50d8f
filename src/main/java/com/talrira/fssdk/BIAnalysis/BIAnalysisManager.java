/*
 * Forwards game analytics events to the Facebook app events logger and to an Appsflyer wrapper,
 * doing the sending on a dedicated background thread. Each public send method packs its arguments
 * into an Android Message and posts it to an EventHandler bound to that thread's Looper.
 * handleMessage then turns the message code and payload into calls on whichever of the two loggers
 * is set. The constructor starts the thread and blocks on a semaphore until the handler exists.
 * The thread queues an initialize message first, which moves the state from NOT_INITIALIZED to
 * INITIALIZED before any event is processed. The loggers are attached afterwards with the
 * chainable withAppsflyer and withFacebook, and a logger that is still null when a message is
 * handled is skipped for that message.
 */
package com.talrira.fssdk.BIAnalysis;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.appsflyer.AppsFlyerConversionListener;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.talrira.fsadsdk.statistics.Appsflyer;
import com.talrira.fssdk.account.IAPValidationListener;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class BIAnalysisManager {

    //~~ Enums ------------------------------------------------------------------------------------
    public enum BIAnalysisManagerState {
        /**
         * Starting state; while in it, handleMessage discards every message except the initialize
         * one.
         */
        NOT_INITIALIZED,
        /**
         * Reached once the initialize message is handled and never left; event codes are
         * dispatched only in this state.
         */
        INITIALIZED
    }

    //~~ Private constants ------------------------------------------------------------------------
    private static final String     CUSTOM_EVENT_STRING_BANNER_SHOWN                                = "EVENT_NAME_BANNER_SHOWN";
    /**
     * Each name in this block is passed unchanged as the event name to the Facebook logger, and
     * all but the social share one are also the Appsflyer event name, so renaming one changes what
     * both back ends receive.
     */
    private static final String     CUSTOM_EVENT_STRING_COINS_USED                                  = "EVENT_NAME_COINS_USED";
    private static final String     CUSTOM_EVENT_STRING_GEMS_TO_COINS                               = "EVENT_NAME_GEMS_TO_COINS";
    private static final String     CUSTOM_EVENT_STRING_GEMS_USED                                   = "EVENT_NAME_GEMS_USED";
    private static final String     CUSTOM_EVENT_STRING_INTERSTITIAL_SHOWN                          = "EVENT_NAME_INTERSTITIAL_SHOWN";
    private static final String     CUSTOM_EVENT_STRING_PROGRESS_CHANGED                            = "EVENT_NAME_PROGRESS_CHANGED";
    private static final String     CUSTOM_EVENT_STRING_LEVEL_UNLOCKED                              = "EVENT_NAME_LEVEL_UNLOCKED";
    private static final String     CUSTOM_EVENT_STRING_RANK_CHANGED                                = "EVENT_NAME_RANK_CHANGED";
    private static final String     CUSTOM_EVENT_STRING_SOCIAL_SHARE                                = "EVENT_NAME_SOCIAL_SHARE";
    private static final String     CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED                       = "EVENT_NAME_SOCIAL_SHARE_RECEIVED";
    private static final String     CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED_AT_FIRST_START        = "EVENT_NAME_SOCIAL_SHARE_AT_FIRST_START";
    private static final String     CUSTOM_EVENT_STRING_VIDEO_SHOWN                                 = "EVENT_NAME_VIDEO_SHOWN";
    private static final String     CUSTOM_EVENT_STRING_VEHICLE_UNLOCKED                            = "EVENT_NAME_VEHICLE_UNLOCKED";
    private static final String     CUSTOM_EVENT_STRING_VEHICLE_UPGRADE                             = "EVENT_NAME_VEHICLE_UPGRADE";
    private static final String     CUSTOM_EVENT_STRING_NUMBER_OF_FRIENDS_CHANGED                   = "EVENT_NAME_NUM_OF_FRIENDS_CHANGED";

    /**
     * Message codes carried in Message.what: each send method sets one and handleMessage switches
     * on it, so the values only need to be distinct from each other.
     */
    private static final int        MSG_TYPE_INITIALIZE_SDK                                         = 1;
    private static final int        MSG_TYPE_IAP_EVENT                                              = 2;
    private static final int        MSG_TYPE_TUTORIAL_COMPLETED                                     = 3;
    private static final int        MSG_TYPE_BANNER_SHOWN_EVENT                                     = 4;
    private static final int        MSG_TYPE_INTERSTITIAL_SHOWN_EVENT                               = 5;
    private static final int        MSG_TYPE_VIDEO_SHOWN_EVENT                                      = 6;
    private static final int        MSG_TYPE_GEMS_TO_COINS_EVENT                                    = 7;
    private static final int        MSG_TYPE_GEMS_USED_EVENT                                        = 8;
    private static final int        MSG_TYPE_COINS_USED_EVENT                                       = 9;
    private static final int        MSG_TYPE_PROGRESS_CHANGED_EVENT                                 = 10;
    private static final int        MSG_TYPE_VEHICLE_UNLOCKED_EVENT                                 = 11;
    private static final int        MSG_TYPE_VEHICLE_UPGRADED_EVENT                                 = 12;
    private static final int        MSG_TYPE_LEVEL_UNLOCKED_EVENT                                   = 13;
    private static final int        MSG_TYPE_RANK_CHANGED_EVENT                                     = 14;
    private static final int        MSG_TYPE_SOCIAL_SHARE_EVENT                                     = 15;
    private static final int        MSG_TYPE_SOCIAL_SHARE_RECEIVED_EVENT                            = 16;
    private static final int        MSG_TYPE_SOCIAL_SHARE_RECEIVED_AT_FIRST_START_EVENT             = 17;
    private static final int        MSG_TYPE_NUMBER_OF_FRIENDS_CHANGED_EVENT                        = 18;
    private static final int        MSG_TYPE_TRACK_AND_VALIDATE_IAP_PURCHASE                        = 19;
    private static final int        MSG_TYPE_SET_PLAYER_ID                                          = 20;

    //~~ Private data (members) -------------------------------------------------------------------
    private BIAnalysisManagerState  mBiAnalysisManagerState                                         = BIAnalysisManagerState.NOT_INITIALIZED;
    /**
     * Kept for the later withAppsflyer and withFacebook calls, which build their loggers from it.
     */
    private Activity                mActivity;
    /**
     * Null until withAppsflyer runs; every handler case checks it before calling.
     */
    private Appsflyer               mAppsFlyer;
    /**
     * Null until withFacebook runs; handler cases skip Facebook while it is null.
     */
    private AppEventsLogger         mFacebookLogger;
    /**
     * Set on the handler thread. The constructor waits for it, so every public send method finds
     * it set.
     */
    private EventHandler            mHandler;

    /**
     * Starts with zero permits, so the constructor's acquire blocks until the event thread
     * releases one right after creating mHandler.
     */
    private final Semaphore         mHandlerReady                                                   = new Semaphore(0);

    /**
     * Runs the Looper that all events are processed on; started once in the constructor.
     */
    private EventHandlerThread      mEventHandlerThread;


    /**
     * Purchase amount and currency with fallbacks, so the event thread always receives a non-null
     * amount and currency. For example, IAPEvent(4.99f, "USD") keeps 4.99 and USD, while
     * IAPEvent(4.99f, null) keeps 4.99 but falls back to EUR because Currency.getInstance throws
     * on a null code.
     */
    class IAPEvent {
        private BigDecimal mAmount;
        private Currency   mCurrency;

        public IAPEvent(float amount, String currencyCode) {
            // An exception from either line is swallowed here and repaired in the finally block
            // below.
            try {
                // The float's shortest decimal form is used, so 0.99f becomes 0.99. NaN or
                // infinity makes the constructor throw. The currency line is then skipped too, so
                // both fallbacks below apply.
                mAmount = new BigDecimal(Float.toString(amount));
                // If this throws for a null or unrecognised code, the amount already parsed above
                // is kept and only the currency falls back.
                mCurrency = Currency.getInstance(currencyCode);
            } catch (Exception e) {

            }
            finally {
                // Runs whether or not the try succeeded, so after construction neither field is
                // ever null.
                if (mCurrency == null) {
                    mCurrency = Currency.getInstance("EUR");
                }
                if (mAmount == null) {
                    // BigDecimal.valueOf(0.0) yields 0.0 with scale one, which is what Facebook
                    // then receives as the purchase amount.
                    mAmount = BigDecimal.valueOf(0.0);
                }
            }
        }

        public BigDecimal getAmount() {
            return mAmount;
        }

        public Currency getCurrency() {
            return mCurrency;
        }

        /**
         * Never null, since the constructor falls back to EUR.
         */
        public String getCurrencyCode(){
            return mCurrency.getCurrencyCode();
        }

        /**
         * Converts back to float for the Appsflyer revenue call; for example, 0.99 gives 0.99f
         * again.
         */
        public float getFloatAmount(){
            return mAmount.floatValue();
        }
    }

    /**
     * Bundles the vehicle name and upgrade level so both travel in the single msg.obj of one
     * message.
     */
    class VehicleUpgrade {
        public String mVehicle;
        public int mUpgrade;
    }

    /**
     * Holds the purchase validation arguments unchanged for the event thread. The price stays a
     * string here and is parsed only for the Facebook purchase log.
     */
    class ValidateIapPurchase {
        String mPublicKey;
        String mSignature;
        String mPurchaseData;
        String mPrice;
        String mCurrency;
        HashMap<String, String> mAdditionalParameters;
        IAPValidationListener mListener;
    }

    /**
     * Creates its Looper and mHandler on itself, so all Handler callbacks run on this thread
     * rather than on the caller's.
     */
    public class EventHandlerThread extends Thread {
        @Override
        public void run() {
            // Must precede creating the Handler: the no-argument Handler constructor binds to the
            // current thread's Looper and throws if there is none.
            Looper.prepare();
            mHandler = new EventHandler();
            // This is queued as the very first message. The constructor returns only after the
            // release below, so no event can get ahead of it.
            mHandler.sendEmptyMessage(MSG_TYPE_INITIALIZE_SDK);
            // Wakes the constructor waiting on mHandlerReady; from here the constructor can return
            // with mHandler set.
            mHandlerReady.release();
            // Blocks this thread and handles queued messages one at a time, in the order they were
            // sent.
            Looper.loop();
        }
    }

    /**
     * Runs on the event thread one message at a time, so the loggers are only called from this
     * thread and events reach them in send order. Each event case checks a logger for null and
     * then builds that logger's payload. Facebook gets a Bundle with a named key, and Appsflyer
     * gets a map keyed af_param_1 (and af_param_2).
     */
    public class EventHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // Outer switch on state; the initialize message is queued first, so every later event
            // finds INITIALIZED.
            switch (mBiAnalysisManagerState){
                case NOT_INITIALIZED:
                    switch (msg.what) {
                        case MSG_TYPE_INITIALIZE_SDK:
                            // The only transition; a second initialize message would be ignored
                            // because the INITIALIZED switch has no case for it.
                            mBiAnalysisManagerState = BIAnalysisManagerState.INITIALIZED;
                            break;
                    }
                    break;
                case INITIALIZED:

                    switch (msg.what) {
                        case MSG_TYPE_BANNER_SHOWN_EVENT:
                            // msg.obj is the String set by sendBannerShownEvent; it goes under the
                            // provider key to Facebook and as af_param_1 to Appsflyer.
                            String providerBanner = (String) msg.obj;
                            if(mFacebookLogger != null){
                                Bundle params = new Bundle();
                                params.putString("provider", providerBanner);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_BANNER_SHOWN, params);
                            }

                            if(mAppsFlyer != null){
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("af_param_1", providerBanner);
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_BANNER_SHOWN, eventValue);
                            }

                            break;
                        case MSG_TYPE_COINS_USED_EVENT:
                            // Widened to double for the Facebook valueToSum overload, then cast
                            // back to int for Appsflyer; for example, 250 is logged as 250.0 and
                            // as 250. The int-to-double round trip is exact for every int value.
                            double coinsUsed = ((Integer) msg.obj).doubleValue();
                            if(mFacebookLogger != null){
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_COINS_USED, coinsUsed);
                            }

                            if(mAppsFlyer != null){
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("af_param_1", (int) coinsUsed);
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_COINS_USED, eventValue);
                            }
                            break;
                        case MSG_TYPE_GEMS_TO_COINS_EVENT:
                            // Same widening as the coins case: the amount becomes Facebook's
                            // valueToSum and Appsflyer's af_param_1.
                            double amountValue = ((Integer) msg.obj).doubleValue();
                            if(mFacebookLogger != null){
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_GEMS_TO_COINS, amountValue);
                            }
                            if(mAppsFlyer != null){
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("af_param_1", (int) amountValue);
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_GEMS_TO_COINS, eventValue);
                            }
                            break;
                        case MSG_TYPE_GEMS_USED_EVENT:
                            // Integer payload from sendGemsUsedEvent, logged as a sum to Facebook
                            // and as an int parameter to Appsflyer.
                            double gemsUsed = ((Integer) msg.obj).doubleValue();
                            if(mFacebookLogger != null){
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_GEMS_USED, gemsUsed);
                            }
                            if(mAppsFlyer != null){
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("af_param_1", (int) gemsUsed);
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_GEMS_USED, eventValue);
                            }
                            break;
                        case MSG_TYPE_IAP_EVENT:
                            // Built by sendIAPEvent on the sender's thread, so amount and currency
                            // are already non-null here.
                            IAPEvent iapEvent = (IAPEvent) msg.obj;

                            if(mFacebookLogger != null){
                                // A failure inside the Facebook call is caught so that the
                                // Appsflyer revenue call below still runs.
                                try {
                                    mFacebookLogger.logPurchase(iapEvent.getAmount(), iapEvent.getCurrency());
                                }
                                catch (Exception e){
                                    //Consider this exception as non-critical
                                }
                            }

                            if(mAppsFlyer != null){
                                // Appsflyer gets the ISO code string and a float amount with a
                                // fixed third argument, while Facebook got BigDecimal and Currency
                                // objects.
                                mAppsFlyer.trackRevenue(iapEvent.getCurrencyCode(), iapEvent.getFloatAmount(), "IAP_ID1");
                            }

                            break;
                        case MSG_TYPE_INTERSTITIAL_SHOWN_EVENT:
                            // String payload from sendInterstitialShownEvent, sent under the
                            // provider key to Facebook and as af_param_1 to Appsflyer.
                            String providerInterstitial = (String) msg.obj;
                            if(mFacebookLogger != null){
                                Bundle params = new Bundle();
                                params.putString("provider", providerInterstitial);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_INTERSTITIAL_SHOWN, params);
                            }
                            if(mAppsFlyer != null){
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("af_param_1", providerInterstitial);
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_INTERSTITIAL_SHOWN, eventValue);
                            }
                            break;
                        case MSG_TYPE_VIDEO_SHOWN_EVENT:
                            String providerVideo = (String) msg.obj;
                            if(mFacebookLogger != null){
                                Bundle params = new Bundle();
                                params.putString("provider", providerVideo);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_VIDEO_SHOWN, params);
                            }
                            if(mAppsFlyer != null){
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("af_param_1", providerVideo);
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_VIDEO_SHOWN, eventValue);
                            }
                            break;
                        case MSG_TYPE_LEVEL_UNLOCKED_EVENT:
                            // Unboxed from the Integer set by sendLevelUnlockedEvent; the value
                            // becomes the level key for Facebook and af_param_1 for Appsflyer.
                            int level = (Integer) msg.obj;
                            if(mFacebookLogger != null){
                                Bundle params = new Bundle();
                                params.putInt("level", level);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_LEVEL_UNLOCKED, params);
                            }

                            if(mAppsFlyer != null){
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("af_param_1", level);
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_LEVEL_UNLOCKED, eventValue);
                            }
                            break;
                        case MSG_TYPE_NUMBER_OF_FRIENDS_CHANGED_EVENT:
                            int numberOfFriends = (Integer) msg.obj;
                            if(mFacebookLogger != null){
                                Bundle params = new Bundle();
                                params.putInt("numberOfFriends", numberOfFriends);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_NUMBER_OF_FRIENDS_CHANGED, params);
                            }

                            if(mAppsFlyer != null){
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("af_param_1", numberOfFriends);
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_NUMBER_OF_FRIENDS_CHANGED, eventValue);
                            }
                            break;
                        case MSG_TYPE_PROGRESS_CHANGED_EVENT:
                            int progress = (Integer) msg.obj;
                            if(mFacebookLogger != null){
                                Bundle params = new Bundle();
                                params.putInt("progress", progress);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_PROGRESS_CHANGED, params);
                            }
                            if(mAppsFlyer != null){
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("af_param_1", progress);
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_PROGRESS_CHANGED, eventValue);
                            }
                            break;
                        case MSG_TYPE_VEHICLE_UNLOCKED_EVENT:
                            String vehicle = (String) msg.obj;
                            if(mFacebookLogger != null){
                                Bundle params = new Bundle();
                                params.putString("vehicle", vehicle);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_VEHICLE_UNLOCKED, params);
                            }
                            if(mAppsFlyer != null){
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("af_param_1", vehicle);
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_VEHICLE_UNLOCKED, eventValue);
                            }
                            break;
                        case MSG_TYPE_VEHICLE_UPGRADED_EVENT:
                            // Both fields come from the one VehicleUpgrade object; Appsflyer gets
                            // them as af_param_1 and af_param_2, in that order.
                            VehicleUpgrade vU = (VehicleUpgrade) msg.obj;
                            String vehicleUpgrade = vU.mVehicle;
                            int upgrade = vU.mUpgrade;
                            if(mFacebookLogger != null){
                                Bundle params = new Bundle();
                                params.putString("vehicle", vehicleUpgrade);
                                params.putInt("upgrade", upgrade);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_VEHICLE_UPGRADE, params);
                            }
                            if(mAppsFlyer != null){
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("af_param_1", vehicleUpgrade);
                                eventValue.put("af_param_2", upgrade);
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_VEHICLE_UPGRADE, eventValue);
                            }
                            break;
                        case MSG_TYPE_SOCIAL_SHARE_EVENT:
                            // No payload: Facebook gets the custom share name, while Appsflyer
                            // gets af_share instead of that name.
                            if(mFacebookLogger != null){
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_SOCIAL_SHARE);
                            }

                            if(mAppsFlyer != null){
                                // No value map is built for these payload-free events; null is
                                // passed in its place.
                                mAppsFlyer.trackEvent("af_share", null);
                            }
                            break;
                        case MSG_TYPE_SOCIAL_SHARE_RECEIVED_EVENT:
                            if(mFacebookLogger != null){
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED);
                            }
                            if(mAppsFlyer != null){
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED, null);
                            }
                            break;
                        case MSG_TYPE_SOCIAL_SHARE_RECEIVED_AT_FIRST_START_EVENT:
                            if(mFacebookLogger != null){
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED_AT_FIRST_START);
                            }
                            if(mAppsFlyer != null){
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED_AT_FIRST_START, null);
                            }
                            break;
                        case MSG_TYPE_RANK_CHANGED_EVENT:
                            int rank = (Integer) msg.obj;
                            if(mFacebookLogger != null){
                                Bundle params = new Bundle();
                                params.putInt("rank", rank);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_RANK_CHANGED, params);
                            }
                            if(mAppsFlyer != null){
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("af_param_1", rank);
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_RANK_CHANGED, eventValue);
                            }
                            break;
                        case MSG_TYPE_TUTORIAL_COMPLETED:
                            if(mFacebookLogger != null){
                                // Uses each library's standard tutorial completion name rather
                                // than one of the custom names above.
                                mFacebookLogger.logEvent("fb_mobile_tutorial_completion");
                            }
                            if(mAppsFlyer != null){
                                mAppsFlyer.trackEvent("af_tutorial_completion", null);
                            }
                            break;
                        case MSG_TYPE_TRACK_AND_VALIDATE_IAP_PURCHASE:
                            // Built by sendTrackAndValidateIapPurchase with the caller's strings
                            // stored as given.
                            ValidateIapPurchase vIap = (ValidateIapPurchase) msg.obj;

                            if(mFacebookLogger != null) {
                                try {
                                    // The price string is parsed here; for example, "1.99" becomes
                                    // 1.99f and then BigDecimal 1.99. A null or non-numeric price
                                    // throws and is caught below, and only the Facebook log is
                                    // skipped.
                                    IAPEvent validateIapEvent = new IAPEvent(Float.parseFloat(vIap.mPrice), vIap.mCurrency);
                                    mFacebookLogger.logPurchase(validateIapEvent.getAmount(),validateIapEvent.getCurrency());
                                }
                                catch (Exception e){
                                    //Consider this exception as non-critical
                                }
                            }

                            if(mAppsFlyer != null){
                                // All seven values go to Appsflyer unchanged, including the raw
                                // price string and the listener, whether or not the Facebook parse
                                // succeeded.
                                mAppsFlyer.validateAndTrackIapPurchase(vIap.mPublicKey, vIap.mSignature, vIap.mPurchaseData, vIap.mPrice, vIap.mCurrency, vIap.mAdditionalParameters, vIap.mListener);
                            }
                            break;
                        case MSG_TYPE_SET_PLAYER_ID:
                            // The player id goes to Appsflyer only; no Facebook call is made for
                            // it.
                            String  playerId =  (String) msg.obj;
                            if (mAppsFlyer != null){
                                    mAppsFlyer.setPlayerID(playerId);
                            }
                            break;
                    }
                    break;
            }
        }
    }


    //~~ Class constructor -------------------------------------------------------------------------
    /**
     * Constructor
     */
    public BIAnalysisManager(Activity activity) {
        // Kept for withAppsflyer and withFacebook, which may be called after the constructor
        // returns.
        this.mActivity = activity;

        mEventHandlerThread = new EventHandlerThread();
        // Set before start so it applies for the whole of run; any throwable reaching it is
        // dropped without further action.
        mEventHandlerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {

            }
        });
        // mHandler is set on that thread; waiting for it keeps events sent right after
        // construction from being dropped.
        mEventHandlerThread.start();
        // acquireUninterruptibly ignores interrupts, so the constructor cannot return before
        // mHandler exists.
        mHandlerReady.acquireUninterruptibly();
    }

    //~~ Public methods ---------------------------------------------------------------------------
    public void sendBannerShownEvent(String provider){
        // Message and payload are built on the caller's thread, but the logging happens later on
        // the event thread, so this returns without waiting for it.
        if(mHandler != null){
            Message msg = new Message();
            msg.what = MSG_TYPE_BANNER_SHOWN_EVENT;
            msg.obj = provider;
            mHandler.sendMessage(msg);
        }
    }

    public void sendCoinsUsedEvent(int coinsUsed){
        if(mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_COINS_USED_EVENT;
            // Boxed so that the handler can recover it with an Integer cast.
            msg.obj = new Integer(coinsUsed);
            mHandler.sendMessage(msg);
        }
    }

    public void sendGemsToCoinsEvent(int amount){
        if(mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_GEMS_TO_COINS_EVENT;
            msg.obj = new Integer(amount);
            mHandler.sendMessage(msg);
        }
    }

    public void sendGemsUsedEvent(int gemsUsed){
        if(mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_GEMS_USED_EVENT;
            msg.obj = new Integer(gemsUsed);
            mHandler.sendMessage(msg);
        }
    }

    public void sendIAPEvent(float amount, String currency){
        if(mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_IAP_EVENT;
            // The IAPEvent is built here on the caller's thread, so an unusable amount or currency
            // is already replaced by its fallback before queuing.
            msg.obj = new IAPEvent(amount, currency);
            mHandler.sendMessage(msg);
        }
    }

    public void sendInterstitialShownEvent(String provider){
        if(mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_INTERSTITIAL_SHOWN_EVENT;
            msg.obj = provider;
            mHandler.sendMessage(msg);
        }
    }

    public void sendLevelUnlockedEvent(int level){
        if(mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_LEVEL_UNLOCKED_EVENT;
            msg.obj = new Integer(level);
            mHandler.sendMessage(msg);
        }
    }

    public void sendNumberOfFriendsChangedEvent(int numberOfFriends) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_NUMBER_OF_FRIENDS_CHANGED_EVENT;
            msg.obj = new Integer(numberOfFriends);
            mHandler.sendMessage(msg);
        }
    }

    public void sendProgressChangedEvent(int progress){
        if(mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_PROGRESS_CHANGED_EVENT;
            msg.obj = new Integer(progress);
            mHandler.sendMessage(msg);
        }
    }

    public void sendRankChangedEvent(int rank) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_RANK_CHANGED_EVENT;
            msg.obj = new Integer(rank);
            mHandler.sendMessage(msg);
        }
    }

    public void sendSocialShareEvent(){
        if(mHandler != null) {
            // sendEmptyMessage is enough because these events carry no payload.
            mHandler.sendEmptyMessage(MSG_TYPE_SOCIAL_SHARE_EVENT);
        }
    }

    public void sendSocialShareReceivedAtFirstStartEvent(){
        if(mHandler != null) {
            mHandler.sendEmptyMessage(MSG_TYPE_SOCIAL_SHARE_RECEIVED_AT_FIRST_START_EVENT);
        }
    }

    public void sendSocialShareReceivedEvent(){
        if(mHandler != null) {
            mHandler.sendEmptyMessage(MSG_TYPE_SOCIAL_SHARE_RECEIVED_EVENT);
        }
    }

    public void sendTrackAndValidateIapPurchase(String publicKey, String signature, String purchaseData,
                                                String price, String currency, HashMap<String, String> additionalParameters,
                                                IAPValidationListener listener){
        if(mHandler != null) {

            // Fields are stored as given; the event thread reads them only when the message is
            // handled.
            ValidateIapPurchase vIapPurchase = new ValidateIapPurchase();
            vIapPurchase.mPublicKey = publicKey;
            vIapPurchase.mSignature = signature;
            vIapPurchase.mPurchaseData = purchaseData;
            vIapPurchase.mPrice = price;
            vIapPurchase.mCurrency = currency;
            vIapPurchase.mAdditionalParameters = additionalParameters;
            vIapPurchase.mListener = listener;

            Message msg = new Message();
            msg.what = MSG_TYPE_TRACK_AND_VALIDATE_IAP_PURCHASE;
            msg.obj = vIapPurchase;
            mHandler.sendMessage(msg);
        }
    }

    public void sendTutorialCompletedEvent(){
        if(mHandler != null) {
            mHandler.sendEmptyMessage(MSG_TYPE_TUTORIAL_COMPLETED);
        }
    }

    public void sendVehicleUnlockedEvent(String vehicle){
        if(mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_VEHICLE_UNLOCKED_EVENT;
            msg.obj = vehicle;
            mHandler.sendMessage(msg);
        }
    }

    public void sendVehicleUpgradedEvent(String vehicle, int upgrade){
        if(mHandler != null) {
            Message msg = new Message();

            // The two arguments share one VehicleUpgrade because a Message has a single obj slot.
            VehicleUpgrade obj = new VehicleUpgrade();
            obj.mVehicle = vehicle;
            obj.mUpgrade = upgrade;

            msg.what = MSG_TYPE_VEHICLE_UPGRADED_EVENT;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }

    public void sendVideoShownEvent(String provider){
        if(mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_VIDEO_SHOWN_EVENT;
            msg.obj = provider;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Queued like the events, so the id reaches Appsflyer in order relative to events sent before
     * and after it.
     */
    public void setPlayerID(String playerId){
        if(mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_SET_PLAYER_ID;
            msg.obj = playerId;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Replaces any earlier Appsflyer wrapper and returns this for chaining, as in new
     * BIAnalysisManager(activity).withAppsflyer(key, listener).withFacebook(). The field is
     * written on the caller's thread and read on the event thread.
     */
    public BIAnalysisManager withAppsflyer(String devKey, AppsFlyerConversionListener listener) {
        mAppsFlyer = new Appsflyer(mActivity, devKey, listener);
        return this;
    }

    /**
     * Initializes the Facebook SDK only if it is not already initialized, then activates app
     * events and creates the logger last, so the SDK is ready before the logger exists. Returns
     * this for chaining.
     */
    public BIAnalysisManager withFacebook() {
        //init
        if(!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
        // Called on every withFacebook call, even when the SDK was already initialized.
        AppEventsLogger.activateApp(mActivity);
        mFacebookLogger = AppEventsLogger.newLogger(mActivity);
        return this;
    }
}
