/*
 * Runs Google sign-in for Unity through an eagerly created singleton. init must run first, because
 * it builds the GoogleApiClient that every other method uses, asking for the account ID and an ID
 * token. LoginIn and Bind start the sign-in activity with RC_SIGN_IN. The host forwards the result
 * to handleActivityResult, which sends uid and token JSON to the Unity object "Gloabls". mState
 * records the last request, and when Bind or UnBind find the client disconnected they call
 * connect. onConnected then calls the method matching mState again, now with a connected client.
 */
package com.torbezo.meisyosangokushi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GooglePlusHelper implements  GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener
{
    private static GooglePlusHelper instance  = new GooglePlusHelper();
    private GoogleApiClient        mGoogleApiClient;
    // 0 = login, 1 = logout, 2 = bind, 3 = unbind
    private int                    mState     = 0;
    /**
     * Matched in handleActivityResult to pick out sign-in results from other activity results.
     */
    private static final int RC_SIGN_IN    = 11001;
    private Activity mActivity;

    public static GooglePlusHelper getInstance()
    {
        if (instance == null)
        {
            instance = new GooglePlusHelper();
        }
        return instance;
    }

    public void init(Activity activity)
    {
        mActivity = activity;
        // The ID token is requested for the server client ID read from the app's string resources.
        GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestId().requestIdToken(activity.getString(R.string.google_server_client_id));
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Auth.GOOGLE_SIGN_IN_API, gso.build()).build();
    }

    /**
     * Only a successful sign-in sends anything to Unity. A failure is logged and produces no
     * message.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i("GooglePlusHelper", "requestCode==" + requestCode + ",resultCode==" + resultCode + ",data==" + data);
        if (requestCode == RC_SIGN_IN)
        {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.i("GooglePlusHelper", "GoogleSignInResult:" + result.isSuccess());
            if (result.isSuccess())
            {
                GoogleSignInAccount acct = result.getSignInAccount();
                // The account ID is sent as uid and the requested ID token as token.
                SendSuccessLogin(acct.getId(),acct.getIdToken());
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        Log.i("GooglePlusHelper","onConnected");
        // State 0 has no case, because LoginIn starts sign-in itself. States 1 to 3 re-run their
        // operation once a connection completes, including a reconnect after suspension.
        switch (mState)
        {
            case 1:
                Logout();
                break;
            case 2:
                Bind();
                break;
            case 3:
                UnBind();
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Log.i("GooglePlusHelper","onConnectionFailed");
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // Reconnecting immediately means onConnected replays the current mState when the
        // connection returns.
        mGoogleApiClient.connect();
    }

    private void SendFailLogin()
    {

    }

    /**
     * mState 2 reports the result as OnUserBind. States 0, 1 and 3 all report it as OnUserLogin.
     */
    private void SendSuccessLogin(String uid,String token)
    {
        Log.i("GooglePlusHelper","SendSuccessLogin:uid:" + uid + " token:" + token);
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("token", token);
            json.put("type", "google");
        }
        catch (Exception e){ e.printStackTrace(); }
        if (mState == 2) UnityPlayer.UnitySendMessage("Gloabls" , "OnUserBind"   , json.toString() );
        else                         UnityPlayer.UnitySendMessage("Gloabls" , "OnUserLogin"  , json.toString() );
    }

    private void SendSuccessLogout()
    {
        // Sent with an empty string as its argument.
        UnityPlayer.UnitySendMessage("Gloabls","OnUserLogout","");
    }

    /**
     * mState 0 keeps onConnected from repeating anything. The sign-in activity starts right after
     * connect is called, without waiting for the connection.
     */
    public void LoginIn()
    {
        Log.i("GooglePlusHelper","LoginIn");
        mState = 0;
        if (mGoogleApiClient.isConnected()) mGoogleApiClient.disconnect();
        mGoogleApiClient.connect();
        mActivity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN);
    }

    /**
     * OnUserLogout is sent at once, whether or not the client was connected and before signOut
     * completes. When connected, the client is disconnected inside the signOut callback.
     */
    public void Logout()
    {
        Log.i("GooglePlusHelper", "Logout");
        mState = 1;
        if (mGoogleApiClient.isConnected())
        {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>()
            {
                @Override
                public void onResult(Status status)
                {
                    mGoogleApiClient.disconnect();
                }
            });
        }
        SendSuccessLogout();
    }

    /**
     * When connected, the client signs out first and only then opens sign-in, so Unity gets
     * OnUserBind for whichever account the user picks. When not connected, connect triggers
     * onConnected, which calls Bind again.
     */
    public void Bind()
    {
        Log.i("GooglePlusHelper","Bind");
        mState = 2;
        if (mGoogleApiClient.isConnected())
        {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>()
            {
                @Override
                public void onResult(Status status)
                {
                    mActivity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN);
                }
            });
        }
        else mGoogleApiClient.connect();

    }
    /**
     * Follows Bind's connect-then-retry pattern, but after signing out it disconnects, and nothing
     * is sent to Unity.
     */
    public void UnBind()
    {
        mState = 3;
        Log.i("GooglePlusHelper","UnBind");
        if (mGoogleApiClient.isConnected())
        {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>()
            {
                @Override
                public void onResult(Status status)
                {
                    mGoogleApiClient.disconnect();
                }
            });
        }
        else mGoogleApiClient.connect();
    }
}
