/*
 * Gates entry to the game behind runtime permissions for phone state and external storage. On
 * first launch, tracked by a FIRST flag in the private "share" preferences, an explanation dialog
 * leads to CheckPermission; later launches call it at once. CheckPermission requests whatever is
 * ungranted. The result callback either enters the game or shows the missing-permission dialog,
 * which closes the activity, asks again, or opens the app settings page, whose return runs
 * CheckPermission again. EnterGame clears the first-run flag and starts UnityPlayerNativeActivity.
 */
package com.torbezo.meisyosangokushi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;

public class PermissionActivity extends Activity {

    // 名将三国に必要な権限を確認
    static final String[] requestPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // 権限の説明
    String permissionInfo =
        "権限の許可\n【発信および発着信の管理】\n　お問い合わせ対応に際し" +
        "必要端末情報を収集するためにのみ使用し、\n　発信と発着信には" +
        "影響を与えません。\n\n【ご利用の端末上の写真、メディア、ファ" +
        "イルへのアクセス】\n　ゲームをインストール、進捗を保存するために" +
        "のみ使用し、\n　ご利用端末上の写真、メディア、ファイルには影響" +
        "を与えません。";

    // 権限が許可されていない場合
    String permissionMissing =
        "名将三国に必要な権限が許可されていないため、\n起動できません。" +
        "設定より必要な権限を許可してください。";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初回起動を判定
        SharedPreferences data = getSharedPreferences("share", Context.MODE_PRIVATE);
        // The default of true makes a fresh install, or cleared app data, count as the first run;
        // EnterGame writes false.
        boolean bFirst = data.getBoolean("FIRST", true);
        if(bFirst){
            Log.i("", "first run");
            // 権限と説明を確認ダイアログ
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setTitle("");
            builder.setMessage(permissionInfo);
            // Without cancelling, back or outside taps cannot dismiss the dialog, so the confirm
            // button is the way on to CheckPermission.
            builder.setCancelable(false);
            builder.setNegativeButton("確認", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 確認ボタン
                    CheckPermission();
                }
            });
            builder.create();
            builder.show();
        }else{
            Log.i("UNITY", "not first run");
            // 権限チェック
            CheckPermission();
        }
    }

    public void EnterGame()
    {
        SharedPreferences data = getSharedPreferences("share", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the game activity starts and
        // later launches skip the explanation dialog.
        data.edit().putBoolean("FIRST", false).commit();
        Intent intent = new Intent(PermissionActivity.this, UnityPlayerNativeActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the entries of requestPermissions not yet granted, in array order, or an empty list
     * when all are granted; returns null as soon as a permission check throws a RuntimeException.
     */
    public static ArrayList<String> getNoGrantedPermission(Activity activity, boolean isShouldRationale) {

        ArrayList<String> permissions = new ArrayList<>();

        for (int i = 0; i < requestPermissions.length; i++) {
            String requestPermission = requestPermissions[i];

            try {
                if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(activity, requestPermission)) {
                    Log.i("permission", "getNoGrantedPermission ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED:" + requestPermission);
                    permissions.add(requestPermission);
                }
            } catch (RuntimeException e) {
                Log.e("permission", "RuntimeException:" + e.getMessage());
                return null;
            }
        }

        return permissions;
    }

    // 権限の有無を判定する
    public void CheckPermission() {

        // Below API 23 permissions are granted at install time, so older devices go straight to
        // EnterGame.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Log.d("permission", "CheckPermission ");
            ArrayList<String> permissions = getNoGrantedPermission(this, false);
            if (permissions.size() > 0) {
                Log.d("permission", "CheckPermission 1 " + permissions.size());
                // Request code 1 routes the answer to onRequestPermissionsResult; returning here
                // keeps EnterGame from running while the system prompt is open.
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
                return;
            }

            ArrayList<String> shouldRationalePermissions = getNoGrantedPermission(this, true);
            if (shouldRationalePermissions.size() > 0) {
                Log.d("permission", "CheckPermission 2 " + shouldRationalePermissions.size());
                showMissingPermissionDialog(shouldRationalePermissions);
                return;
            }
        }
        EnterGame();
    }

    // 権限の認可が結果を取得
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("permission", "onRequestPermissionsResult ");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request returns empty arrays: what is still not granted is missing.
        ArrayList<String> noGrantedPermissions = grantResults.length == 0 ? getNoGrantedPermission(this, false) : new ArrayList<>();
        // grantResults[i] answers permissions[i]; with READ_PHONE_STATE granted and
        // WRITE_EXTERNAL_STORAGE denied, only WRITE_EXTERNAL_STORAGE is collected and the missing
        // dialog is shown instead of the game.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                noGrantedPermissions.add(permissions[i]);
            }
        }
        if (noGrantedPermissions.size() > 0) {
            showMissingPermissionDialog(noGrantedPermissions);
        } else {
            EnterGame();
        }
    }

    // アプリ設定画面を開く
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI holding this app's own package name makes the settings action open this
        // app's details page, where permissions can be switched on.
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 9990);
    }

    // 未許可権限確認
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored: leaving the settings page by any route re-runs the full
        // check, so permissions granted there let the game start.
        if (9990 == requestCode) {
            CheckPermission();
        }
    }

    // 不足している権限を表示する
    public void showMissingPermissionDialog(ArrayList<String> permissions) {

        final ArrayList<String> missingPermissions = permissions;

        // 確認ダイアログ
        showMessageOKCancel(permissionMissing, new DialogInterface.OnClickListener() {
            // Passed as okListener, which showMessageOKCancel binds to the 取消 button, so this
            // closes the activity without entering the game.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // キャンセルボタン
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 設定ボタン
                String[] tempPermArr = missingPermissions.toArray(new String[missingPermissions.size()]);
                boolean gotoAppSetting = false;
                Log.d("permission", "showMessageOKCancel requestPermissions" );
                for(int i=0; i<tempPermArr.length; i++) {
                    // A false rationale for a denied permission means the system prompt will no
                    // longer appear, as after the user chose not to be asked again; one such
                    // permission sends the user to settings.
                    boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, tempPermArr[i]);
                    if(!rationale) {
                        gotoAppSetting = true;
                        break;
                    }
                }
                if(gotoAppSetting) {
                    goToAppSetting();
                } else {
                    // Every permission still allows the prompt, so ask again; the answer returns
                    // to onRequestPermissionsResult with request code 1.
                    ActivityCompat.requestPermissions(PermissionActivity.this, tempPermArr, 1);
                }
            }
        });
    }

    /**
     * Binds okListener to the positive 取消 button and cancelListener to the negative 設定 button;
     * back and outside taps cannot cancel the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogCustom);
        builder.setTitle("");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("取消", okListener);
        builder.setNegativeButton("設定", cancelListener);
        builder.create();
        builder.show();
    }
}
