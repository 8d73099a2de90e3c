/*
 * Static helpers for storage and installs: they return app-specific folders, creating them when
 * missing, measure and format free space on the primary external storage, delete a path and open
 * the system installer for an APK. No state is kept between calls.
 */
package com.belnotra.unzip.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {

    /**
     * size is in megabytes; the long cast comes before multiplying so that e.g. 4096 MB becomes
     * 4294967296 bytes instead of overflowing int. Free space must be strictly greater than the
     * need.
     */
    public static boolean checkFreeSpace(int size) {
        long freeSize = getSDCardFreeSpace();
        long needSize = (long) size * 1024 * 1024;
        if(freeSize > needSize) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * 获取应用专用外部存储路径
     * @param context 上下文
     * @return 外部存储路径，路径结尾不带斜杆
     */
    public static String getAppPrivateFilePath(Context context) {
        File file = context.getExternalFilesDir("");
        // getExternalFilesDir returns null when external storage is unavailable, so callers get an
        // empty string and must check for it.
        if (file == null) {
            return "";
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getFileCachePath(Context context) {
        File fileCache = context.getExternalFilesDir("mw_unzip_apk");
        if (fileCache != null) {
            if (!fileCache.exists()) {
                fileCache.mkdirs();
            }
            return fileCache.getAbsolutePath();
        }else {
            // If this also returns null, new File(null, name) is just the relative path
            // "mw_unzip_apk".
            fileCache = context.getExternalCacheDir();
            File file = new File(fileCache,"mw_unzip_apk");
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.getAbsolutePath();
        }
    }

    /**
     * 获取当前应用的Obb存储路径
     * @param context 上下文
     */
    public static String getObbPath(Context context) {
        File file = context.getObbDir();
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }




    public static String byteTransform(long size) {
        String space = "";
        DecimalFormat df = new DecimalFormat("0.0");
        // Integer division picks the largest unit that is at least 1, then float division keeps
        // one decimal, e.g. 1536 gives "1.5K " and 500 gives "500B "; every result ends in a
        // space.
        if (size/1024/1024/1024 >= 1) {
            space = df.format((float)size/1024/1024/1024) + "G ";
        }else if (size/1024/1024 >= 1) {
            space = df.format((float)size/1024/1024) + "M ";
        }else if (size/1024 >= 1) {
            space = df.format((float)size/1024) + "K ";
        }else {
            space = size + "B ";
        }
        return space;
    }

    /**
     * 获取SDCard可用存储大小
     * @return 可用存储大小，以字节为单位
     */
    public static long getSDCardFreeSpace() {
        File file = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(file.getAbsolutePath());
        long blockSize = statFs.getBlockSizeLong();
        // Blocks available to the app times the block size gives the free bytes.
        long size = statFs.getAvailableBlocksLong() * blockSize;
        return size;
    }

    /**
     * 获取SD卡剩余空间
     */
    public static String getSDFreeSpace(){
        File file = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(file.getAbsolutePath());
        long blockSize = statFs.getBlockSizeLong();
        long size = statFs.getAvailableBlocksLong() * blockSize;
        return byteTransform(size);
    }

    /**
     * 删除文件
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        // The boolean result is ignored, so a missing or undeletable file fails silently.
        file.delete();
    }

    /**
     * 安装APP
     * @param path apk文件路径
     */
    public static void installApp(Context context, String path) {
        LogUtils.e("installApk", path);
        Intent intent = new Intent();
        // Needed when context is not an Activity, since starting an activity from such a context
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                    new File(path));
            LogUtils.e("installApk", (uri == null) + "");
            LogUtils.e("installApk", context.getPackageName() + "");
            intent.setDataAndType(uri,
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else {
            intent.setDataAndType(Uri.fromFile(new File(path)),
                    "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }
}
