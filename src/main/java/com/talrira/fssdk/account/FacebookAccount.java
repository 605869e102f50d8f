/*
 * Signs a user in with Facebook and reports each login outcome twice: as a Message to the supplied
 * handler and, when one is set, to the AccountListener. The constructor initializes the SDK if
 * needed, registers login callbacks on a CallbackManager, and starts watching the current access
 * token. logIn either reuses a valid cached token or opens the read-permission login. The
 * activity's result must be forwarded through onActivityResult for those callbacks to fire. A
 * successful login then fetches the profile in requestData, and its email goes into the
 * LoginObject sent with the success message.
 */
package com.talrira.fssdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook implementation of IAccount
 */

public class FacebookAccount implements IAccount {
    private Activity mActivity;
    /**
     * Fixed to FACEBOOK and passed to every listener callback so receivers can tell which account
     * reported.
     */
    private AccountManager.AccountID mAccountID = AccountManager.AccountID.FACEBOOK;
    private AccountListener mAccountListener;
    private AccessTokenTracker mAccessTokenTracker;
    /**
     * Local copy of the current token, seeded in the constructor and replaced by the tracker;
     * logIn reads it to decide whether a real login is needed.
     */
    private AccessToken mAccessToken;
    /**
     * Used without null checks in every callback, so it must be non-null.
     */
    private Handler mAccountMessageHandler;
    /**
     * Set only from the profile fetched in requestData; it stays null on the cached-token path.
     */
    private String mEmail;
    private CallbackManager mCallbackManager;

    public FacebookAccount(Activity parent, AccountListener listener, Handler messageHandler) {
        mActivity = parent;
        mAccountListener = listener;
        // Initializes the SDK only if it has not been initialized yet, so constructing a second
        // instance does not repeat it.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(mActivity);
        }
        AccountManager.log("SIGNATURE: " + FacebookSdk.getApplicationSignature(parent));
        mAccountMessageHandler = messageHandler;
        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(mCallbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AccountManager.log("Facebook login success " + loginResult);
                    // Success is not reported here; it is reported only after the profile request
                    // completes, and that request can still fail the login.
                    requestData();
                }

                @Override
                public void onCancel() {
                    /* Send message to handler */
                    mAccountMessageHandler.sendEmptyMessage(AccountManager.MSG_TYPE_LOGIN_FACEBOOK_FAIL);
                    AccountManager.log("Facebook login cancel");
                    if (mAccountListener != null)
                        mAccountListener.onLoginCancelled(mAccountID);
                }

                @Override
                public void onError(FacebookException e) {
                    /* Send message to handler */
                    AccountManager.log("Facebook login error " + e);
                    // The exception is only logged; listeners receive the generic
                    // ERROR_CODE_UNKNOWN.
                    mAccountMessageHandler.sendEmptyMessage(AccountManager.MSG_TYPE_LOGIN_FACEBOOK_FAIL);
                    if (mAccountListener != null)
                        mAccountListener.onLoginError(mAccountID, AccountManager.ERROR_CODE_UNKNOWN);
                }
            });
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken
                currentAccessToken) {
                // Posts the new token string, or null when the token was cleared, for example
                // after logOut, so the handler can follow token changes.
                mAccessToken = currentAccessToken;
                Message accountMessage = new Message();
                accountMessage.what = AccountManager.MSG_TYPE_FACEBOOK_ACCESS_TOKEN_CHANGED;
                if (mAccessToken == null )
                    accountMessage.obj = null;
                else
                    accountMessage.obj = mAccessToken.getToken();
                mAccountMessageHandler.sendMessage(accountMessage);
            }
        };
        // The tracker reports only later changes, so the token already present at construction is
        // read directly.
        mAccessToken = AccessToken.getCurrentAccessToken();
    }

    @Override
    public void logIn() {
        // With no token, or an expired one, the login flow opens and its result comes back through
        // the registered callback.
        if (mAccessToken == null || mAccessToken.isExpired()) {
            AccountManager.log("logging in");
            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "user_friends", "email"));
        } else {
            AccountManager.log("Token exists, don't do real login");
            // No profile is fetched on this path, so the LoginObject carries a null email.
            LoginObject loginObj = new LoginObject(mAccessToken.getToken(),null);
            Message message = new Message();
            message.what = AccountManager.MSG_TYPE_LOGIN_FACEBOOK_SUCCESS;
            message.obj = loginObj;
            mAccountMessageHandler.sendMessage(message);
            if (mAccountListener != null) {
                // Here success is reported synchronously, inside logIn itself, unlike the
                // asynchronous path through requestData.
                mAccountListener.onLoginSuccess(mAccountID, AccountManager.NOTIFICATION_LOGGED_IN);
            }
        }
    }

    public void logOut() {
        // Clearing the login also clears the current token, which triggers the tracker and posts a
        // null token message.
        LoginManager.getInstance().logOut();
    }

    /**
     * Must be called from the hosting activity's onActivityResult; otherwise the login callbacks
     * registered in the constructor never run.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void requestData(){
        // Uses the SDK's current token rather than mAccessToken, and the result arrives later in
        // onCompleted.
        GraphRequest request = GraphRequest.newMeRequest(
            AccessToken.getCurrentAccessToken(),
            new GraphRequest.GraphJSONObjectCallback()
            {
                @Override
                public void onCompleted(JSONObject object,GraphResponse response)
                {
                    // The response has no JSON object when the request failed, and that case falls
                    // through to the failure branch below.
                    JSONObject json = response.getJSONObject();
                    if(json != null) {
                        try {
                            AccountManager.log("FACEBOOK, got " + json.toString());
                            // Email and friends are optional: they are missing when the user did not
                            // grant them, and the login then goes on with a null email. getString
                            // throws if id or name is missing, and the login then fails.
                            String mail = json.optString("email", null);
                            String id = json.getString("id");
                            String name = json.getString("name");
                            mEmail = mail;
                            JSONObject friends = json.optJSONObject("friends");
                            JSONArray friendsList = friends == null ? null : friends.optJSONArray("data");
                            int count = 0;
                            if (friendsList != null)
                                count = friendsList.length();

                            AccountManager.log("Own data: mail " + mail + " name " + name +
                                " ID: " + id);
                            // The token is read again here, after the profile arrived, so the
                            // message carries whatever token is current at that moment.
                            String accessToken = AccessToken.getCurrentAccessToken().getToken();
                            AccountManager.log("Facebook Access token received");
                            LoginObject loginObj = new LoginObject(accessToken, mEmail);

                            Message message = new Message();
                            message.what = AccountManager.MSG_TYPE_LOGIN_FACEBOOK_SUCCESS;
                            message.obj = loginObj;
                            mAccountMessageHandler.sendMessage(message);
                            if (mAccountListener != null)
                                mAccountListener.onLoginSuccess(mAccountID, AccountManager.NOTIFICATION_LOGGED_IN);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Clearing json routes a parse failure into the same failure report as
                            // a missing response.
                            json = null;
                        }
                    }
                    // No profile, for example after a network error, fails the login.
                    if (json == null) {
                        mAccountMessageHandler.sendEmptyMessage(AccountManager.MSG_TYPE_LOGIN_FACEBOOK_FAIL);
                        if (mAccountListener != null)
                            mAccountListener.onLoginError(mAccountID, AccountManager.ERROR_CODE_UNKNOWN);
                    }
                }
            });
        Bundle parameters = new Bundle();
        // The profile is requested with these fields, and email and friends appear only when the
        // matching permissions were granted at login.
        parameters.putString("fields", "id,name,link,email,picture,friends");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
