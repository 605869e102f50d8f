/*
 * Runs Google Sign-In for the account layer and reports the outcome to a Handler. The constructor
 * builds a sign-in client that asks for email, ID token and server auth code, and logIn() launches
 * the sign-in screen from the Activity under RC_SIGN_IN. The host Activity must forward its
 * onActivityResult here. That call extracts the result and posts either a success message carrying
 * a LoginObject or a failure message to the handler.
 */
package com.talrira.fssdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleAccount implements IAccount {


    private Handler mMessageHandler;
    private Activity mActivity;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Request code that ties the sign-in activity result back to onActivityResult; results with
     * any other code are ignored there.
     */
    public static final int RC_SIGN_IN = 9001;

    private android.accounts.AccountManager mGoogleAccountManager;

    public GoogleAccount(Activity activity, Handler messageHandler, String clientId) {
        mActivity = activity;
        mMessageHandler = messageHandler;


        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(clientId)
                .requestServerAuthCode(clientId)
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }


    /**
     * The host Activity has to call this; handleSignInResult is reached only from here, so without
     * it the handler gets no login message.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            // Signed in successfully, pass the token and email to the handler.
            GoogleSignInAccount acct = result.getSignInAccount();

            LoginObject object;
            // A null sign-in account makes the getters below throw, which is caught and reported
            // as a failure message instead.
            try {
                String token = acct.getIdToken();
                String email = acct.getEmail();
                AdUtils.log("GOOGLE: idToken received");
                AdUtils.log("GOOGLE: authCode received");
                AdUtils.log("GOOGLE: email " + acct.getEmail());
                object = new LoginObject(token, email);
            } catch (Exception e) {
                AdUtils.log("GOOGLE Login failed " + e);
                mMessageHandler.sendEmptyMessage(AccountManager.MSG_TYPE_LOGIN_GOOGLE_FAILED);
                return;
            }

            AdUtils.log("GOOGLE Login success");

            // The handler receives what = MSG_TYPE_LOGIN_GOOGLE_SUCCESS with the LoginObject in
            // obj; a failure sends an empty message with no payload.
            Message m = new Message();
            m.what = AccountManager.MSG_TYPE_LOGIN_GOOGLE_SUCCESS;
            m.obj = object;
            mMessageHandler.sendMessage(m);
        } else {
            AdUtils.log("GOOGLE Login failed " + result.getStatus());
            mMessageHandler.sendEmptyMessage(AccountManager.MSG_TYPE_LOGIN_GOOGLE_FAILED);
        }
    }

    @Override
    public void logIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void logOut() {
        mGoogleApiClient.disconnect();
    }

}
