/*
 * Runs account login, friend requests and data-slot reads and writes on one background thread that
 * has its own Looper. Public methods can be called from any thread: each wraps its request in a
 * Message for mHandler. AccountMessageHandler.handleMessage picks an action from the current
 * mAccountManagerState and then from msg.what. It calls TalriraAccount, FacebookAccount or
 * GoogleAccount, saves results through LoginData, and reports to AccountListener on the worker
 * thread. Data writes are staged in mDataStorage on the caller's side and reach the server only
 * when commitData posts a copy of that array.
 */
package com.talrira.fssdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountManager {

	/**
	 * Passed to AccountListener.onEvent. Each friend, registration and activation request reports
	 * one SUCCESS or FAIL value of its pair.
	 */
	public static enum AccountEvent {
		SEND_FRIEND_REQUEST_SUCCESS,
		SEND_FRIEND_REQUEST_FAIL,
		ACCEPT_FRIEND_REQUEST_SUCCESS,
		ACCEPT_FRIEND_REQUEST_FAIL,
		DECLINE_FRIEND_REQUEST_SUCCESS,
		DECLINE_FRIEND_REQUEST_FAIL,
		REMOVE_TALRIRA_FRIEND_SUCCESS,
		REMOVE_TALRIRA_FRIEND_FAIL,
		ADD_TALRIRA_FRIEND_SUCCESS,
		ADD_TALRIRA_FRIEND_FAIL,
		EMAIL_REGISTER_SUCCESS,
		EMAIL_REGISTER_FAIL,
		DEVICE_ACTIVATION_SUCCESS,
		DEVICE_ACTIVATION_FAIL
	}
	
	/**
	 * Names the account in listener callbacks. In the request helpers it also chooses the token:
	 * TALRIRA sends the server-issued token, and any other value sends the stored Facebook access
	 * token.
	 */
	public static enum AccountID {
		FACEBOOK,
		TALRIRA,
		GOOGLE,
	}
	
	/**
	 * Tells onDataRead whether the returned string came from a public slot (key "data_N") or a
	 * private slot (key "p_data_N").
	 */
	public static enum DataSlotType {
		DATA_SLOT_TYPE_PUBLIC,
		DATA_SLOT_TYPE_PRIVATE,
	}	
	
	/**
	 * Outer switch key of handleMessage. A state with no case there drops every message it
	 * receives, and so does a message with no case under its state.
	 */
	private static enum AccountManagerState{
		NOT_INITIALIZED,
		LOGGED_OFF,
		LOGGING_IN,
		LOGIN_FAILED_FACEBOOK,
		LOGIN_FAILED_TALRIRA,
		LOGIN_FAILED_GOOGLE,
		LOGGED_IN_FACEBOOK,
		LOGGED_IN_TALRIRA,
		LOGGED_IN_GOOGLE,
	}
	
	private static final String TAG = AccountManager.class.getSimpleName();
	
	/**
	 * These codes and the 100-113 group below share the single msg.what space, so a new code must
	 * differ from every value in both groups. mHandler is handed to FacebookAccount and
	 * GoogleAccount, and the public codes are the ones visible outside this class.
	 */
	private static final int MSG_TYPE_INITIALIZE_SDK		= 1;
	private static final int MSG_TYPE_LOGIN_FACEBOOK 		= 2;
	private static final int MSG_TYPE_LOGIN_TALRIRA 		= 3;
	public static final int MSG_TYPE_LOGIN_FACEBOOK_SUCCESS = 4;
	private static final int MSG_TYPE_LOGIN_TALRIRA_SUCCESS = 5;
	public static final int MSG_TYPE_LOGIN_FACEBOOK_FAIL 	= 6;
	private static final int MSG_TYPE_LOGIN_TALRIRA_FAIL = 7;
	private static final int MSG_TYPE_NETWORK_ON 			= 8;
	private static final int MSG_TYPE_NETWORK_OFF 			= 9;
	private static final int MSG_TYPE_LOG_OFF 				= 10;
	public static final int MSG_TYPE_FACEBOOK_ACCESS_TOKEN_CHANGED = 11;
	private static final int MSG_TYPE_LOGIN_GOOGLE 			= 12;
	public static final int MSG_TYPE_LOGIN_GOOGLE_SUCCESS 	= 13;
	public static final int MSG_TYPE_LOGIN_GOOGLE_FAILED 	= 14;
	private static final int MSG_TYPE_LOG_OFF_FACEBOOK 		= 15;
	private static final int MSG_TYPE_LOG_OFF_TALRIRA	= 16;
	private static final int MSG_TYPE_LOG_OFF_GOOGLE 		= 17;
	
	/**
	 * Passed as errorCode to onLoginError. Every Facebook and Google failure reports
	 * ERROR_CODE_UNKNOWN.
	 */
	public static final int ERROR_CODE_EMAIL_REGISTER_FAILED 		= 1;
	public static final int ERROR_CODE_DEVICE_ACTIVATION_FAILED 	= 2;
	public static final int ERROR_CODE_UNKNOWN 						= 3;
	
	/**
	 * Passed as notificationID to onLoginSuccess. They share numbers with some MSG_TYPE codes, but
	 * they are never used as msg.what, so the values do not clash.
	 */
	public static final int NOTIFICATION_EMAIL_REGISTER_SUCCESS 	= 100;	
	public static final int NOTIFICATION_DEVICE_ACTIVATION_SUCCESS 	= 101;
	public static final int NOTIFICATION_LOGGED_IN 					= 103;
	
	private static final int MSG_TYPE_UPDATE_DATA 			= 100;
	private static final int MSG_TYPE_REGISTER_EMAIL 		= 101;
	private static final int MSG_TYPE_VALIDATE_DEVICE 		= 102;
	private static final int MSG_TYPE_GET_PUBLIC_DATA 		= 103;
	private static final int MSG_TYPE_GET_PRIVATE_DATA 		= 104;	
	private static final int MSG_TYPE_ADD_TALRIRA_FRIEND = 105;
	private static final int MSG_TYPE_GET_FRIEND_DATA 		= 106;
	private static final int MSG_TYPE_REMOVE_TALRIRA_FRIEND = 107;

	private static final int MSG_TYPE_CREATE_FACEBOOK_ACCOUNT = 108;
	private static final int MSG_TYPE_REFRESH_FACEBOOK_FRIENDS = 109;


	private static final int MSG_TYPE_ADD_FRIEND_REQUEST 	= 110;
	private static final int MSG_TYPE_ACCEPT_FRIEND_REQUEST 	= 111;
	private static final int MSG_TYPE_DECLINE_FRIEND_REQUEST = 112;
	private static final int MSG_TYPE_GET_FRIEND_REQUESTS 	= 113;

	/**
	 * Offset of the private slots inside mDataStorage. Public slot n sits at index n and private
	 * slot n at n + 4, so private slot 2 is index 6.
	 */
	public static final int DATA_STORAGE_ITEMS 			= 4;
	
	/**
	 * Compared with data.getBytes().length, so the limit counts encoded bytes and not characters.
	 * For example, 40,000 characters that each encode to two bytes give 80,000 and are rejected.
	 */
	private static final int MAXIMUM_DATA_STRING_SIZE 	= 64000;
	
	/**
	 * Bound to the worker thread's Looper. Messages sent here run handleMessage on that thread one
	 * at a time, in the order they were queued.
	 */
	private Handler mHandler;
	
	/**
	 * Released by the worker thread once mHandler is set and the initialize message queued.
	 */
	private final Semaphore mHandlerReady = new Semaphore(0);
	
	private AccountManagerThread mAccountManagerThread;
	
	/**
	 * Written through setAccountManagerState from handleMessage. Each message reads it once when
	 * it starts.
	 */
	private AccountManagerState mAccountManagerState = AccountManagerState.NOT_INITIALIZED;
	
	/**
	 * Used as the Context for LoginData, the account objects and the guid-to-bid values stored
	 * through Utils.
	 */
	private Activity mActivity;
	
	/**
	 * Created while MSG_TYPE_INITIALIZE_SDK is handled, so they stay null until the worker thread
	 * has processed that message.
	 */
	private TalriraAccount mTalriraAccount;
	private FacebookAccount mFacebookAccount;
	private GoogleAccount	mGoogleAccount;
	private LoginData		mLoginData;
	
	/**
	 * May be null, and every call on it is guarded. Its callbacks run on the worker thread, not on
	 * the thread that made the request.
	 */
	private AccountListener mAccountListener;
	
	/**
	 * The config strings given to the TalriraAccount constructor. mAccountID is a String and is
	 * separate from the AccountID enum.
	 */
	private String mApiKey;
	private String mAccountID;
	
	private String mServerAddress;
	
	private String mGoogleClientID;
	
	/**
	 * Staged slot values for commitData. The constructor fills every entry, so the update and
	 * delete methods never meet a null element.
	 */
	private DataStorageItem[] mDataStorage = new DataStorageItem[DATA_STORAGE_ITEMS + 4];
	
	/**
	 * Static, so enableLogging and disableLogging affect every AccountManager instance.
	 */
	private static boolean mLoggingEnabled = true;
	
	/**
	 * Worker thread that owns the Looper on which every request and every login result is handled.
	 */
	public class AccountManagerThread extends Thread {
		
		private AccountManager mAccountManager;
		
		public AccountManagerThread(AccountManager accountManager){
			mAccountManager = accountManager;
			getAccountManagerState();
		}
		
		/**
		 * Logs each transition, which gives a trace of the state machine. It is called only from
		 * handleMessage on this thread.
		 */
		public void setAccountManagerState(AccountManagerState state){
			log("State change: " + mAccountManagerState + " -> " + state);
			mAccountManagerState = state;
		}
		
		public AccountManagerState getAccountManagerState(){
			return mAccountManagerState;
		}
		
		/**
		 * Only starts the Facebook flow. The handler acts on the result when
		 * MSG_TYPE_LOGIN_FACEBOOK_SUCCESS or _FAIL arrives later.
		 */
		public void doFacebookLogin(){
			if (mFacebookAccount != null) {
				mFacebookAccount.logIn();
			}
		}
		
		public void doGoogleLogin(){
			if (mGoogleAccount != null) {
				mGoogleAccount.logIn();
			}
		}
		
		/**
		 * Looper.prepare must run before the Handler is built, because the no-argument Handler
		 * constructor binds to the current thread's Looper and fails when there is none.
		 */
		public void run(){
			Looper.prepare();
			
			// mHandler is assigned only here, after start(). The constructor waits for the release
			// below, so the public request methods find it set and queue after initialization.
			mHandler = new AccountMessageHandler(this);
			
			// Queued before the release so it is first in the queue, ahead of any request a caller
			// sends once the constructor returns.
			mHandler.sendEmptyMessage(MSG_TYPE_INITIALIZE_SDK);
			mHandlerReady.release();
			
			// Blocks here for the life of the thread and dispatches each queued message to
			// handleMessage.
			Looper.loop();
		}
	}
	
	/**
	 * Created inside run, so it is bound to the worker thread's Looper.
	 */
	class AccountMessageHandler extends Handler {
		
		private AccountManagerThread mAccountManagerThread;
		
		public AccountMessageHandler(AccountManagerThread accountManagerThread){
			mAccountManagerThread = accountManagerThread;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Read once for the whole message. A state change made while handling this message
			// takes effect only for the next one.
			AccountManagerState state = mAccountManagerThread.getAccountManagerState();
			
			// Dispatch is by state first and message second. A message with no case under the
			// current state falls to a default and is dropped without any callback. For example,
			// registerEmail and validateDevice act only in LOGGED_OFF, and data or friend requests
			// act only in LOGGED_IN_FACEBOOK or LOGGED_IN_TALRIRA.
			switch (state) {
			case NOT_INITIALIZED:

				switch (msg.what) {
				case MSG_TYPE_INITIALIZE_SDK:					
					
					// Set before the account objects exist. If none of the stored login flags is
					// found below, the state stays LOGGED_OFF.
					mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
					
					// mHandler lets the Facebook and Google accounts post back to this queue.
					// mInternalAccountListener only logs.
					mFacebookAccount = new FacebookAccount(mActivity, mInternalAccountListener, mHandler);
					mTalriraAccount = new TalriraAccount(mActivity, mApiKey, mAccountID, mServerAddress);
					mGoogleAccount = new GoogleAccount(mActivity, mHandler, mGoogleClientID);
					// Loads the stored flags, tokens, email, bid and global guid that the restore
					// logic below and every later request read.
					mLoginData = new LoginData(mActivity);
					
					// A stored login flag restores the session without a server call. With the
					// TALRIRA flag, state goes straight to LOGGED_IN_TALRIRA and any
					// Facebook or Google result is handled under that state. With only the
					// Facebook flag, state becomes LOGGING_IN so that
					// MSG_TYPE_LOGIN_FACEBOOK_SUCCESS is accepted.
					if (mLoginData.getLoggedInTalrira()){
						if (mLoginData.getLoggedInFacebook()) {
							mFacebookAccount.logIn();
						}
						
						if (mLoginData.getLoggedInGoogle()) {
							mGoogleAccount.logIn();
						}
						
						mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN_TALRIRA);
						if (mAccountListener != null) {
							mAccountListener.onLoginSuccess(AccountID.TALRIRA, NOTIFICATION_LOGGED_IN);
						}
					} else {
						// Google login starts here as well. Whichever result arrives first moves
						// the state out of LOGGING_IN. The other result is then handled under the
						// logged-in state it produced, or it is dropped under LOGGED_OFF, which
						// has no case for it.
						if (mLoginData.getLoggedInFacebook()) {
							mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGING_IN);
							mFacebookAccount.logIn();
							
							if (mLoginData.getLoggedInGoogle()) {
								mGoogleAccount.logIn();
							}
						} else {
							mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
							log("stay logged off");
						}
					}
					
					break;
				default:
					break;
				} // msg.what

				break;
			case LOGGED_OFF:

				switch (msg.what) {
				
				// Uses the email saved by a successful MSG_TYPE_REGISTER_EMAIL or by a login. A
				// stored value without "@" ends with only a log line and no listener callback.
				case MSG_TYPE_VALIDATE_DEVICE:
					
					String deviceName = (String) msg.obj;
					String email = mLoginData.getEmail();
					
					if (email.contains("@") == false) {
						log("Invalid email " + email);
						break;
					}
					
					// A null result means activation failed. Otherwise saveLoginData copies the
					// bid, token and global guid from the response.
					JSONObject validateResult = mTalriraAccount.validateDevice(email, deviceName);
					if (validateResult != null) {
						log("received "+ validateResult.toString());
						saveLoginData(validateResult);
						
						// Listener calls run on this thread before the state change below. Any
						// request they send is queued and handled after this case returns, so it
						// already sees LOGGED_IN_TALRIRA.
						if (mAccountListener != null) {
							mAccountListener.onLoginSuccess(AccountID.TALRIRA, NOTIFICATION_DEVICE_ACTIVATION_SUCCESS);
							mAccountListener.onEvent(AccountEvent.DEVICE_ACTIVATION_SUCCESS);
							mAccountListener.onLoginSuccess(AccountID.TALRIRA, NOTIFICATION_LOGGED_IN);

						}
						mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN_TALRIRA);
						mLoginData.setLoggedInTalrira(true);
						
					} else {
						mLoginData.setLoggedInTalrira(false);
						if (mAccountListener != null) {
							mAccountListener.onEvent(AccountEvent.DEVICE_ACTIVATION_FAIL);
							mAccountListener.onLoginError(AccountID.TALRIRA, ERROR_CODE_DEVICE_ACTIVATION_FAILED);
						}
					}
					
					break;
				// State stays LOGGED_OFF either way. The email is stored only on success, so a
				// later VALIDATE_DEVICE uses it. Success reports onEvent before onLoginSuccess,
				// and failure reports onLoginError before onEvent.
				case MSG_TYPE_REGISTER_EMAIL:
				
					String emailToRegister = (String) msg.obj;
					boolean result = mTalriraAccount.registerEmail(emailToRegister);
					if (result) {
						mLoginData.setEmail(emailToRegister);
						if (mAccountListener != null) {
							mAccountListener.onEvent(AccountEvent.EMAIL_REGISTER_SUCCESS);
							mAccountListener.onLoginSuccess(AccountID.TALRIRA, NOTIFICATION_EMAIL_REGISTER_SUCCESS);
						}
					} else {		
						if (mAccountListener != null) {
							mAccountListener.onLoginError(AccountID.TALRIRA, ERROR_CODE_EMAIL_REGISTER_FAILED);
							mAccountListener.onEvent(AccountEvent.EMAIL_REGISTER_FAIL);
							mLoginData.setLoggedInTalrira(false);
						}
					}
					
					log("Email register result: " + result);
					
					break;
				// The state moves to LOGGING_IN before the flow starts, so the handler can accept
				// the success or failure message when it comes back.
				case MSG_TYPE_LOGIN_FACEBOOK:
					mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGING_IN);
					mAccountManagerThread.doFacebookLogin();
					break;	
				case MSG_TYPE_LOGIN_GOOGLE:
					mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGING_IN);
					mAccountManagerThread.doGoogleLogin();
					break;
				default:
					break;
				} // msg.what
				
				break;
			case LOGGING_IN:
				
				switch (msg.what) {
				case MSG_TYPE_LOGIN_FACEBOOK_SUCCESS:

					// msg.obj must be a LoginObject; a payload of another type throws
					// ClassCastException on this thread.
					LoginObject loginObject = (LoginObject) msg.obj;
					
					String emailAddress = loginObject.getEmail();
					// An empty or missing email keeps the one already stored.
					if (emailAddress != null && emailAddress.length() > 0) {
						mLoginData.setEmail(emailAddress);
					}
					
					String fbAccessToken = loginObject.getToken();
					
					if (fbAccessToken == null) {
						mLoginData.setLoggedInFacebook(false);
						mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
						if (mAccountListener != null) {
							mAccountListener.onLoginError(AccountID.FACEBOOK, ERROR_CODE_UNKNOWN);
						}
					} else {
						// Read before the overwrite on the next line. A non-empty earlier token
						// means this device already holds server credentials, so server
						// registration is skipped. For example, a first login with no stored token
						// calls registerFacebook, and a later login with a stored token goes
						// straight to LOGGED_IN_FACEBOOK.
						String oldFacebookToken = mLoginData.getFacebookToken();
						
						mLoginData.setFacebookToken(fbAccessToken);
						
						if (oldFacebookToken != null && oldFacebookToken.length() != 0) {
							mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN_FACEBOOK);
							
							mLoginData.setLoggedInFacebook(true);
							mLoginData.setLoggedInTalrira(true);
							
							if (mAccountListener != null) {
								mAccountListener.onLoginSuccess(AccountID.FACEBOOK, NOTIFICATION_LOGGED_IN);
							}
							
						} else {
							// no stored token yet, register first
							
							JSONObject registerResult = mTalriraAccount.registerFacebook(fbAccessToken);
							
							if (registerResult != null) {
								
								log("Register facebook result " + registerResult.toString());
								
								saveLoginData(registerResult);
								
								mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN_FACEBOOK);
								mLoginData.setLoggedInFacebook(true);
								mLoginData.setLoggedInTalrira(true);
								
								if (oldFacebookToken == null || oldFacebookToken.length() == 0) {
									// Refresh friends
									boolean refreshResult = mTalriraAccount.refreshFacebookFriends(mLoginData.getBid(), null, fbAccessToken, mLoginData.getGlobalGuid());
									log("refresh friends result: " + refreshResult);
									if (mAccountListener != null) {
										mAccountListener.onLoginSuccess(AccountID.FACEBOOK, NOTIFICATION_LOGGED_IN);
									}
								}
							} else {
								
								mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
								mLoginData.setLoggedInFacebook(false);
								if (mAccountListener != null) {
									mAccountListener.onLoginError(AccountID.FACEBOOK, ERROR_CODE_UNKNOWN);
								}
							}
						}
					}
					
					break;
				case MSG_TYPE_LOGIN_GOOGLE_SUCCESS:
					 
					LoginObject googleLoginObject = (LoginObject) msg.obj;
					
					String googleEmailAddress = googleLoginObject.getEmail();
					if (googleEmailAddress != null && googleEmailAddress.length() > 0) {
						mLoginData.setEmail(googleEmailAddress);
					}
					
					String idTokenString = googleLoginObject.getToken();
					
					if (idTokenString == null) {
						mLoginData.setLoggedInGoogle(false);
						mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
						if (mAccountListener != null) {
							mAccountListener.onLoginError(AccountID.GOOGLE, ERROR_CODE_UNKNOWN);
						}
					} else {
						// Same check as the Facebook path: a stored Google ID token skips
						// registerGoogle.
						String oldGoogleIDToken = mLoginData.getGoogleIDToken();
						
						mLoginData.setGoogleIDToken(idTokenString);
						
						if (oldGoogleIDToken != null && oldGoogleIDToken.length() != 0) {
							// Google login ends in LOGGED_IN_TALRIRA, so later requests use
							// AccountID.TALRIRA and the token stored by saveLoginData.
							mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN_TALRIRA);
							
							mLoginData.setLoggedInGoogle(true);
							
							if (mAccountListener != null) {
								mAccountListener.onLoginSuccess(AccountID.GOOGLE, NOTIFICATION_LOGGED_IN);
							}
							
						} else {
							// no stored token yet, register first
							
							JSONObject registerResult = mTalriraAccount.registerGoogle(idTokenString, mGoogleClientID);
							
							if (registerResult != null) {
								
								log("Register Google result " + registerResult.toString());
								
								saveLoginData(registerResult);
								
								mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN_TALRIRA);
								// Unlike the Facebook path, onLoginSuccess runs before the Google
								// and TALRIRA flags are stored. An isGoogleConnected call made
								// inside that callback still returns the earlier value.
								if (mAccountListener != null) {
									mAccountListener.onLoginSuccess(AccountID.GOOGLE, NOTIFICATION_LOGGED_IN);
								}
								mLoginData.setLoggedInGoogle(true);
								mLoginData.setLoggedInTalrira(true);
							} else {
								
								mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
								mLoginData.setLoggedInGoogle(false);
								if (mAccountListener != null) {
									mAccountListener.onLoginError(AccountID.GOOGLE, ERROR_CODE_UNKNOWN);
								}
							}
						}
					}
					
					break;
					
				// Both failure cases return the state to LOGGED_OFF and clear only their own
				// provider's flag.
				case MSG_TYPE_LOGIN_FACEBOOK_FAIL:			
					 mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
					 mLoginData.setLoggedInFacebook(false);
					 if (mAccountListener != null) {
						 mAccountListener.onLoginError(AccountID.FACEBOOK, ERROR_CODE_UNKNOWN);
					 }
					 break;
				case MSG_TYPE_LOGIN_GOOGLE_FAILED:			
					mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
					mLoginData.setLoggedInGoogle(false);
					if (mAccountListener != null) {
						mAccountListener.onLoginError(AccountID.GOOGLE, ERROR_CODE_UNKNOWN);
					}
					break;
				// These two change the state and the TALRIRA flag without any listener callback.
				case MSG_TYPE_LOGIN_TALRIRA_SUCCESS:
					mLoginData.setLoggedInTalrira(true);
					mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN_TALRIRA);
					break;
				case MSG_TYPE_LOGIN_TALRIRA_FAIL:
					mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
					mLoginData.setLoggedInTalrira(false);
					break;
				default:
					break;
				} // msg.what
				
				break;
			case LOGIN_FAILED_FACEBOOK:
				
				switch (msg.what) {
				// Moves back to LOGGING_IN without starting any login, so a success or failure
				// message has to arrive on its own.
				case MSG_TYPE_NETWORK_ON:	
					mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGING_IN);
					break;
				default:
					break;
				} // msg.what
					
				break;
			case LOGIN_FAILED_TALRIRA:
				
				switch (msg.what) {
				case MSG_TYPE_NETWORK_ON:	
					mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGING_IN);
					break;
				default:
					break;
				} // msg.what
					
				break;
			// Requests in this state pass AccountID.FACEBOOK, so the helpers send the stored
			// Facebook token.
			case LOGGED_IN_FACEBOOK:
				switch (msg.what) {
				case MSG_TYPE_FACEBOOK_ACCESS_TOKEN_CHANGED:

					String fbAccessToken = (String) msg.obj;
					if (fbAccessToken != null && fbAccessToken.length() > 0) {

						// we have new access token, update it in login data
						mLoginData.setFacebookToken(fbAccessToken);
					} else {
						mLoginData.setFacebookToken(""); // we have no facebook token, set empty
					}
					
					break;
				// Leaving Facebook from this state drops to LOGGED_OFF, while the same request
				// under LOGGED_IN_TALRIRA keeps the state.
				case MSG_TYPE_LOG_OFF_FACEBOOK:
					mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
					
					mFacebookAccount.logOut();
					mLoginData.setLoggedInFacebook(false);
					
					clearLoginData(AccountID.FACEBOOK);
					
					if (mAccountListener != null) {
						mAccountListener.onLogout(AccountID.FACEBOOK);
					}
					break;
				// The state stays LOGGED_IN_FACEBOOK. Unlike the LOGGED_IN_TALRIRA case, this one
				// does not check the stored Google flag first, so onLogout(GOOGLE) is sent even
				// when Google was not logged in.
				case MSG_TYPE_LOG_OFF_GOOGLE:
					mGoogleAccount.logOut();
					mLoginData.setLoggedInGoogle(false);
					
					clearLoginData(AccountID.GOOGLE);
					
					if (mAccountListener != null) {
						mAccountListener.onLogout(AccountID.GOOGLE);
					}
					break;
				case MSG_TYPE_ADD_TALRIRA_FRIEND:

					String friendGuid = (String) msg.obj;
					
					addTalriraFriend(AccountID.FACEBOOK, friendGuid);
					
					break;					
				case MSG_TYPE_ADD_FRIEND_REQUEST:

					String friendRequestGuid = (String) msg.obj;
					
					addFriendRequest(AccountID.FACEBOOK, friendRequestGuid);
					break;
				case MSG_TYPE_ACCEPT_FRIEND_REQUEST:

					String acceptFriendRequestGuid = (String) msg.obj;
					
					acceptFriendRequest(AccountID.FACEBOOK, acceptFriendRequestGuid);
					break;
				case MSG_TYPE_DECLINE_FRIEND_REQUEST:

					String declineFriendRequestGuid = (String) msg.obj;
					
					declineFriendRequest(AccountID.FACEBOOK, declineFriendRequestGuid);
					break;
				case MSG_TYPE_GET_FRIEND_REQUESTS:
					
					getFriendRequests(AccountID.FACEBOOK);
					
					break;
				case MSG_TYPE_REMOVE_TALRIRA_FRIEND:

					String removeFriendGuid = (String) msg.obj;
					
					removeTalriraFriend(AccountID.FACEBOOK, removeFriendGuid);
					
					break;
				case MSG_TYPE_UPDATE_DATA:

					// The array clone posted by commitData; its elements are the same
					// DataStorageItem objects held in mDataStorage.
					DataStorageItem[] dataItems = (DataStorageItem[]) msg.obj;
					
					updateData(AccountID.FACEBOOK, dataItems);
					
					break;
				case MSG_TYPE_GET_PRIVATE_DATA:

					// Unboxes the Integer put in msg.obj by fetchPrivateData; the same pattern
					// applies to the public and friend data cases.
					int privateSlotID = (Integer) msg.obj;
					
					getPrivateData(AccountID.FACEBOOK, privateSlotID);
					
					break;
				case MSG_TYPE_GET_PUBLIC_DATA:

					int publicSlotId = (Integer) msg.obj;
					
					getPublicData(AccountID.FACEBOOK, publicSlotId);
					
					break;
				case MSG_TYPE_GET_FRIEND_DATA:
					
					int friendDataSlotId = (Integer) msg.obj;
					
					getFriendData(AccountID.FACEBOOK, friendDataSlotId);
					
					break;
				// Starts Google login without a state change, so the two Google result cases below
				// handle the outcome.
				case MSG_TYPE_LOGIN_GOOGLE:
					mGoogleAccount.logIn();
					break;
				// In this state a Google result never calls registerGoogle and never changes the
				// state, even when the token is null.
				case MSG_TYPE_LOGIN_GOOGLE_SUCCESS:

					LoginObject googleLoginObject = (LoginObject) msg.obj;
					
					String googleEmailAddress = googleLoginObject.getEmail();
					if (googleEmailAddress != null && googleEmailAddress.length() > 0) {
						mLoginData.setEmail(googleEmailAddress);
					}
					
					String idTokenString = googleLoginObject.getToken();
					if (idTokenString == null) {
						mLoginData.setLoggedInGoogle(false);
						if (mAccountListener != null) {
							mAccountListener.onLoginError(AccountID.GOOGLE, ERROR_CODE_UNKNOWN);
						}
					} else {
						mLoginData.setGoogleIDToken(idTokenString);
						mLoginData.setLoggedInGoogle(true);
						if (mAccountListener != null) {
							mAccountListener.onLoginSuccess(AccountID.GOOGLE, NOTIFICATION_LOGGED_IN);
						}
					}
					
					break;
				case MSG_TYPE_LOGIN_GOOGLE_FAILED:
					mLoginData.setLoggedInGoogle(false);
					if (mAccountListener != null) {
						mAccountListener.onLoginError(AccountID.GOOGLE, ERROR_CODE_UNKNOWN);
					}
					break;
				case MSG_TYPE_REFRESH_FACEBOOK_FRIENDS:
					// Handled only in this state and dropped in every other one. It sends the
					// stored Facebook token, and only the log records the result.
					boolean refreshResult = mTalriraAccount.refreshFacebookFriends(mLoginData.getBid(), null, mLoginData.getFacebookToken(), mLoginData.getGlobalGuid());
					log("refresh fb friends returns " + refreshResult);
					break;
				default:
					break;
				} // msg.what
				
				break;
			case LOGGED_IN_TALRIRA:
				
				switch (msg.what) {
				// Moves to LOGGED_IN_FACEBOOK, so later requests carry the Facebook token instead
				// of the TALRIRA token.
				case MSG_TYPE_LOGIN_FACEBOOK_SUCCESS:	
					LoginObject loginObject = (LoginObject) msg.obj;
					String fbAccessToken = loginObject.getToken();
					
					if (fbAccessToken != null && fbAccessToken.length() != 0) {

						// As in LOGGING_IN, a login that returns no email keeps the stored one.
						if (loginObject.getEmail() != null && loginObject.getEmail().length() > 0) {
							mLoginData.setEmail(loginObject.getEmail());
						}

						mLoginData.setLoggedInFacebook(true);
						
						log("prev fb token " + mLoginData.getFacebookToken());
						// Checked before the new token is stored below, so friends are refreshed
						// only the first time a Facebook token is linked. This call passes the
						// stored email, while the LOGGING_IN path passes null.
						if (mLoginData.getFacebookToken() == null || mLoginData.getFacebookToken().length() == 0) {
							// no facebook token stored yet, refresh friends
							log("call refresh friends");
							boolean refreshResult = mTalriraAccount.refreshFacebookFriends(mLoginData.getBid(), mLoginData.getEmail(), fbAccessToken, mLoginData.getGlobalGuid());
							log("refresh friends result: " + refreshResult);
						}

						mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN_FACEBOOK);
						
						// Store facebook token now
						mLoginData.setFacebookToken(fbAccessToken);
						
						if (mAccountListener != null) {
							mAccountListener.onLoginSuccess(AccountID.FACEBOOK, NOTIFICATION_LOGGED_IN);
						}
						
					} else {
						// An empty token drops the state to LOGGED_OFF, but the stored TALRIRA
						// flag is left as it was.
						mLoginData.setLoggedInFacebook(false);
						mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
						if (mAccountListener != null) {
							mAccountListener.onLoginError(AccountID.FACEBOOK, ERROR_CODE_UNKNOWN);
						}	
					}
					
					break;
				// The state stays LOGGED_IN_TALRIRA; only the Facebook flag is cleared.
				case MSG_TYPE_LOGIN_FACEBOOK_FAIL:
					mLoginData.setLoggedInFacebook(false);
					if (mAccountListener != null) {
						mAccountListener.onLoginError(AccountID.FACEBOOK, ERROR_CODE_UNKNOWN);
					}
					break;
				case MSG_TYPE_LOG_OFF_FACEBOOK:
					
					mFacebookAccount.logOut();
					
					mLoginData.setLoggedInFacebook(false);
					
					clearLoginData(AccountID.FACEBOOK);
					
					if (mAccountListener != null) {
						mAccountListener.onLogout(AccountID.FACEBOOK);
					}
					
					break;
				// Clears only the TALRIRA login data and flag. The stored Facebook and Google
				// flags are not changed.
				case MSG_TYPE_LOG_OFF_TALRIRA:	
					mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
					clearLoginData(AccountID.TALRIRA);
					
					mLoginData.setLoggedInTalrira(false);
					
					if (mAccountListener != null) {
						mAccountListener.onLogout(AccountID.TALRIRA);
					}
					
					break;
				case MSG_TYPE_LOG_OFF_GOOGLE:	
					// Acts only when Google is flagged as logged in; otherwise nothing happens and
					// no callback is sent.
					if (mLoginData.getLoggedInGoogle()){
						clearLoginData(AccountID.GOOGLE);						
						
						mGoogleAccount.logOut();

						mLoginData.setLoggedInGoogle(false);
						
						if (mAccountListener != null) {
							mAccountListener.onLogout(AccountID.GOOGLE);
						}
					}
					break;
				case MSG_TYPE_UPDATE_DATA:	
					
					DataStorageItem[] dataItems = (DataStorageItem[]) msg.obj;
					
					updateData(AccountID.TALRIRA, dataItems);
					
					break;					
				// No state change here; the result arrives as MSG_TYPE_LOGIN_FACEBOOK_SUCCESS or
				// _FAIL and is handled by the cases above.
				case MSG_TYPE_LOGIN_FACEBOOK:				
					mAccountManagerThread.doFacebookLogin();
					break;
				case MSG_TYPE_ADD_TALRIRA_FRIEND:
					
					String friendGuid = (String) msg.obj;
					
					addTalriraFriend(AccountID.TALRIRA, friendGuid);
					
					break;
				case MSG_TYPE_REMOVE_TALRIRA_FRIEND:
					
					String removeFriendGuid = (String) msg.obj;
					
					removeTalriraFriend(AccountID.TALRIRA, removeFriendGuid);
					
					break;					
				case MSG_TYPE_ADD_FRIEND_REQUEST:
					
					String friendRequestGuid = (String) msg.obj;
					
					addFriendRequest(AccountID.TALRIRA, friendRequestGuid);
					
					break;
				case MSG_TYPE_ACCEPT_FRIEND_REQUEST:
					
					String acceptFriendRequestGuid = (String) msg.obj;
					
					acceptFriendRequest(AccountID.TALRIRA, acceptFriendRequestGuid);
					
					break;
				case MSG_TYPE_DECLINE_FRIEND_REQUEST:
					
					String declineFriendRequestGuid = (String) msg.obj;
					
					declineFriendRequest(AccountID.TALRIRA, declineFriendRequestGuid);
					
					break;
				case MSG_TYPE_GET_FRIEND_REQUESTS:
					
					getFriendRequests(AccountID.TALRIRA);
					
					break;
				case MSG_TYPE_GET_PRIVATE_DATA:
					
					int privateSlotID = (Integer) msg.obj;
					
					getPrivateData(AccountID.TALRIRA, privateSlotID);
					
					break;
				case MSG_TYPE_GET_PUBLIC_DATA:
					
					int publicSlotId = (Integer) msg.obj;
					
					getPublicData(AccountID.TALRIRA, publicSlotId);
					
					break;
				case MSG_TYPE_GET_FRIEND_DATA:
					
					int friendDataSlotId = (Integer) msg.obj;
					
					getFriendData(AccountID.TALRIRA, friendDataSlotId);
					
					break;
				case MSG_TYPE_LOGIN_GOOGLE:
					mGoogleAccount.logIn();
					break;
				case MSG_TYPE_LOGIN_GOOGLE_SUCCESS:

					LoginObject googleLoginObject = (LoginObject) msg.obj;
					
					String googleEmailAddress = googleLoginObject.getEmail();
					if (googleEmailAddress != null && googleEmailAddress.length() > 0) {
						mLoginData.setEmail(googleEmailAddress);
					}
					
					String idTokenString = googleLoginObject.getToken();
					// A null Google token in this state drops the state to LOGGED_OFF, which does
					// not happen in LOGGED_IN_FACEBOOK.
					if (idTokenString == null) {
						mLoginData.setLoggedInGoogle(false);
						mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
						if (mAccountListener != null) {
							mAccountListener.onLoginError(AccountID.GOOGLE, ERROR_CODE_UNKNOWN);
						}
					} else {
						mLoginData.setGoogleIDToken(idTokenString);
						
						mLoginData.setLoggedInGoogle(true);
						
						if (mAccountListener != null) {
							mAccountListener.onLoginSuccess(AccountID.GOOGLE, NOTIFICATION_LOGGED_IN);
						}
					}
					break;
				case MSG_TYPE_LOGIN_GOOGLE_FAILED:
					mLoginData.setLoggedInGoogle(false);
					if (mAccountListener != null) {
						mAccountListener.onLoginError(AccountID.GOOGLE, ERROR_CODE_UNKNOWN);
					}
					break;
				default:
					break;
				} // msg.what
				
				break;
			default:
				break;
			}
		}

		/**
		 * Sends the request with this user's bid, email, token and global guid from LoginData, and
		 * reports the boolean result through onEvent.
		 */
		private void addFriendRequest(AccountID accountID, String friendRequestGuid) {
			
			String addFriendRequestAccountEmail = mLoginData.getEmail();
			String addFriendRequestAccountToken;
			// TALRIRA requests send the token saved from the server's login response. Any other
			// account ID sends the stored Facebook access token instead.
			if (accountID == AccountID.TALRIRA) {
				addFriendRequestAccountToken = mLoginData.getToken();
			} else {
				addFriendRequestAccountToken = mLoginData.getFacebookToken();
			}
			
			String addFriendRequestAccountBid = mLoginData.getBid();
			String addFriendRequestAccountGuid = mLoginData.getGlobalGuid();
			
			boolean friendRequestResult = mTalriraAccount.addFriendRequest(accountID, addFriendRequestAccountBid, addFriendRequestAccountEmail, addFriendRequestAccountToken, addFriendRequestAccountGuid, friendRequestGuid);
			if (friendRequestResult) {
				if (mAccountListener != null) {
					mAccountListener.onEvent(AccountEvent.SEND_FRIEND_REQUEST_SUCCESS);
				}
				log("Friend request sent");
			} else {
				if (mAccountListener != null) {
					mAccountListener.onEvent(AccountEvent.SEND_FRIEND_REQUEST_FAIL);
				}
			}
		}

		/**
		 * Same credential assembly as addFriendRequest. The outcome goes to onEvent as
		 * ACCEPT_FRIEND_REQUEST_SUCCESS or _FAIL.
		 */
		private void acceptFriendRequest(AccountID accountID, String acceptFriendRequestGuid){
			String acceptFriendRequestEmail = mLoginData.getEmail();
			String acceptFriendRequestToken;
			if (accountID == AccountID.TALRIRA) {
				acceptFriendRequestToken = mLoginData.getToken();
			} else {
				acceptFriendRequestToken = mLoginData.getFacebookToken();
			}
			
			String acceptFriendRequestBid = mLoginData.getBid();
			String acceptFriendRequestGlobalGuid = mLoginData.getGlobalGuid();
			
			boolean result = mTalriraAccount.acceptFriendRequest(accountID, acceptFriendRequestBid, acceptFriendRequestEmail, acceptFriendRequestToken, acceptFriendRequestGlobalGuid, acceptFriendRequestGuid);
			
			if (result) {
				log("Friend request accepted");
				if (mAccountListener != null) {
					mAccountListener.onEvent(AccountEvent.ACCEPT_FRIEND_REQUEST_SUCCESS);
				}
			} else {
				log("Friend request accept failed");
				if (mAccountListener != null) {
					mAccountListener.onEvent(AccountEvent.ACCEPT_FRIEND_REQUEST_FAIL);
				}
			}
		}
		
		/**
		 * Same credential assembly as addFriendRequest. The outcome goes to onEvent as
		 * DECLINE_FRIEND_REQUEST_SUCCESS or _FAIL.
		 */
		private void declineFriendRequest(AccountID accountID, String declineFriendRequestGuid){
			String declineFriendRequestEmail = mLoginData.getEmail();
			String declineFriendRequestToken;
			if (accountID == AccountID.TALRIRA) {
				declineFriendRequestToken = mLoginData.getToken();
			} else {
				declineFriendRequestToken = mLoginData.getFacebookToken();
			}
			
			String declineFriendRequestBid = mLoginData.getBid();
			String declineFriendRequestGlobalGuid = mLoginData.getGlobalGuid();
			
			boolean result = mTalriraAccount.declineFriendRequest(accountID, declineFriendRequestBid, declineFriendRequestEmail, declineFriendRequestToken, declineFriendRequestGlobalGuid, declineFriendRequestGuid);
			
			if (result) {
				if (mAccountListener != null) {
					mAccountListener.onEvent(AccountEvent.DECLINE_FRIEND_REQUEST_SUCCESS);
				}
				log("Friend request declined");
			} else {
				log("Friend request decline failed");
				if (mAccountListener != null) {
					mAccountListener.onEvent(AccountEvent.DECLINE_FRIEND_REQUEST_FAIL);
				}
			}
		}
		
		/**
		 * Reads the "friend_requests" array and gives the listener one String per entry; for
		 * example, ["a","b"] becomes a String[2]. A null response, an empty array and any parse
		 * error are all reported as null, so the listener cannot tell an empty list from a
		 * failure.
		 */
		private void getFriendRequests(AccountID accountID){
			String getFriendRequestsEmail = mLoginData.getEmail();
			String getFriendRequestsToken;
			if (accountID == AccountID.TALRIRA) {
				getFriendRequestsToken = mLoginData.getToken();
			} else {
				getFriendRequestsToken = mLoginData.getFacebookToken();
			}
			String getFriendRequestsBid = mLoginData.getBid();
			String getFriendRequestsGuid = mLoginData.getGlobalGuid();
			
			JSONObject friendRequestsResponse = mTalriraAccount.getFriendRequests(accountID, getFriendRequestsBid, getFriendRequestsEmail, getFriendRequestsToken, getFriendRequestsGuid);
			
			if (friendRequestsResponse != null) {
				
				try {
					log("Get friend requests result " + friendRequestsResponse.toString());
					// org.json's getJSONArray throws when the key is missing, and that exception
					// lands in the catch below.
					JSONArray friendRequestedArray = friendRequestsResponse.getJSONArray("friend_requests");
					if (friendRequestedArray == null) {
						if (mAccountListener != null) {
							mAccountListener.onReadFriendRequests(null);
						}
					} else {
						if (friendRequestedArray.length() == 0) {
							if (mAccountListener != null) {
								mAccountListener.onReadFriendRequests(null);
							}
						} else {
							String[] result = new String[friendRequestedArray.length()];
							for (int i = 0; i < friendRequestedArray.length(); i ++) {
								result[i] = friendRequestedArray.getString(i);
							}
							
							if (mAccountListener != null) {
								mAccountListener.onReadFriendRequests(result);
							}
						}
					}
				} catch (Exception e) {
					if (mAccountListener != null) {
						mAccountListener.onReadFriendRequests(null);
					}
				}
			} else {
				if (mAccountListener != null) {
					mAccountListener.onReadFriendRequests(null);
				}
				log("Get friend requests failed");
			}
		}
		
		/**
		 * Same credential assembly as the friend-request helpers. The outcome goes to onEvent as
		 * ADD_TALRIRA_FRIEND_SUCCESS or _FAIL.
		 */
		private void addTalriraFriend(AccountID accountID, String friendGuid){
			String addAccountEmail = mLoginData.getEmail();
			String addAccountToken;
			if (accountID == AccountID.TALRIRA) {
				addAccountToken = mLoginData.getToken();
			} else {
				addAccountToken = mLoginData.getFacebookToken();
			}
			String addAccountBid = mLoginData.getBid();
			String addAccountGuid = mLoginData.getGlobalGuid();
			boolean result = mTalriraAccount.addFriend(accountID, addAccountBid, addAccountEmail, addAccountToken, addAccountGuid, friendGuid);
			if (result) {
				if (mAccountListener != null) {
					mAccountListener.onEvent(AccountEvent.ADD_TALRIRA_FRIEND_SUCCESS);
				}
				log("Friend added");
			} else {
				if (mAccountListener != null) {
					mAccountListener.onEvent(AccountEvent.ADD_TALRIRA_FRIEND_FAIL);
				}
				log("Friend add faileD");
			}	
		}
		
		/**
		 * Same credential assembly as the friend-request helpers. The outcome goes to onEvent as
		 * REMOVE_TALRIRA_FRIEND_SUCCESS or _FAIL.
		 */
		private void removeTalriraFriend(AccountID accountID, String removeFriendGuid){
			String removeFriendEmail = mLoginData.getEmail();
			String removeFriendToken;
			if (accountID == AccountID.TALRIRA) {
				removeFriendToken = mLoginData.getToken();
			} else {
				removeFriendToken = mLoginData.getFacebookToken();
			}
			String removeFriendBid = mLoginData.getBid();
			String removeFriendGlobalGuid = mLoginData.getGlobalGuid();
			boolean result = mTalriraAccount.removeFriend(accountID, removeFriendBid, removeFriendEmail, removeFriendToken, removeFriendGlobalGuid, removeFriendGuid);
			if (result) {
				if (mAccountListener != null) {
					mAccountListener.onEvent(AccountEvent.REMOVE_TALRIRA_FRIEND_SUCCESS);
				}
				log("Friend removed");
			} else {
				if (mAccountListener != null) {
					mAccountListener.onEvent(AccountEvent.REMOVE_TALRIRA_FRIEND_FAIL);
				}
				log("Friend remove failed");
			}
		}
		
		/**
		 * Makes two server calls: getFriends for the friends' guids, then fetchPublicDataByList
		 * for the slot. When getFriends returns null, or the friend list is empty, the listener
		 * gets no callback at all.
		 */
		private void getFriendData(AccountID accountID, int dataSlotID){
			String getFriendEmail = mLoginData.getEmail();
			String getFriendToken;
			if (accountID == AccountID.TALRIRA) {
				getFriendToken = mLoginData.getToken();
			} else {
				getFriendToken = mLoginData.getFacebookToken();
			}
			String getFriendBid = mLoginData.getBid();
			String getFriendGlobalGuid = mLoginData.getGlobalGuid();
			
			String[] friendsList;
			String[] friendBids;
			
			JSONObject friends = mTalriraAccount.getFriends(accountID, getFriendBid, getFriendEmail, getFriendToken, getFriendGlobalGuid);
			log("get friend result " + friends);
			if (friends != null) {
				try {
					// The response nests its fields under the application ID reported by
					// TalriraAccount.
					JSONObject jsonRes = friends.getJSONObject(mTalriraAccount.getApplicationID());
					
					JSONArray friendGuidArray = jsonRes.getJSONArray("friendsList");
					
					log("Jsonres: " + jsonRes);
					log("Array : " + friendGuidArray);
					
					if (friendGuidArray != null && friendGuidArray.length() != 0) {
						
						friendsList = new String[friendGuidArray.length()];
						for(int i=0; i < friendGuidArray.length(); i++ ) {
							friendsList[i] = friendGuidArray.getString(i);
							log("Guid added " + friendsList[i]);
						}	
						
						// Bids come from values stored on this device and keyed by guid. A friend
						// seen for the first time gets "", and the bid read back below is saved
						// for the next call.
						friendBids = getBidListByGuids(friendsList);
						

						log("Calling fetch, array len " + friendGuidArray.length());
						JSONObject publicData = mTalriraAccount.fetchPublicDataByList(accountID, dataSlotID, getFriendBid, getFriendEmail, getFriendToken, getFriendGlobalGuid, friendsList, friendBids);
						
						// read each friend's data for the slot and report it to the listener
						JSONArray dataArray = publicData.getJSONObject(mTalriraAccount.getApplicationID()).getJSONArray("data_" + dataSlotID);
						
						
						log("Friend data result " + publicData);
						
						if (dataArray != null && dataArray.length() != 0) {
							
							for (int i = 0; i < dataArray.length(); i++) {
								// For example, with friendsList ["g1","g2"], entry 0 must carry
								// keys "g1" and "bid". Its data is decoded, its bid is saved under
								// "g1", and onDataRead is called with guid "g1".
								JSONObject friendDataJSON = (JSONObject) dataArray.get(i);
								
								// The response array is matched to friendsList by index, and each
								// entry holds its data under that friend's guid. An entry out of
								// step or missing its guid throws, and the catch below drops that
								// entry and every later one and reports the failure.
								String enc = friendDataJSON.getString(friendsList[i]);
			
								String originalFriendData = TalriraAccount.decodeString(enc);	
								
								String bid = friendDataJSON.getString("bid");
								
								saveBidByGuid(friendsList[i], bid);
								
								if (mAccountListener != null) {
									mAccountListener.onDataRead(DataSlotType.DATA_SLOT_TYPE_PUBLIC, dataSlotID, friendsList[i], originalFriendData);
								}
							}
							
						}
					}
				} catch (Exception e) {
					log("JSON EXception " + e);
					// Reported like a failed getPublicData: this user's own guid and null data.
					if (mAccountListener != null) {
						mAccountListener.onDataRead(DataSlotType.DATA_SLOT_TYPE_PUBLIC, dataSlotID, getFriendGlobalGuid, null);
					}
				}
			}
		}
		
		/**
		 * onDataRead always carries this user's global guid. A null response and a failed parse
		 * both report null data.
		 */
		private void getPublicData(AccountID accountID, int slot){
			String email = mLoginData.getEmail();
			String token;
			if (accountID == AccountID.TALRIRA) {
				token = mLoginData.getToken();
			} else {
				token = mLoginData.getFacebookToken();
			}
			String bid = mLoginData.getBid();
			String globalGuid = mLoginData.getGlobalGuid();
				
			// Sent with the token chosen above, so the same slot read works whether the handler is
			// in LOGGED_IN_FACEBOOK or LOGGED_IN_TALRIRA.
			JSONObject result = mTalriraAccount.fetchPublicData(accountID, slot, bid, email, token, globalGuid);
			if (result == null) {
				log("Result null");
				if (mAccountListener != null) {
					mAccountListener.onDataRead(DataSlotType.DATA_SLOT_TYPE_PUBLIC, slot, globalGuid, null);
				}
			} else {
				log("Result : " + result.toString());
				
				String receivedPublicData = parseReceivedPublicData(result, slot);
				
				if (mAccountListener != null) {
					mAccountListener.onDataRead(DataSlotType.DATA_SLOT_TYPE_PUBLIC, slot, globalGuid, receivedPublicData);
				}
			}
		}
		
		/**
		 * Same flow as getPublicData, but it fetches the private slot and reports
		 * DATA_SLOT_TYPE_PRIVATE.
		 */
		private void getPrivateData(AccountID accountID, int slot){
			String email = mLoginData.getEmail();
			String token;
			if (accountID == AccountID.TALRIRA) {
				token = mLoginData.getToken();
			} else {
				token = mLoginData.getFacebookToken();
			}
			String bid = mLoginData.getBid();
			String globalGuid = mLoginData.getGlobalGuid();
			
			JSONObject result = mTalriraAccount.fetchPrivateData(accountID, slot, bid, email, token, globalGuid);
			if (result == null) {
				log("Result null");
				if (mAccountListener != null) {
					mAccountListener.onDataRead(DataSlotType.DATA_SLOT_TYPE_PRIVATE, slot, globalGuid, null);
				}
			} else {
				log("Result : " + result.toString());
				
				String receivedPrivateData = parseReceivedPrivateData(result, slot);
				
				if (mAccountListener != null) {
					mAccountListener.onDataRead(DataSlotType.DATA_SLOT_TYPE_PRIVATE, slot, globalGuid, receivedPrivateData);
				}
			}
			
		}
		
		/**
		 * Sends every updated item in dataItems in one call, and onDataWrite gets a single pass or
		 * fail result for all of them. A successful update clears the items' flags.
		 */
		private void updateData(AccountID accountID, DataStorageItem[] dataItems){
			
			String email = mLoginData.getEmail();
			String token;
			if (accountID == AccountID.TALRIRA) {
				token = mLoginData.getToken();
			} else {
				token = mLoginData.getFacebookToken();
			}
			String bid = mLoginData.getBid();
			String globalGuid = mLoginData.getGlobalGuid();
			
			boolean updateResult = mTalriraAccount.updateData(accountID, dataItems, email, token, bid, globalGuid); 
			
			// Flags are cleared only after a successful call. Because the posted array shares its
			// items with mDataStorage, a failed commit leaves them flagged and the next commitData
			// sends them again.
			if (updateResult) {
				for (DataStorageItem item : dataItems) {
					item.clearUpdateFlag();
				}
			}
			
			if (mAccountListener != null) {
				mAccountListener.onDataWrite(updateResult);
			}
		}

		/**
		 * Reads result[applicationID]["p_data_" + slot] and decodes it; for example, slot 1 reads
		 * "p_data_1". A missing key or a decode error returns null.
		 */
		String parseReceivedPrivateData(JSONObject result, int slot) {
			String originalData = null;
			try {
				JSONObject jsonRes = result.getJSONObject(mTalriraAccount.getApplicationID());
				String enc = jsonRes.getString("p_data_" + slot);

				
				originalData = TalriraAccount.decodeString(enc);
				
				log("Data received " + jsonRes.toString());
				log("private data read " + originalData);
				
			} catch (Exception e) {
				e.printStackTrace();
				originalData = null;
			}		
			return originalData;
		}
		
		/**
		 * Same as the private parser, but it reads the "data_" + slot key, so slot 0 reads
		 * "data_0".
		 */
		String parseReceivedPublicData(JSONObject result, int slot) {
			String originalData = null;
			try {
				JSONObject jsonRes = result.getJSONObject(mTalriraAccount.getApplicationID());
				String enc = jsonRes.getString("data_" + slot);

				
				originalData = TalriraAccount.decodeString(enc);
				
				log("Data received " + jsonRes.toString());
				log("private data read " + originalData);
				
			} catch (Exception e) {
				e.printStackTrace();
				originalData = null;
			}		
			return originalData;
		}		
	}
	
	/**
	 * Given to FacebookAccount while the SDK is initializing. It only logs, while the app-facing
	 * callbacks go through mAccountListener.
	 */
	private AccountListener mInternalAccountListener = new AccountListener() {

		@Override
		public void onLoginSuccess(AccountID accountID, int notificationID) {
			log(accountID + " Login success");
		}
		
		@Override
		public void onLoginError(AccountID accountID, int errorCode) {
			log(accountID + " Login Error");
		}
		
		@Override
		public void onLogout(AccountID accountID) {
			log(accountID + " Logout");
		}
		@Override
		public void onDataRead(DataSlotType dataSlotType, int slot, String guid, String dataString) { }
		@Override
		public void onDataWrite(boolean result) { }
		@Override
		public void onReadFriendRequests(String[] friendRequests) { }
		@Override
		public void onLoginCancelled(AccountID accountID) {
			log(accountID + " Login cancelled");
		}

		@Override
		public void onEvent(AccountEvent accountEvent) { }
	};
	
	public static void disableLogging(){
		mLoggingEnabled  = false;
	}
	
	public static void enableLogging(){
		mLoggingEnabled  = true;
	}
	
	/**
	 * The tag is the literal "AccountManager", not the TAG field.
	 */
	public static void log(String message){
		if (mLoggingEnabled) {
			Log.d("AccountManager", message);
		}
	}
	
	/**
	 * Slots are filled before the thread starts. The semaphore waits only until mHandler exists
	 * and the initialize message is queued, not until it is handled. Until the worker processes
	 * it, mLoginData is still null and the is...Connected methods return false.
	 */
	public AccountManager(Activity activity, String apiKey, String accountID, String googleClientID, String serverAddress, AccountListener accountListener) {
		
		for (int i = 0; i < mDataStorage.length; i++) {
			mDataStorage[i] = new DataStorageItem();
		}
		
		mActivity = activity;
		mAccountListener = accountListener;
		mAccountID = accountID;
		mApiKey = apiKey;
		mGoogleClientID = googleClientID;
		mServerAddress = serverAddress;
		mAccountManagerThread = new AccountManagerThread(this);
		mAccountManagerThread.start();
		// Blocks the calling thread, often the UI thread, until run releases the permit; an
		// interrupt does not end the wait.
		mHandlerReady.acquireUninterruptibly();
	}
	
	private AccountManagerState getAccountManagerState() {
		return mAccountManagerState;
	}
	
	/**
	 * Copies bid, token and global_guid from result[applicationID] into LoginData in that order.
	 * Any exception is swallowed, so a response missing "token" still leaves the bid stored while
	 * the token and guid keep their old values.
	 */
	private void saveLoginData(JSONObject registerResult) {
		try {
			if (registerResult == null) {
				log("ERROR: saveLoginData :: object null, cannot save");
			} else {
				JSONObject loginDataObject = registerResult.getJSONObject(mTalriraAccount.getApplicationID());
				if (loginDataObject == null) {
					log("ERROR: saveLoginData :: data null, cannot save");
				} else {
					mLoginData.setBid(loginDataObject.getString("bid"));
					mLoginData.setToken(loginDataObject.getString("token"));
					mLoginData.setGlobalGuid(loginDataObject.getString("global_guid"));
				}
			}
		} catch (Exception e) { 

		}
	}

	/**
	 * Each of the three IDs is passed straight to LoginData.clearLoginData; any other value, null
	 * included, only gets the log line.
	 */
	private void clearLoginData(AccountID accountID) {
		log("Clearing login data " + accountID);
		if (accountID == AccountID.TALRIRA) {
			mLoginData.clearLoginData(accountID);
		} else if (accountID == AccountID.FACEBOOK) {
			mLoginData.clearLoginData(accountID);
		} else if (accountID == AccountID.GOOGLE) {
			mLoginData.clearLoginData(accountID);
		}
	}
	
	/**
	 * Looks up the bid stored under a friend's guid, with "" when none has been saved.
	 */
	private String loadBidByGuid(String guid) {
		return Utils.getValueString(mActivity, guid, "");
	}
	
	private void saveBidByGuid(String guid, String bid) {
		Utils.setValue(mActivity, guid, bid);
	}
	
	/**
	 * Returns bids in the same order as guids, with "" for any guid that has no stored bid, so
	 * index i still lines up with guid i.
	 */
	private String[] getBidListByGuids(String[] guids) {
		String[] result = new String[guids.length];
		
		for (int i = 0; i < guids.length; i++) {
			result[i] = Utils.getValueString(mActivity, guids[i], "");
		}
		return result;
	}
		
	/**
	 * Must be forwarded from the host Activity so the Facebook and Google sign-in flows receive
	 * their results. Before initialization both accounts are null and the call does nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if (mFacebookAccount != null) {
			mFacebookAccount.onActivityResult(requestCode, resultCode, data);
		}
		
		if (mGoogleAccount != null) { 
			mGoogleAccount.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Acted on only in LOGGED_OFF, where it also moves the state to LOGGING_IN, and in
	 * LOGGED_IN_TALRIRA.
	 */
	public void loginToFacebook(){
		mHandler.sendEmptyMessage(MSG_TYPE_LOGIN_FACEBOOK);
	}
	
	/**
	 * Acted on in LOGGED_OFF, LOGGED_IN_FACEBOOK and LOGGED_IN_TALRIRA; in any other state it is
	 * dropped.
	 */
	public void loginToGoogle(){
		mHandler.sendEmptyMessage(MSG_TYPE_LOGIN_GOOGLE);
	}
	
	/**
	 * The guid travels as msg.obj. The result arrives through onEvent, and only when the state is
	 * LOGGED_IN_FACEBOOK or LOGGED_IN_TALRIRA.
	 */
	public void acceptFriendRequest(String friendGuid){
		Message msg = new Message();
		msg.what = MSG_TYPE_ACCEPT_FRIEND_REQUEST;
		msg.obj = friendGuid;
			
		mHandler.sendMessage(msg);		
	}
	
	public void declineFriendRequest(String friendGuid){
		Message msg = new Message();
		msg.what = MSG_TYPE_DECLINE_FRIEND_REQUEST;
		msg.obj = friendGuid;
			
		mHandler.sendMessage(msg);		
	}
	
	public void addTalriraFriend(String friendGuid) {
		Message msg = new Message();
		msg.what = MSG_TYPE_ADD_TALRIRA_FRIEND;
		msg.obj = friendGuid;
			
		mHandler.sendMessage(msg);		
	}
	
	public void sendFriendRequest(String friendGuid){
		Message msg = new Message();
		msg.what = MSG_TYPE_ADD_FRIEND_REQUEST;
		msg.obj = friendGuid;
			
		mHandler.sendMessage(msg);		
	}
	
	/**
	 * The result arrives through onReadFriendRequests, where null stands for both an empty list
	 * and a failure.
	 */
	public void getFriendRequests(){
		Message msg = new Message();
		msg.what = MSG_TYPE_GET_FRIEND_REQUESTS;
			
		mHandler.sendMessage(msg);		
	}
	
	public void removeTalriraFriend(String friendGuid) {
		Message msg = new Message();
		msg.what = MSG_TYPE_REMOVE_TALRIRA_FRIEND;
		msg.obj = friendGuid;
			
		mHandler.sendMessage(msg);	
	}

	/**
	 * Each friend's data arrives as its own onDataRead call, keyed by that friend's guid.
	 */
	public void getFriendData(int slot) {
		Message msg = new Message();
		msg.what = MSG_TYPE_GET_FRIEND_DATA;
		msg.obj = new Integer(slot);
			
		mHandler.sendMessage(msg);	
	}
	
	public void fetchPrivateData(int slot) {
		Message msg = new Message();
		msg.what = MSG_TYPE_GET_PRIVATE_DATA;
		msg.obj = new Integer(slot);
			
		mHandler.sendMessage(msg);	
	}

	public void fetchPublicData(int slot) {
		Message msg = new Message();
		msg.what = MSG_TYPE_GET_PUBLIC_DATA;
		msg.obj = new Integer(slot);
			
		mHandler.sendMessage(msg);	
	}
	
	/**
	 * Posts a shallow clone: the array is new, but its DataStorageItem objects are the ones the
	 * update and delete methods keep changing on the caller's thread.
	 */
	public void commitData(){
		Message msg = new Message();
		msg.what = MSG_TYPE_UPDATE_DATA;
		msg.obj = mDataStorage.clone();
			
		mHandler.sendMessage(msg);		
	}
	
	/**
	 * Stages "" in the slot; nothing reaches the server until commitData. Only slot IDs 0 to 2 are
	 * accepted, so 2 writes index 6 and 3 is rejected.
	 */
	public void deletePrivateData(int slotID){
		if (slotID >= 0 && slotID < 3) {
			mDataStorage[slotID + DATA_STORAGE_ITEMS].setData("");
		} else {
			log("incorrect slot ID " + slotID);
		}
	}
	
	public void deletePublicData(int slotID){
		if (slotID >= 0 && slotID < 3) {
			mDataStorage[slotID].setData("");
		} else {
			log("incorrect slot ID " + slotID);
		}
	}
	
	/**
	 * Checks null first, then size, then slot ID, and logs the first problem it finds. A value
	 * written twice before commitData keeps only the second.
	 */
	public void updatePrivateData(int slotID, String data){
		
		if (data == null) {
			log("updatePrivateData :: data is null");
		} else if (data.getBytes().length > MAXIMUM_DATA_STRING_SIZE) {
			log("updatePrivateData :: maximum data length exceeded");
		} else {
			if (slotID >= 0 && slotID < 3) {
				mDataStorage[slotID + DATA_STORAGE_ITEMS].setData(data);
			} else {
				log("updatePrivateData :: incorrect slot ID " + slotID);
			}
		}
	}
	
	/**
	 * Same checks as the private version; public slot n is stored at index n.
	 */
	public void updatePublicData(int slotID, String data){
		if (data == null) {
			log("updatePublicData :: data is null");
		} else if (data.getBytes().length > MAXIMUM_DATA_STRING_SIZE) {
			log("updatePublicData :: maximum data length exceeded");
		} else {
			if (slotID >= 0 && slotID < 3) {
				mDataStorage[slotID].setData(data);
			} else {
				log("updatePublicData :: incorrect slot ID " + slotID);
			}
		}
	}

	/**
	 * Acted on only in LOGGED_OFF. The outcome comes back through onEvent and either
	 * onLoginSuccess or onLoginError.
	 */
	public void registerEmail(String emailAddress){
		Message msg = new Message();
		msg.what = MSG_TYPE_REGISTER_EMAIL;
		msg.obj = emailAddress;
			
		mHandler.sendMessage(msg);	
	}
	
	/**
	 * Acted on only in LOGGED_OFF, and it needs an email stored by an earlier successful
	 * registration or login.
	 */
	public void validateDevice(String deviceName){
		Message msg = new Message();
		msg.what = MSG_TYPE_VALIDATE_DEVICE;
		msg.obj = deviceName;
			
		mHandler.sendMessage(msg);	
	}
	
	/**
	 * Acted on only in LOGGED_IN_TALRIRA; in every other state the message is dropped.
	 */
	public void logoutTalrira(){
		Message msg = new Message();
		msg.what = MSG_TYPE_LOG_OFF_TALRIRA;
			
		mHandler.sendMessage(msg);	
	}
	
	/**
	 * Acted on in LOGGED_IN_FACEBOOK, which then drops to LOGGED_OFF, and in LOGGED_IN_TALRIRA,
	 * which keeps its state.
	 */
	public void logoutFacebook(){
		Message msg = new Message();
		msg.what = MSG_TYPE_LOG_OFF_FACEBOOK;
			
		mHandler.sendMessage(msg);	
	}
	
	public void logoutGoogle(){
		Message msg = new Message();
		msg.what = MSG_TYPE_LOG_OFF_GOOGLE;
			
		mHandler.sendMessage(msg);	
	}
	
	/**
	 * Reads the stored flag on the caller's thread instead of the handler state, so it can be true
	 * while the state is still LOGGING_IN.
	 */
	public boolean isFacebookConnected(){
		if (mLoginData != null) {
			return mLoginData.getLoggedInFacebook();
		}
		return false;
	}
	
	public boolean isTalriraConnected(){
		if (mLoginData != null) {
			return mLoginData.getLoggedInTalrira();
		}
		return false;
	}
	
	public boolean isGoogleConnected(){
		if (mLoginData != null) {
			return mLoginData.getLoggedInGoogle();
		}
		return false;
	}

	/**
	 * Acted on only in LOGGED_IN_FACEBOOK. Only the log records the result, and no callback is
	 * sent.
	 */
	public void refreshFacebookFriends() {
		mHandler.sendEmptyMessage(MSG_TYPE_REFRESH_FACEBOOK_FRIENDS);
	}

}
