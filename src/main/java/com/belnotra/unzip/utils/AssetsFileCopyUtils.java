/*
 * Copies app assets onto device storage, either one named asset with copyAssetsFile or a whole
 * asset folder tree with copyAssetsDir, and reports each step to a CopyAssetsListener.
 * copyAssetsFile streams the asset in 1 KB chunks itself; copyAssetsDir lists a folder, recurses
 * into entries that list children of their own, and passes every other entry to writeFile, which
 * streams in 4 KB chunks. Progress is an integer percent of bytes written against the stream's
 * available() count, sent only when it rises. Each call sends onStart first and onComplete last
 * from its finally block, with onSuccess or onError in between.
 */
package com.belnotra.unzip.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsFileCopyUtils {

    private static final String TAG = "AssetsFileCopyUtils";

    /**
     * 将assets中的文件拷贝到指定文件夹
     * @param context 上下文
     * @param folderPath 文件保存路径
     * @param fileName 文件名称
     */
    public static void copyAssetsFile(Context context, String folderPath, String fileName, CopyAssetsListener listener) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        // folderPath is joined to fileName with no separator, so it must end in one, e.g.
        // "/sdcard/x/" plus "a.zip" gives "/sdcard/x/a.zip".
        File file = new File(folderPath + fileName);
        String filePath = file.getAbsolutePath();
        long size = 0;
        long max_size = 0;

        File folder = new File(folderPath);
        if(!folder.exists()){//如果文件夹不存在, 则创建
            folder.mkdirs();
        }

        if(file.exists()){//如果文件存在,则删除
            file.delete();
        }

        listener.onStart();
        int percent = 0;
        int lastProgress = 0;
        try {
            inputStream = context.getAssets().open(fileName);

            // 写到本地
            max_size = inputStream.available();
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int i = -1;
            while ((i = inputStream.read(buffer)) != -1) {
                size += i;
                outputStream.write(buffer,0,i);
                // Example: after 2048 of 4096 bytes, 2048*100/4096 = 50; an empty asset ends the
                // loop at once, so this division never runs.
                percent = (int) ((size*100)/max_size);
                // Only a rise in the whole percent is reported, so there are at most 100
                // onProgress calls however many chunks are read.
                if (percent > lastProgress) {
                    lastProgress = percent;
                    listener.onProgress(percent, filePath);
                }
            }

            outputStream.flush();
            // Reached only once every byte is written and flushed; any exception skips it and goes
            // to onError instead.
            listener.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(e);
        }finally {
            // A failure while closing is only printed, and onComplete below still runs.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if(outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            listener.onComplete();
        }
    }

    /**
     * Mirrors an asset folder under targetDir, which must end in a separator because child names
     * are appended to it directly, e.g. "/sdcard/out/" plus "img" gives "/sdcard/out/img". Every
     * file gets its own onProgress run and onSuccess.
     */
    public static void copyAssetsDir(Context context, String assetsDirName, String targetDir, CopyAssetsListener listener) {
        LogUtils.e(TAG, "assetsDirName:" + assetsDirName + "---------targetDir:" + targetDir);
        AssetManager assetManager = context.getAssets();
        listener.onStart();
        try {
            String [] childNames = assetManager.list(assetsDirName);
            if (childNames != null && childNames.length > 0) {
                for (int i = 0;i < childNames.length;i++) {
                    String name = childNames[i];
                    String sourceName = assetsDirName + File.separator + name;
                    String targetName = targetDir + name;
                    LogUtils.e(TAG, "targetName:" + targetName);
                    String [] childs = assetManager.list(sourceName);
                    // An entry counts as a folder only when listing it returns children; other
                    // entries, including ones with an empty name, are opened as files.
                    if (!TextUtils.isEmpty(name) && childs != null && childs.length > 0) {
                        checkFolderExists(targetName);
                        // The recursive call calls onStart again, and onComplete when that folder
                        // is done.
                        copyAssetsDir(context, sourceName, targetDir + name + File.separator, listener);
                        LogUtils.e(TAG, "copyAssetsDir_later");
                    }else {
                        InputStream inputStream = assetManager.open(sourceName);
                        long size = inputStream.available();
                        LogUtils.e(TAG, "childNames:" + targetName);
                        // Progress starts from 0 and is measured against this file alone, so
                        // percentages restart for every file.
                        // A failed file has already been reported through onError and ends the copy.
                        if (!writeFile(0,size, targetName,inputStream, listener)) {
                            // This return ends only the current folder level, running its finally
                            // block; a parent call that recursed here carries on with its next
                            // entry.
                            return;
                        }
                        listener.onSuccess();
                        LogUtils.e(TAG, "writeFile_onSuccess");
                    }
                }
            }
        }catch (Exception e) {
            LogUtils.e(TAG, e.getClass() + ":" + e.getMessage());
            listener.onError(e);
        } finally {
            // onComplete runs after both success and error, as in copyAssetsFile.
            listener.onComplete();
        }
    }

    /**
     * size is the starting byte count and max_size the total the percent is taken against; returns
     * true once the data is written and both streams are closed, or false after passing the
     * exception to onError.
     */
    private static boolean writeFile(long size, long max_size, String targetName, InputStream inputStream,CopyAssetsListener listener) {
        int percent = 0;
        int lastProgress = 0;
        try {
            OutputStream outputStream = new FileOutputStream(targetName);
            byte [] bytes = new byte[1024 * 4];
            int len  = 0;
            while ((len = inputStream.read(bytes)) != -1) {
                size += len;
                outputStream.write(bytes,0, len);

                // Same percent rule as copyAssetsFile: e.g. 3000 of 12000 bytes gives 25, reported
                // once.
                percent = (int) ((size*100)/max_size);
                if (percent > lastProgress) {
                    lastProgress = percent;
                    listener.onProgress(percent, targetName);
                }
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, "E:" + e.getMessage());
            listener.onError(e);
            return false;
        }
    }

    //检查文件夹是否存在
    private static void checkFolderExists(String folderPath) {
        File folder = new File(folderPath);
        if(!folder.exists()){//如果文件夹不存在, 则创建
            folder.mkdirs();
        }
    }



    /**
     * For copyAssetsDir, onStart and onComplete arrive once per folder level visited, not once per
     * whole copy, while onSuccess arrives once per file.
     */
    public interface CopyAssetsListener {
        void onStart();
        void onProgress(int progress, String targetPath);//拷贝进度
        void onError(Exception e);//拷贝出错
        void onSuccess();//当前文件拷贝完成
        void onComplete();//所有文件拷贝完成
    }


}
