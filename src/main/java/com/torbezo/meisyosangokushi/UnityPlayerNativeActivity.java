package com.torbezo.meisyosangokushi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game screen: hosts the Unity player and hands activity results on to the plug-ins.
 */
public class UnityPlayerNativeActivity extends Activity {

    protected UnityPlayer mUnityPlayer;
    private GoogleIab mGoogleIab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player makes this screen UnityPlayer.currentActivity, where GoogleIab shows its alerts.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        mGoogleIab = GoogleIab.InitGoogleIab(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mGoogleIab.handleActivityResult(requestCode, resultCode, data);
        GooglePlusHelper.getInstance().handleActivityResult(requestCode, resultCode, data);
        TwitterShareUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        mGoogleIab.onDestory();
        super.onDestroy();
    }
}
