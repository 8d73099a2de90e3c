/*
 * Prepares a game's data from the bundled assets, then copies out and installs an apk. The root
 * asset listing decides the path: a DATA.zip is unzipped straight to external storage; an Android
 * or android folder has its data files and obb trees copied into app folders; otherwise DATA_
 * parts are copied to the cache folder, joined into res.zip and unzipped. Each path runs on a
 * worker thread and reports progress and errors as Messages to a main-looper Handler, which alone
 * updates the views. A path that succeeds ends by copying modpak.apk into the cache folder, which
 * starts a countdown that opens the install.
 */
package com.belnotra.unzip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotra.unzip.utils.AssetsFileCopyUtils;
import com.belnotra.unzip.utils.FileUtils;
import com.belnotra.unzip.utils.HttpUtils;
import com.belnotra.unzip.utils.LogUtils;
import com.belnotra.unzip.utils.UnzipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnzipActivity extends Activity {
    /**
     * Root folder that both unzip paths extract into.
     */
    public static String SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Asset copied into DATA_COPY_PATH by copyAssetsApk; handleInstallApp installs it from that
     * same path.
     */
    public static String ASSETS_APK_NAME = "modpak.apk";

    private static final String TAG = "UnzipActivity";
    /**
     * Kept in step with mDataFilePaths: index i holds a part's asset name, and the path list holds
     * where that part is copied. Both follow the order of the asset listing, and mergeFiles joins
     * the parts in that order.
     */
    private List<String> mDataFileNames = new ArrayList<>();
    private List<String> mDataFilePaths = new ArrayList<>();
    private Button btnInstall;
    /**
     * Countdown in seconds before the install starts by itself; it is lowered once per
     * PREPARED_SUCCESS tick.
     */
    private int time = 5;
    /**
     * 开机logo大图是否显示
     */
    private RelativeLayout rlLogo;

    /**
     * Values of Message.what that the handler switches on. Each one is distinct, and each has its
     * own handling branch.
     */
    private static final int UNZIP_DATA = 4;
    private static final int COPY_DATA = 3;
    private static final int PREPARED_SUCCESS = 5;
    private static final int INSTALL_APP = 6;
    private static final int COPY_APK = 7;
    private static final int INSTALL_FAILED = 9;
    private static final int OTHER_ERROR = 11;//其它错误
    private static final int COPY_DIR = 12;
    private static final int COPY_DATA_SUCCESS = 10;

    private static final String DEFAULT_ERROR_MSG = "程序异常，请稍后再试或者联系客服~";

    private ProgressBar progressBar;
    private TextView tvProgress;
    private TextView tvSpace;
    private TextView tvTips;

    /**
     * One-based number of the data part being copied, shown as fileNO/total. For three parts, two
     * COPY_DATA_SUCCESS messages raise it 1→2→3; a third success leaves it at 3 because it is
     * capped at the list size.
     */
    public int fileNO = 1;
    /**
     * Each of these folders ends with a separator, so an asset name can be appended directly, as
     * in DATA_COPY_PATH + ASSETS_APK_NAME.
     */
    public String DATA_COPY_PATH = FileUtils.getFileCachePath(App.getContext()) + File.separator;
    public String OBB_COPY_PATH = FileUtils.getObbPath(App.getContext()) + File.separator;
    public String FILE_COPY_PATH = FileUtils.getAppPrivateFilePath(App.getContext()) + File.separator;

    /**
     * Carries a percent and the file being copied in a COPY_DIR message, because Message.obj holds
     * only one object.
     */
    private static class ProgressData {
        public int progress;
        public String path;

        public ProgressData(int progress, String path) {
            this.path = path;
            this.progress = progress;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COPY_DATA:
                    handleCopyData(msg);
                    break;
                case COPY_APK:
                    handleCopyApk(msg);
                    break;
                case UNZIP_DATA:
                    handleUnzipData(msg);
                    break;
                case PREPARED_SUCCESS:
                    // Trace with time = 5: the ticks show (4), (3), (2), (1) and (0), one second
                    // apart. The next tick finds time == 0 and sends INSTALL_APP, about five
                    // seconds after the first tick.
                    if (time > 0) {
                        time--;
                        btnInstall.setVisibility(View.VISIBLE);
                        progressBar.setProgress(100);
                        tvTips.setText("资源准备完毕，请安装程序");
                        btnInstall.setText("安装游戏主程序(" + time + ")");
                        sendEmptyMessageDelayed(PREPARED_SUCCESS, 1000);
                    } else {
                        sendEmptyMessage(INSTALL_APP);
                    }
                    break;
                case INSTALL_APP:
                    handleInstallApp();
                    break;
                case INSTALL_FAILED:
                    handleInstallFailed(msg);
                    break;
                case COPY_DIR:
                    handleCopyDirData(msg);
                    break;
                case OTHER_ERROR:
                    handleOtherError(msg);
                    break;
                // After this case the switch falls into default, which only breaks.
                case COPY_DATA_SUCCESS:
                    if (fileNO < mDataFileNames.size()) {
                        fileNO++;
                    }
                default:
                    break;
            }

        }

        // Clears any pending countdown tick, so that pressing the install button during the
        // countdown does not start a second install later. An exception from installApp is turned
        // into an INSTALL_FAILED message that carries its text.
        private void handleInstallApp() {
            handler.removeMessages(PREPARED_SUCCESS);
            progressBar.setProgress(100);
            btnInstall.setText("安装游戏主程序");
            try {
                FileUtils.installApp(UnzipActivity.this, DATA_COPY_PATH + ASSETS_APK_NAME);
            } catch (Exception e) {
                Message message = handler.obtainMessage();
                message.obj = e.getMessage();
                message.what = INSTALL_FAILED;
                handler.sendMessage(message);
                LogUtils.e(TAG, "INSTALL_APP:" + e.getMessage());
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending message, including the countdown, so no install or view update runs
        // after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        // When a root asset named "switch" exists, a server reply decides whether the logo shows;
        // without it, the logo is always shown.
        if (assetsFileExists("switch")) {
            getLogoSwitch();
        } else {
            rlLogo.setVisibility(View.VISIBLE);
        }
        LogUtils.e(TAG,"OBB:"+OBB_COPY_PATH);
        handleAssetsData();
    }

    private long exitTime = 0;

    @Override
    public void onBackPressed() {
        // Back must be pressed twice within 2000 ms to exit. Example: a press at t sets exitTime =
        // t. A second press at t+1500 exits, while one at t+2500 shows the toast again and resets
        // exitTime.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
            exitTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    private void getLogoSwitch() {
        String pkgName = getPackageName();
        // The reply is handed to show, which moves its parsing and view change onto the UI thread
        // with runOnUiThread.
        HttpUtils.showSplash(pkgName, new HttpUtils.onResponseListener() {
            @Override
            public void onSuccess(String s) {
                show(s);
            }
        });
    }

    private void show(final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Expects a "data" member whose string form is itself a JSON object. It is
                    // parsed a second time so that it can be a nested object or a string holding
                    // JSON. Only a show_startup value of 1 makes the logo visible; other values
                    // leave it as the layout set it.
                    JSONObject object = new JSONObject(result);
                    Object data = object.get("data");
                    if (Integer.parseInt
                            (new JSONObject(data.toString()).
                                    get("show_startup").toString()) == 1) {
                        rlLogo.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * 程序进行解压,数据拷贝处理
     */
    private String assetsAndroidName;
    private boolean hasAndroidData = false;
    private boolean hasAndroidObb = false;
    private boolean copyDirFailed = false;

    /**
     * Only the first DATA.zip or Android entry in the listing counts: it starts its thread and
     * returns at once. DATA_ parts collected before that point are then left unused. Parts are
     * copied and merged only when the loop ends without either entry.
     */
    private void handleAssetsData() {
        try {
            //获取和assets文件夹下的所有文件以及文件夹名称
            String[] assetList = getResources().getAssets().list("");
            if (assetList == null) {
                Toast.makeText(this, "数据资源不存在，请联系客服", Toast.LENGTH_LONG).show();
                return;
            }
            for (String assetName : assetList) {
                if (TextUtils.equals(assetName, "DATA.zip")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            unzipAssetsZipFile();
                        }
                    }).start();
                    return;
                } else if (TextUtils.equals(assetName, "Android") ||
                        TextUtils.equals(assetName, "android")) {
                    LogUtils.e(TAG, "----Android-----");
                    // The folder name keeps the case it has in the assets, because the data and
                    // obb subpaths below are built from it.
                    assetsAndroidName = "Android";
                    if (TextUtils.equals(assetName, "Android")) {
                        assetsAndroidName = "Android";
                    } else if (TextUtils.equals(assetName, "android")) {
                        assetsAndroidName = "android";
                    }
                    String[] dataList = getResources().getAssets().list(assetsAndroidName + "/data");
                    String[] obbList = getResources().getAssets().list(assetsAndroidName + "/obb");
                    // An empty or missing data or obb subfolder leaves its flag false, and that
                    // decides which trees the worker thread copies.
                    hasAndroidData = dataList != null && dataList.length > 0;
                    hasAndroidObb = obbList != null && obbList.length > 0;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The obb tree is copied either after the files tree or on its own;
                            // every branch ends by copying the apk, unless a copy failed.
                            if (hasAndroidData) {
                                // Copies assets <Android>/data/<package>/files into the
                                // app-private files folder. The obb tree <Android>/obb/<package>
                                // goes into the app's obb folder.
                                copyAssetsDir(assetsAndroidName + "/" + "data/" + getPackageName() + "/" + "files", FILE_COPY_PATH);
                                if (hasAndroidObb) {
                                    copyAssetsDir(assetsAndroidName + "/" + "obb/" + getPackageName(), OBB_COPY_PATH);
                                }
                            } else {
                                copyAssetsDir(assetsAndroidName + "/" + "obb/" + getPackageName(), OBB_COPY_PATH);
                            }
                            // copyDirFailed is set to true by the onError callback in
                            // copyAssetsDir.
                            if (!copyDirFailed) {
                                copyAssetsApk();
                            }
                        }
                    }).start();
                    return;
                } else if (assetName.startsWith("DATA_")) {
                    mDataFileNames.add(assetName);
                    mDataFilePaths.add(DATA_COPY_PATH + assetName);
                }
            }
            // Reached only when the listing has neither DATA.zip nor an Android folder.
            if (mDataFileNames.size() > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (String mDataFileName : mDataFileNames) {
                            copyAssetsFile(mDataFileName);
                        }
                        // The message has no obj, so handleUnzipData shows 0% while the parts are
                        // merged.
                        handler.sendEmptyMessage(UNZIP_DATA);
                        // If the merge fails, no unzip or apk copy follows; the failure text comes
                        // from mergeFiles or is absent for rejected input. The apk copy follows a
                        // successful unzip only.
                        if (mergeFiles(mDataFilePaths, DATA_COPY_PATH + "res.zip")) {
                            unzipMergeFile();
                        }
                    }
                }).start();
            } else {
                // With no data assets at all, the apk copy starts right away.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        copyAssetsApk();
                    }
                }).start();
            }
        } catch (IOException e) {
            // A failed asset listing is only printed; no message reaches the screen, so the view
            // stays as it was laid out.
            e.printStackTrace();
        }
    }

    /**
     * copyType is the destination folder. Progress is posted as COPY_DIR with the current file.
     * onError sets copyDirFailed, which stops the apk copy, and posts the error text.
     */
    private void copyAssetsDir(String toCopyDir, String copyType) {
        AssetsFileCopyUtils.copyAssetsDir(this, toCopyDir, copyType, new AssetsFileCopyUtils.CopyAssetsListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSuccess() {
                LogUtils.e(TAG, "copyAssetsDir:onSuccess");
            }

            @Override
            public void onError(final Exception e) {
                copyDirFailed = true;
                Message message = handler.obtainMessage();
                message.what = OTHER_ERROR;
                message.obj = "资源复制异常,请截图联系客服,copyAssetsDir：" + e.getClass() + ":" + e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onProgress(int progress, String filePath) {
                LogUtils.e("copyAssetsDir", "copyAssetsDir:" + progress + "--------filePath:" + filePath);
                Message message = handler.obtainMessage();
                message.what = COPY_DIR;
                message.obj = new ProgressData(progress, filePath);
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Extracts the merged res.zip into SD_CARD_PATH. On success it deletes res.zip, posts COPY_APK
     * with no obj so the bar drops to 0%, and starts the apk copy from within this callback.
     */
    private void unzipMergeFile() {
        final String zipPath = DATA_COPY_PATH + "res.zip";
        UnzipUtils.unzipSdCardFile(zipPath, SD_CARD_PATH, new UnzipUtils.UnzipListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSuccess() {
                FileUtils.deleteFile(zipPath);
                handler.sendEmptyMessage(COPY_APK);
                copyAssetsApk();
            }

            @Override
            public void onError(final Exception e) {
                Message message = handler.obtainMessage();
                message.what = OTHER_ERROR;
                message.obj = "数据解压异常,请截图联系客服,unzipMergeFile " + e.getClass() + ":" + e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onProgress(int progress) {
                Message message = handler.obtainMessage();
                message.what = UNZIP_DATA;
                message.obj = progress;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Unzips DATA.zip straight from the assets into SD_CARD_PATH without an intermediate copy. On
     * success it goes straight on to the apk copy.
     */
    private void unzipAssetsZipFile() {
        UnzipUtils.unZipFromAssets(this, "DATA.zip", SD_CARD_PATH, new UnzipUtils.UnzipListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSuccess() {
                copyAssetsApk();
            }

            @Override
            public void onError(final Exception e) {
                Message message = handler.obtainMessage();
                message.what = OTHER_ERROR;
                message.obj = "数据解压异常,请截图联系客服,unzipAssetsZipFile：" + e.getClass() + ":" + e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onProgress(int progress) {
                Message message = handler.obtainMessage();
                message.what = UNZIP_DATA;
                message.obj = progress;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * The copy lands at DATA_COPY_PATH + ASSETS_APK_NAME, the path handleInstallApp installs from.
     * Success starts the PREPARED_SUCCESS countdown, and any error is shown through OTHER_ERROR.
     */
    private void copyAssetsApk() {
        AssetsFileCopyUtils.copyAssetsFile(this, DATA_COPY_PATH, ASSETS_APK_NAME, new AssetsFileCopyUtils.CopyAssetsListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSuccess() {
                handler.sendEmptyMessage(PREPARED_SUCCESS);
            }

            @Override
            public void onError(final Exception e) {
                LogUtils.e(TAG, "copyAssetsApk:" + e.getMessage());
                Message message = handler.obtainMessage();
                message.what = OTHER_ERROR;
                message.obj = "数据解压异常,请截图联系客服，copyAssetsApk：" + e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onProgress(int progress, String filePath) {
                LogUtils.e("copyAssetsApk", "progress:" + progress + "------filePath:" + filePath);
                Message message = handler.obtainMessage();
                message.obj = progress;
                message.what = COPY_APK;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Copies one DATA_ part to DATA_COPY_PATH + name, the same path stored in mDataFilePaths. Each
     * success advances fileNO through COPY_DATA_SUCCESS. A copy error posts nothing, so the merge
     * that follows then finds the part missing.
     */
    private void copyAssetsFile(String mDataFileName) {
        AssetsFileCopyUtils.copyAssetsFile(this, DATA_COPY_PATH, mDataFileName, new AssetsFileCopyUtils.CopyAssetsListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSuccess() {
                handler.sendEmptyMessage(COPY_DATA_SUCCESS);
            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onProgress(int progress, String filePath) {
                LogUtils.e("copyAssetsFile", "copyAssetsFile:" + progress + "-------filePath:" + filePath);
                Message message = handler.obtainMessage();
                message.what = COPY_DATA;
                message.obj = progress;
                handler.sendMessage(message);
            }
        });
    }

    private void handleCopyData(Message msg) {
        // Every COPY_DATA message carries a boxed Integer from copyAssetsFile, so obj is not
        // checked for null here. Values above 100 are clamped; lower values are shown as they are.
        int progress = (int) msg.obj;
        if (progress > 100) {
            progress = 100;
        }
        progressBar.setProgress(progress);
        tvTips.setText("正在拷贝游戏数据" + fileNO+"/"+mDataFileNames.size() + ",请勿关闭(" + progress + "%)");
    }

    /**
     * A message with no obj, such as the one sent before merging, shows 0%.
     */
    private void handleUnzipData(Message msg) {
        int progress = 0;
        if (msg.obj != null) {
            progress = (int) msg.obj;
            if (progress > 100) {
                progress = 100;
            }
        }
        progressBar.setProgress(progress);
        tvTips.setText("正在解压游戏数据包,请勿关闭(" + progress + "%)");
    }

    private void handleCopyDirData(Message msg) {
        // COPY_DIR messages without a ProgressData are ignored.
        if (msg.obj != null) {
            ProgressData data = (ProgressData) msg.obj;
            int progress = data.progress;
            if (progress > 100) {
                progress = 100;
            }
            progressBar.setProgress(progress);
            tvTips.setText("正在拷贝游戏资源：" + data.path);
            tvProgress.setText(progress + "%");
        }
    }

    private void handleInstallFailed(Message msg) {
        tvTips.setText("安装失败：请截图请联系客服--->" + msg.obj);
    }

    private void handleOtherError(Message msg) {
        progressBar.setProgress(0);
        // A message without text falls back to DEFAULT_ERROR_MSG.
        String errorMsg = msg.obj != null ? (String) msg.obj : DEFAULT_ERROR_MSG;
        tvTips.setText(errorMsg);
    }

    private void handleCopyApk(Message msg) {
        int progress = 0;
        if (msg.obj != null) {
            progress = (int) msg.obj;
            if (progress > 100) {
                progress = 100;
            }
        }
        progressBar.setProgress(progress);
        tvProgress.setText(progress + "%");
        tvTips.setText("正在拷贝游戏主程序,请勿关闭");
    }

    /**
     * 合并文件
     *
     * @param paths  拟合并文件路径集合
     * @param target 合并后的目标文件路径
     * @return 合并成功或者失败
     */
    private boolean mergeFiles(List<String> paths, String target) {
        // Any old target is deleted before the input is checked, so a rejected call still leaves
        // no res.zip behind. Rejected input returns false without posting a message; only an I/O
        // failure during the join posts OTHER_ERROR.
        File targetPath = new File(target);
        if (targetPath.exists()) {
            targetPath.delete();
        }
        // A null or empty list, or an empty target path, is rejected.
        if (paths == null || paths.size() < 1 || TextUtils.isEmpty(target)) {
            return false;
        }
        // A single part is moved to the target by rename instead of being copied; the result of
        // renameTo is returned. Example: the one part DATA_1 becomes res.zip.
        if (paths.size() == 1) {
            return new File(paths.get(0)).renameTo(new File(target));
        }
        File[] tempFiles = new File[paths.size()];

        for (int i = 0; i < paths.size(); i++) {
            tempFiles[i] = new File(paths.get(i));
            // Every part is checked before any byte is written. One missing part or one directory
            // rejects the whole merge.
            if (TextUtils.isEmpty(paths.get(i)) || !tempFiles[i].exists() || !tempFiles[i].isFile()) {
                return false;
            }
        }
        File saveFile = new File(target);
        // Opened in append mode, so each transferFrom writes at fcout.size(), the current end;
        // parts are joined in list order. Example: parts of 10 and 20 bytes give a 30-byte
        // target with the 20-byte part at offset 10. Both channels are closed on failure too.
        try (FileChannel fcout = new FileOutputStream(saveFile, true).getChannel()) {
            for (int i = 0; i < paths.size(); i++) {
                try (FileChannel fcin = new FileInputStream(tempFiles[i]).getChannel()) {
                    fcout.transferFrom(fcin, fcout.size(), fcin.size());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, "mergeFiles:" + e.getMessage());
            Message message = handler.obtainMessage();
            message.what = OTHER_ERROR;
            message.obj = "数据解压异常,请截图联系客服,mergeFiles：" + e.getMessage();
            handler.sendMessage(message);
            return false;
        }
        // The parts are deleted only after every one of them has been joined, so a failed join
        // leaves them in place. The results of delete are not checked.
        for (int i = 0; i < paths.size(); i++) {
            tempFiles[i].delete();
        }
        return true;
    }
    /**
     * The install button posts INSTALL_APP whenever it is pressed, even before the apk copy has
     * finished. The space label joins the game_space string with the free space FileUtils reports.
     */
    private void initView() {
        rlLogo = findViewById(R.id.rl_logo);
        progressBar = findViewById(R.id.progressBar);
        tvProgress = findViewById(R.id.tv_progress);
        tvTips = findViewById(R.id.tv_tips);
        btnInstall = findViewById(R.id.btn_install);
        findViewById(R.id.btn_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(INSTALL_APP);
            }
        });
        tvSpace = findViewById(R.id.tv_space);
        tvSpace.setText(getString(R.string.game_space) +
                " / 当前剩余" + FileUtils.getSDFreeSpace());
        Button btnJoinQQGroup = findViewById(R.id.btn_join_qq_group);
        btnJoinQQGroup.setText("交流QQ群:" + getString(R.string.mw_qq_group_number));
        btnJoinQQGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinQQGroup();
            }
        });
    }
    /**
     * Builds a group-join URI that ends with the key from resources. If no app handles it,
     * startActivity throws, and the catch shows a toast instead.
     */
    private void joinQQGroup() {
        String key = getString(R.string.mw_qq_group_key);
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "未安装手Q或安装的版本不支持", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * 查看启动标识是否存在
     */
    private boolean assetsFileExists(String assetName) {
        // Only the root of the assets is searched, and the asked-for name is trimmed before an
        // exact, case-sensitive comparison. An IOException while listing counts as not found.
        AssetManager am = this.getAssets();
        try {
            String[] names = am.list("");
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals((assetName).trim())) {
                    System.out.println(assetName + "文件存在！！！！");
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("不存在！");
        return false;
    }
}
