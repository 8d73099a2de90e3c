package com.example.myapplication;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import app.installer.ApkInstaller;

import com.gallenex.antiterroristsquadshooting.R;

import unnamed.Bootstrap;

public class MainActivity extends Activity {

    public static String targetPackage;
    public static int targetVersionCode;
    public Activity activity;

    public String[] storagePermissions = new String[]
            {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
    public AlertDialog permissionDialog;

    public void launchInstaller() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) {
            AssetManager assetManager = this.activity.getAssets();
            try {
                if(ApkInstaller.containsString(assetManager.list(""), "install_mod.apk")) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.choose_message))
                            .setCancelable(false)
                            .setPositiveButton(R.string.choose_button_mod, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ApkInstaller.startInstall(activity, assetManager, true);
                                }
                            })
                            .setNegativeButton(R.string.choose_button_original, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ApkInstaller.startInstall(activity, assetManager, false);
                                }
                            }).create().show();
                    return;
                }
            } catch (Exception e) {
                Log.e(getPackageName() + ":savemessages", "Message: " + e.getMessage());
                e.printStackTrace();
            }
            ApkInstaller.startInstall(this, assetManager, false);
        } else {
            startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName()))),
                    1234
            );
        }
    }

    public boolean hasStoragePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (this.permissionDialog == null) {
                permissionDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_reason_title)
                        .setMessage(Html.fromHtml(getString(R.string.permission_reason_message)))
                        .setCancelable(false)
                        .setPositiveButton(R.string.permission_reason_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    requestPermissions(storagePermissions, 1);
                                dialog.dismiss();
                            }
                        }).create();
            }
            this.showPermissionDialog();
            return false;
        } else {
            return true;
        }
    }

    public void showPermissionDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            this.permissionDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (requestCode == 1234)
                this.launchInstaller();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        this.activity = this;
        targetPackage = "com.gallenex.antiterroristsquadshooting";
        targetVersionCode = 38;
        boolean gameInstalled = false;
        if (getSharedPreferences("savegame", Context.MODE_PRIVATE).getBoolean(getSaveKey(), false)) {
            PackageManager pm = this.getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(targetPackage, 0);
                gameInstalled = info.versionCode == targetVersionCode;
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        if (gameInstalled) {
            Toast.makeText(this, getString(R.string.delete_installer), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            this.startActivity(intent);
            this.finish();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.hasStoragePermissions()) {
            this.launchInstaller();
        }
        Bootstrap.init(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                String perm = permissions[i];
                int res = grantResults[i];
                if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        this.showPermissionDialog();
                    }
                }
            }
            if (granted)
                this.launchInstaller();
        }
    }

    public static String getSaveKey() {
        return MainActivity.targetPackage + "_" + MainActivity.targetVersionCode;
    }
}
