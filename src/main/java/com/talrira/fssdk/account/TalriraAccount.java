/*
 * Client for an account server: each public method builds a JSON request body and posts it through
 * httpPost to the server base address plus an api path. It then turns the answer into a boolean,
 * or into a JSONObject parsed from the first line of the body. Registration and device validation
 * put a standalone "auth" object at the root. Friend, invite and data calls put their fields in an
 * object keyed by the application id, and fillAuthorizationData adds a signed "auth" object beside
 * it. The API key and a lazily cached device GUID are the state every request shares, and failures
 * come back as false or null rather than as exceptions.
 */
package com.talrira.fssdk.account;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class TalriraAccount{
	/**
	 * The constructor always replaces this value. Paths such as "api/fetch" are appended to it as
	 * plain text, so it must end with '/' for the path to form a separate segment.
	 */
	private String mServerBaseAddress = "https://accounts.example:3006/";
	/**
	 * Overwritten by the constructor and by setAPIKey; it is the first part of every keyhash and
	 * hmac input.
	 */
	private String mApiKey = "YOUR_API_KEY";
	/**
	 * Null until the first getDeviceGUID call, then reused for the life of this instance.
	 */
	private String mDeviceGUID;
	private String mApplicationID;
	private Context mContext;
	private Activity mActivity;
	/**
	 * Sent as "protocol_ver" inside auth objects and as "version" inside application content.
	 */
	private static final int PROTOCOL_VERSION = 1;
	
	/**
	 * The activity serves as both mActivity and mContext. It must be non-null, because
	 * getDeviceGUID reads from it on the first request.
	 */
	public TalriraAccount(Activity act,String apiKey, String appId, String serverBase){
		mActivity = act;
		mContext = act;
		mApplicationID = appId;
		mApiKey = apiKey;
		mServerBaseAddress = serverBase;
	}
	
	/**
	 * Uses the "utf8" charset, so "+" becomes a space and percent sequences become bytes. Any
	 * exception, such as one from a malformed percent sequence, gives null.
	 */
	public static String decodeString(String encoded) {
		String result = null;  
	    try {
			result = URLDecoder.decode(encoded, "utf8");
		} catch (Exception e) {
			result = null;
		}
	    return result;
        }
	/**
	 * Inverse of decodeString: "a b&c" becomes "a+b%26c". Any exception gives null.
	 */
	public static String encodeString(String input) {
		String result = null;
	    try {
			result = URLEncoder.encode(input, "utf8");
		} catch (Exception e) {
			result = null;
		}
	    return result;
        }
	
	/**
	 * Builds the "auth" object for TALRIRA (email plus access token) or FACEBOOK (fbtoken) and
	 * puts it under "auth" in outerObject. Any other accountID adds no "auth" at all. The hmac
	 * signs data.toString() as it is at this moment, so every key of data must be set before this
	 * call; anything added later is sent but not signed.
	 */
	private void fillAuthorizationData(AccountManager.AccountID accountID,JSONObject outerObject, JSONObject data, String email,String authToken,String bid,String globalGUID){
		if(accountID == AccountManager.AccountID.TALRIRA){
			JSONObject authorization = new JSONObject();
			// One timestamp feeds keyhash, the time field and hmac, so all three agree within a
			// single request.
			long time = System.currentTimeMillis();
			try {
				authorization.put("keyhash", getKeyHash(time));
				// Time is sent as a decimal string, while keyhash and hmac hash the same digits.
				authorization.put("time", "" + time);
				authorization.put("device_guid", getDeviceGUID());
				authorization.put("auth_type","token");
				authorization.put("email", email);
				authorization.put("access_token",authToken);
				authorization.put("global_guid",globalGUID);
				authorization.put("bid", bid);
				authorization.put("advid", "");
				authorization.put("protocol_ver", getProtocolVersion());
				authorization.put("hmac", getHMac(time,data.toString()));
				outerObject.put("auth", authorization);
			} catch (Exception e) {
				AccountManager.log("RegisterEmail :: JSON ERROR " + e);
			}
		}else if(accountID == AccountManager.AccountID.FACEBOOK){
			JSONObject authorization = new JSONObject();
			long time = System.currentTimeMillis();
			try {
				authorization.put("keyhash", getKeyHash(time));
				authorization.put("time", "" + time);
				authorization.put("device_guid", getDeviceGUID());
				// In this branch authToken travels as fbtoken and the email argument is not sent.
				authorization.put("auth_type","fbtoken");
				authorization.put("fbtoken", authToken);
				authorization.put("global_guid",globalGUID);
				authorization.put("bid", bid);
				authorization.put("advid", "");
				authorization.put("protocol_ver", getProtocolVersion());
				authorization.put("hmac", getHMac(time,data.toString()));
				outerObject.put("auth", authorization);
			} catch (Exception e) {
				AccountManager.log("RegisterEmail :: JSON ERROR " + e);
			}
		}
	}
	
	public void login(){}
	
	public void logout(){}
	
	private String getApiKey(){ return mApiKey; }
	/**
	 * The first call computes the GUID with UniqueID.id and caches it, so every later request from
	 * this instance carries the same device_guid.
	 */
	private String getDeviceGUID(){
		 if ( mDeviceGUID == null ) {
	        	TelephonyManager tManager = (TelephonyManager)mActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE); 
	        	mDeviceGUID = UniqueID.id(mActivity);
	        }
	        return mDeviceGUID; 
	}
	public String getApplicationID(){ return mApplicationID; }
	private int getProtocolVersion(){ return PROTOCOL_VERSION; }
	
	public void setAPIKey(String apiKey){mApiKey = apiKey;}
	
	/**
	 * Hashes the API key, then the decimal time, then data, all concatenated. With key "k", time
	 * 1000 and data {"version":1}, the input is k1000{"version":1}. The full input is also written
	 * to the log.
	 */
	private String getHMac(long time, String data){
		AccountManager.log("Hashing: " + time + data);
		return Utils.sha256Hash(getApiKey() + time + data);
	}
	
	/**
	 * Same as getHMac without the data: with key "k" at time 1000 the hashed input is "k1000".
	 */
	private String getKeyHash(long time){
		return Utils.sha256Hash(getApiKey() + time);
	}
	
	/**
	 * Register user with a given email
	 * @param email
	 * @return true if registration successfull, false if not
	 */
	public boolean registerEmail(String email){
		// Email registration carries only a keyhash and no hmac; the body is just {"auth":{...}}.
		JSONObject data = new JSONObject();
		JSONObject authorization = new JSONObject();
		long time = System.currentTimeMillis();
		try {
			authorization.put("protocol_ver", getProtocolVersion());
			authorization.put("keyhash", getKeyHash(time));
			authorization.put("time", "" + time);
			authorization.put("auth_type","emailreg");
			authorization.put("device_guid", getDeviceGUID());
			authorization.put("email", email);
			data.put("auth", authorization);
		} catch (Exception e) {
			AccountManager.log("RegisterEmail :: JSON ERROR " + e);
		}
		HttpResponse response = httpPost("api/register_email", data);
		if(response == null){
			return false;
		}else{
			// httpPost returns null for every status other than 200, so a non-null response here
			// is always a 200 and the method returns true.
			if(response.getStatusLine().getStatusCode() == 200){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Registers given facebook with the Talrira account server
	 * @param fbToken facebook auth token
	 * @return JSONObject with response
	 */
	public JSONObject registerFacebook(String fbToken){
		JSONObject data = new JSONObject();
		JSONObject authorization = new JSONObject();
		long time = System.currentTimeMillis();
		try {
			authorization.put("protocol_ver", getProtocolVersion());
			authorization.put("keyhash", getKeyHash(time));
			authorization.put("time", "" + time);
			authorization.put("auth_type","fbtoken");
			authorization.put("fbtoken", fbToken);
			authorization.put("device_guid", getDeviceGUID());
			// bid and advid go out as empty strings, since no account exists yet at registration.
			authorization.put("bid", "");
			authorization.put("advid", "");
			data.put("auth", authorization);
		} catch (Exception e) {
			AccountManager.log("RegisterEmail :: JSON ERROR " + e);
		}
		// The answer is parsed only on success; every failure path returns null.
		HttpResponse response = httpPost("api/register_fb", data);
		if(response == null){
			return null;
		}else{
			if(response.getStatusLine().getStatusCode() == 200){
				JSONObject resultObject = null;
				try{
					// Only the first line of the body is parsed, so a reply spread over several
					// lines fails to parse and the method returns null.
					BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent()), "UTF-8"));
					String line = br.readLine();
					resultObject = new JSONObject(line);
				}catch(Exception e){
					AccountManager.log("validateEmail :: Failed to handle json " + e);
					return null;
				}
				return resultObject;
			}
		}
		return null;
	}
	/**
	 * Registers given Google account with the Talrira account server
	 * @param id_token Google ID token
	 * @param client_id Google client id
	 * @return JSONObject with response
	 */
	public JSONObject registerGoogle(String id_token, String client_id){
		// Follows the same flow as registerFacebook, with the Google id token and client id as
		// credentials and auth_type "googletokenid".
		JSONObject data = new JSONObject();
		JSONObject authorization = new JSONObject();
		long time = System.currentTimeMillis();
		try {
			authorization.put("protocol_ver", getProtocolVersion());
			authorization.put("keyhash", getKeyHash(time));
			authorization.put("time", "" + time);
			authorization.put("auth_type","googletokenid");
			authorization.put("id_token", id_token);
			authorization.put("client_id", client_id);
			authorization.put("device_guid", getDeviceGUID());
			authorization.put("bid", "");
			authorization.put("advid", "");
			data.put("auth", authorization);
		} catch (Exception e) {
			AccountManager.log("RegisterGoogle :: JSON ERROR " + e);
		}
		HttpResponse response = httpPost("api/register_google", data);
		if(response == null){
			return null;
		}else{
			if(response.getStatusLine().getStatusCode() == 200){
				JSONObject resultObject = null;
				try{
					// Reads a single line of the reply, so the JSON must arrive on one line.
					BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent()), "UTF-8"));
					String line = br.readLine();
					resultObject = new JSONObject(line);
				}catch(Exception e){
					AccountManager.log("validateEmail :: Failed to handle json " + e);
					return null;
				}
				return resultObject;
			}
		}
		return null;
	}
	
	/**
	 * Always signs as FACEBOOK, so authToken must be the Facebook token, and the email is not
	 * sent. Only version goes under the application id. Returns true only on a 200 answer.
	 */
	public boolean refreshFacebookFriends(String bid,String email,String authToken,String globalGUID){
		try {
			JSONObject data = new JSONObject();
			JSONObject content = new JSONObject();
			content.put("version", getProtocolVersion());
			data.put(getApplicationID(), content);
			// Called after version is in content, so the hmac covers it.
			fillAuthorizationData(AccountManager.AccountID.FACEBOOK,data, content, email,authToken,bid,globalGUID);
			HttpResponse result = httpPost("api/refresh_fb_friends", data);
			if(result == null){
				return false;
			}
			AdUtils.log("Response code is " + result.getStatusLine().getStatusCode());
			if(result.getStatusLine().getStatusCode() == 200){
				return true;
			}
			return false;
		} catch (Exception e) {
			AdUtils.log("error: " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * accountID selects the auth type. Types other than TALRIRA and FACEBOOK send no "auth"
	 * object.
	 */
	public JSONObject getFriends(AccountManager.AccountID accountID,String bid,String email,String authToken,String globalGUID){
		try {
			JSONObject data = new JSONObject();
			JSONObject content = new JSONObject();
			content.put("version", getProtocolVersion());
			data.put(getApplicationID(), content);
			fillAuthorizationData(accountID,data, content, email,authToken,bid,globalGUID);
			// The reply's first line is parsed into the returned object. A null response, a parse
			// failure or any other exception yields null.
			HttpResponse result = httpPost("api/get_friends", data);
			if(result == null){
				return null;
			}
			AdUtils.log("Response code is " + result.getStatusLine().getStatusCode());
			if(result.getStatusLine().getStatusCode() == 200){
				BufferedReader br = new BufferedReader(new InputStreamReader((result.getEntity().getContent()), "UTF-8"));
				String line = br.readLine();
				JSONObject resultObject = new JSONObject(line);
				return resultObject;
			}
		} catch (Exception e) {
			AdUtils.log("error: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Sends the same body shape as getFriends, posted to api/get_friend_requests. It returns the
	 * parsed first line of the reply, or null on any failure.
	 */
	public JSONObject getFriendRequests(AccountManager.AccountID accountID,String bid,String email,String authToken,String globalGUID){
		try {
			JSONObject data = new JSONObject();
			JSONObject content = new JSONObject();
			content.put("version", getProtocolVersion());
			data.put(getApplicationID(), content);
			fillAuthorizationData(accountID,data, content, email,authToken,bid,globalGUID);
			HttpResponse result = httpPost("api/get_friend_requests", data);
			if(result == null){
				return null;
			}
			AdUtils.log("Response code is " + result.getStatusLine().getStatusCode());
			if(result.getStatusLine().getStatusCode() == 200){
				BufferedReader br = new BufferedReader(new InputStreamReader((result.getEntity().getContent()), "UTF-8"));
				String line = br.readLine();
				JSONObject resultObject = new JSONObject(line);
				return resultObject;
			}
		} catch (Exception e) {
			AdUtils.log("error: " + e.getMessage());
		}
		return null;
	}
	
	public boolean declineFriendRequest(AccountManager.AccountID accountID,String bid,String email,String authToken,String globalGUID,String friendGlobalGUID){
		// friendGlobalGUID names the other user; the remaining arguments are passed unchanged into
		// the signed auth object.
		return postFriendAction("api/decline_friend_request", accountID, bid, email, authToken, globalGUID, friendGlobalGUID);
	}
	
	public boolean acceptFriendRequest(AccountManager.AccountID accountID,String bid,String email,String authToken,String globalGUID,String friendGlobalGUID){
		return postFriendAction("api/accept_friend_request", accountID, bid, email, authToken, globalGUID, friendGlobalGUID);
	}
	
	/**
	 * addFriendRequest and addFriend send identical bodies and differ only in the api path.
	 */
	public boolean addFriendRequest(AccountManager.AccountID accountID,String bid,String email,String authToken,String globalGUID,String friendGlobalGUID){
		return postFriendAction("api/add_friend_request", accountID, bid, email, authToken, globalGUID, friendGlobalGUID);
	}
	
	public boolean addFriend(AccountManager.AccountID accountID,String bid,String email,String authToken,String globalGUID,String friendGlobalGUID){
		return postFriendAction("api/add_friend", accountID, bid, email, authToken, globalGUID, friendGlobalGUID);
	}
	
	public boolean removeFriend(AccountManager.AccountID accountID,String bid,String email,String authToken,String globalGUID,String friendGlobalGUID){
		return postFriendAction("api/remove_friend", accountID, bid, email, authToken, globalGUID, friendGlobalGUID);
	}
	
	/**
	 * Decline, accept, add and remove share one shape: version and friend_global_guid under the
	 * application id, with the auth object alongside it. True only on a 200 answer.
	 */
	private boolean postFriendAction(String path,AccountManager.AccountID accountID,String bid,String email,String authToken,String globalGUID,String friendGlobalGUID){
		try {
			JSONObject myData = new JSONObject();
			JSONObject data = new JSONObject();
			
			data.put("version", getProtocolVersion());
			data.put("friend_global_guid", friendGlobalGUID);
			myData.put(getApplicationID(), data);
			// Called only after friend_global_guid is set, so the hmac covers the friend id along
			// with version.
			fillAuthorizationData(accountID,myData, data, email, authToken, bid, globalGUID);
			HttpResponse result = httpPost(path, myData);
			if(result == null){
				return false;
			}
			AdUtils.log("Response code is " + result.getStatusLine().getStatusCode());
			if(result.getStatusLine().getStatusCode() == 200){
				return true;
			}
		} catch (Exception e) {
			AdUtils.log("error: " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Invite links always use TALRIRA token auth, whatever the caller's account type.
	 */
	public JSONObject getInviteLink(String bid,String email,String authToken,String globalGUID){
		try {
			JSONObject myData = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("version", getProtocolVersion());
			myData.put(getApplicationID(), data);
			
			fillAuthorizationData(AccountManager.AccountID.TALRIRA, myData, data, email, authToken, bid, globalGUID);
			// Only version sits under the application id. The reply's first line is parsed and
			// returned, or null on failure.
			HttpResponse result = httpPost("api/get_inv_lnk", myData);
			if(result == null){
				return null;
			}
			AdUtils.log("Response code is " + result.getStatusLine().getStatusCode());
			if(result.getStatusLine().getStatusCode() == 200){
				BufferedReader br = new BufferedReader(new InputStreamReader((result.getEntity().getContent()), "UTF-8"));
				String line = br.readLine();
				JSONObject resultObject = new JSONObject(line);
				return resultObject;
			}
		} catch (Exception e) {
			AdUtils.log("error: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * invite_code is put into content before signing, so the hmac covers it. Like getInviteLink,
	 * it always signs as TALRIRA and returns the parsed first line or null.
	 */
	public JSONObject useInviteLink(String bid,String email,String authToken,String globalGUID,String inviteCode){
		try {
			JSONObject myData = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("version", getProtocolVersion());
			data.put("invite_code", inviteCode);
			myData.put(getApplicationID(), data);
			
			fillAuthorizationData(AccountManager.AccountID.TALRIRA, myData, data, email, authToken, bid, globalGUID);
			HttpResponse result = httpPost("api/use_inv_lnk", myData);
			if(result == null){
				return null;
			}
			AdUtils.log("Response code is " + result.getStatusLine().getStatusCode());
			if(result.getStatusLine().getStatusCode() == 200){
				BufferedReader br = new BufferedReader(new InputStreamReader((result.getEntity().getContent()), "UTF-8"));
				String line = br.readLine();
				JSONObject resultObject = new JSONObject(line);
				return resultObject;
			}
		} catch (Exception e) {
			AdUtils.log("error: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Posts only version under the application id to api/friends_updated with TALRIRA auth. It
	 * returns the parsed first line of the reply, or null on any failure.
	 */
	public JSONObject getTimeFriendsUpdated(String bid,String email,String authToken,String globalGUID){
		try {
			JSONObject myData = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("version", getProtocolVersion());
			myData.put(getApplicationID(), data);
			
			fillAuthorizationData(AccountManager.AccountID.TALRIRA, myData, data, email, authToken, bid, globalGUID);
			HttpResponse result = httpPost("api/friends_updated", myData);
			if(result == null){
				return null;
			}
			AdUtils.log("Response code is " + result.getStatusLine().getStatusCode());
			if(result.getStatusLine().getStatusCode() == 200){
				BufferedReader br = new BufferedReader(new InputStreamReader((result.getEntity().getContent()), "UTF-8"));
				String line = br.readLine();
				JSONObject resultObject = new JSONObject(line);
				return resultObject;
			}
		} catch (Exception e) {
			AdUtils.log("error: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Sends only items whose getIsUpdated is true. Indexes 0 to 3 go out as data_0 to data_3, and
	 * index 4 onward as p_data_0 upward, so index 5 becomes p_data_1. Each value is URL-encoded
	 * first.
	 */
	public boolean updateData(AccountManager.AccountID accountID,DataStorageItem[] data,String email,String authToken,String bid,String globalGUID){
		try {
			JSONObject myData = new JSONObject();
			JSONObject content = new JSONObject();
			
			content.put("version", getProtocolVersion());
			boolean atLeastOneChanged = false;
			// first four items are public data, the rest private data
			for(int i=0; i<data.length;i++){
				if(i < 4){
					if(data[i].getIsUpdated()){
						content.put("data_" + i, encodeString(data[i].getData()));
						atLeastOneChanged = true;
					}
				}else{
					if(data[i].getIsUpdated()){
						content.put("p_data_" + (i-4), encodeString(data[i].getData()));
						atLeastOneChanged = true;
					}
				}
			}
			// With nothing changed, no request is made and true is returned, so an array with no
			// updated items, or an empty one, counts as success.
			if(atLeastOneChanged == false){
				return true;
			}
			// Signs content only after the loop has added every changed item. Placing content
			// under the application id afterwards does not change the text that was signed.
			fillAuthorizationData(accountID,myData, content, email, authToken, bid, globalGUID);
			myData.put(getApplicationID(), content);
			AccountManager.log("app id " + getApplicationID());
			
			HttpResponse result = httpPost("api/update", myData);
			if(result == null){
				return false;
			}
			// Success means a 200 answer; the reply body is not parsed here.
			if(result.getStatusLine().getStatusCode() == 200){
				new BufferedReader(new InputStreamReader((result.getEntity().getContent()), "UTF-8"));
				return true;
			}
			return false;
			
			
		}catch(Exception ex){
			// A null array or a null element throws inside the loop and ends here as false.
			AdUtils.log("error: " + ex.getMessage());
		}
		return false;
	}
	
	/**
	 * Requests slot dataIndex for the caller only: the list holds one entry with the caller's bid
	 * and globalGUID as id. For dataIndex 2 the content gets
	 * "data_2":[{"bid":bid,"id":globalGUID}].
	 */
	public JSONObject fetchPublicData(AccountManager.AccountID accountID,int dataIndex,String bid,String email,String authToken,String globalGUID){
		try {
			JSONObject myData = new JSONObject();
			JSONObject personData = new JSONObject();
			JSONObject content = new JSONObject();
			JSONArray dataList = new JSONArray();
			
			
			content.put("version", getProtocolVersion());
			personData.put("bid", bid);
			Utils.sha256Hash(email);
			personData.put("id", globalGUID);
			dataList.put(0, personData);
			content.put("data_"+dataIndex, dataList);
			myData.put(getApplicationID(), content);
			
			// fillAuthorizationData runs after the request list is in content, so the hmac covers
			// which slot and which person are asked for.
			fillAuthorizationData(accountID,myData, content, email, authToken, bid, globalGUID);
			
			HttpResponse result = httpPost("api/fetch", myData);
			if(result == null){
				return null;
			}
			AdUtils.log("Response code is " + result.getStatusLine().getStatusCode());
			if(result.getStatusLine().getStatusCode() == 200){
				BufferedReader br = new BufferedReader(new InputStreamReader((result.getEntity().getContent()), "UTF-8"));
				String line = br.readLine();
				JSONObject resultObject = new JSONObject(line);
				return resultObject;
			}
		} catch (Exception e) {
			AdUtils.log("error: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Works like fetchPublicData but lists one entry per gid. bids pairs with gid by index and may
	 * be null, which gives every entry an empty bid. If bids is non-null it must be at least as
	 * long as gid; otherwise the index error is caught and the method returns null.
	 */
	public JSONObject fetchPublicDataByList(AccountManager.AccountID accountID,int dataIndex,String bid,String email,String authToken,String globalGUID,String[] gid,String[] bids){
		try {
			JSONObject myData = new JSONObject();
			JSONObject content = new JSONObject();
			JSONArray dataList = new JSONArray();
			
			
			content.put("version", getProtocolVersion());
			
			// An empty gid array sends an empty list under data_<dataIndex>.
			for(int i=0; i<gid.length;i++){
				JSONObject id = new JSONObject();
				// An empty string in bids also yields an empty bid. A null element throws, and the
				// method returns null.
				if(bids != null && (bids[i].length() != 0)){
					id.put("bid", bids[i]);
				}else{
					id.put("bid", "");
				}
				
				id.put("id", gid[i]);
				dataList.put(i, id);
			}
			
			content.put("data_"+dataIndex, dataList);
			myData.put(getApplicationID(), content);
			
			fillAuthorizationData(accountID,myData, content, email, authToken, bid, globalGUID);
			
			HttpResponse result = httpPost("api/fetch", myData);
			if(result == null){
				return null;
			}
			AdUtils.log("Response code is " + result.getStatusLine().getStatusCode());
			if(result.getStatusLine().getStatusCode() == 200){
				BufferedReader br = new BufferedReader(new InputStreamReader((result.getEntity().getContent()), "UTF-8"));
				String line = br.readLine();
				JSONObject resultObject = new JSONObject(line);
				return resultObject;
			}
		} catch (Exception e) {
			AdUtils.log("error: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Private slots are requested as "p_data":[dataIndex], so index 3 sends [3], instead of a key
	 * per slot as in the public fetch.
	 */
	public JSONObject fetchPrivateData(AccountManager.AccountID accountID,int dataIndex,String bid,String email,String authToken,String globalGUID){
		try {
			JSONObject myData = new JSONObject();
			JSONObject personData = new JSONObject();
			JSONObject content = new JSONObject();
			JSONArray dataList = new JSONArray();
			
			content.put("version", getProtocolVersion());
			dataList.put(0, dataIndex);
			content.put("p_data", dataList);
			// content already holds p_data when signed, and it is placed under the application id
			// afterwards, which leaves the signed text unchanged.
			fillAuthorizationData(accountID,myData, content, email, authToken, bid, globalGUID);
			myData.put(getApplicationID(), content);
			
			HttpResponse result = httpPost("api/fetch", myData);
			if(result == null){
				return null;
			}
			AdUtils.log("Response code is " + result.getStatusLine().getStatusCode());
			if(result.getStatusLine().getStatusCode() == 200){
				BufferedReader br = new BufferedReader(new InputStreamReader((result.getEntity().getContent()), "UTF-8"));
				String line = br.readLine();
				JSONObject resultObject = new JSONObject(line);
				return resultObject;
			}
		} catch (Exception e) {
			AdUtils.log("error: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Validates device with the given activation code
	 * @param email
	 * @param activationCode
	 * @return JSONObject with response if 200 response, null if other
	 */
	public JSONObject validateDevice(String email,String activationCode){
		// Sends the activation code and email with auth_type "actcode". Like registerEmail, it has
		// a keyhash but no hmac, and it returns the parsed first line or null.
		JSONObject data = new JSONObject();
		JSONObject authorization = new JSONObject();
		long time = System.currentTimeMillis();
		try {	
			authorization.put("keyhash", getKeyHash(time));
			authorization.put("time", "" + time);
			authorization.put("device_guid", getDeviceGUID());
			authorization.put("auth_type","actcode");
			authorization.put("act_code", activationCode);
			authorization.put("email", email);
			authorization.put("protocol_ver", getProtocolVersion());
			data.put("auth", authorization);
		} catch (Exception e) {
			AccountManager.log("validateDevice :: JSON ERROR " + e);
		}
		HttpResponse response = httpPost("api/validate_device", data);
		if(response == null){
			return null;
		}else{
			if(response.getStatusLine().getStatusCode() == 200){
				JSONObject resultObject = null;
				try{
					// The single line read from the reply must hold the whole JSON object, or
					// parsing fails and null is returned.
					BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent()), "UTF-8"));
					String line = br.readLine();
					resultObject = new JSONObject(line);
				}catch(Exception e){
					AccountManager.log("validateEmail :: Failed to handle json " + e);
					return null;
				}
				return resultObject;
			}
		}
		return null;
	}
	
	/**
	 * Posts data.toString() as a JSON body to the base address plus URL, using a new client for
	 * each call. It returns the response only for status 200. Any other status, or any exception
	 * such as a network failure, yields null, which is why every caller treats null as failure.
	 */
	private HttpResponse httpPost(String URL,JSONObject data){
		try{
			DefaultHttpClient httpclient = new DefaultHttpClient();
	        // The base and the path are joined with no separator, so a base ending in '/' plus
	        // "api/fetch" gives a separate "api/fetch" segment.
	        HttpPost httppost = new HttpPost(mServerBaseAddress + URL);
	        httppost.addHeader("content-type", "application/json");

	        //Post Data
	        AccountManager.log("POST: " + mServerBaseAddress + URL);
	        StringEntity se = new StringEntity(data.toString());  
	        httppost.setEntity(se);
	        //Make POST request to the given URL
	        HttpResponse httpResponse = httpclient.execute(httppost);
	        AccountManager.log("Response code is " + httpResponse.getStatusLine().getStatusCode());
	       
	        // Callers therefore only ever receive 200 responses, with the body stream still unread
	        // for them to consume.
	        if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){return null;}
	        
	        return httpResponse;
		}catch(Exception e){
			AccountManager.log("Post exception: " + e);
		}
		return null;
	}
}
