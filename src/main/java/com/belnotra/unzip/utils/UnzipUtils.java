/*
 * Extracts ZIP archives, from assets or from a file path, into a target folder. Both entry points
 * open the stream, take a size from available() and call unZip, routing any exception it throws to
 * onError. unZip walks entries in order, creates folders, refuses files whose resolved path leaves
 * the target, writes file data in 1 KB chunks and reports a whole percent only when it rises.
 * onStart and onSuccess come from unZip.
 */
package com.belnotra.unzip.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtils {

    private static final String TAG = "UnzipUtils";

    /**
     * 解压assets目录下的文件到指定目录
     * @param context 上下文
     * @param assetsName 资源ZIP文件名称
     * @param targetDir 解压目标路径
     * @param listener 回调接口
     */
    public static void unZipFromAssets(Context context, String assetsName, String targetDir, UnzipListener listener) {
        try {
            InputStream inputStream = context.getAssets().open(assetsName);
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            // The progress total is the compressed length from available(), while the loop counts
            // uncompressed bytes, so unZip caps percent at 100.
            unZip(inputStream.available(), zipInputStream, targetDir, listener);
        }catch (Exception e) {
            listener.onError(e);
        }
    }

    /**
     * 将指定的ZipInputStream解压到targetDir目录
     * @param fileSize 解压的文件大小:字节
     * @param zipInputStream 压缩文件的输入流
     * @param targetDir 解压缩的目标路径
     * @param listener 解压状态回调
     * @throws Exception 读写文件失败时抛出
     */
    public static void unZip(int fileSize, ZipInputStream zipInputStream, String targetDir, UnzipListener listener) throws Exception{
        LogUtils.e(TAG,"unZipAll:" + fileSize);
        listener.onStart();
        long size = 0;
        int max_size = fileSize;
        int percent = 0;
        int lastProgress = 0;
        // The trailing separator stops a sibling folder from passing the prefix test: with root
        // "/data/out/", a file resolving to "/data/out2/a" fails it.
        String rootPath = new File(targetDir).getCanonicalPath() + File.separator;
        while (true) {
            // 获取下一个文件条目
            ZipEntry ze = zipInputStream.getNextEntry();
            if (ze == null) {
                break;
            }
            String fileName = ze.getName();

            if(ze.isDirectory()) {
                // Folder entry names end in "/", so the last character is cut, e.g. "img/" becomes
                // "img".
                String folderPath = fileName.substring(0, fileName.length() - 1);
                File folder = new File(targetDir + File.separator + folderPath);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            }else {
                Log.e(TAG, targetDir + File.separator + fileName);
                File file = new File(targetDir + File.separator + fileName);
                // 拒绝路径跳出目标目录的条目
                if (!file.getCanonicalPath().startsWith(rootPath)) {
                    throw new IOException("Illegal zip entry: " + fileName);
                }
                if (!file.exists()) {
                    Log.e(TAG,"Create the file:" + targetDir + File.separator + fileName);
                    // Parents are created here because an archive may list a file without a folder
                    // entry before it.
                    File dir = file.getParentFile();
                    dir.mkdirs();
                    file.createNewFile();
                }
                // FileOutputStream truncates an existing file, so extracting again overwrites
                // earlier contents.
                FileOutputStream fos = new FileOutputStream(file);

                int len = 0;
                byte[] buffer = new byte[1024];
                while((len = zipInputStream.read(buffer)) != -1){
                    size += len;
                    // size counts uncompressed bytes while max_size is the compressed length, so
                    // the ratio can pass 100: e.g. 2500 bytes out of a 1000-byte archive gives
                    // 250, capped to 100.
                    percent = (int) Math.min((size*100)/max_size, 100);
                    if (percent > lastProgress) {
                        lastProgress = percent;
                        listener.onProgress(percent);//解压进度回调（0-100）
                    }
                    fos.write(buffer,0, len);
                    fos.flush();
                }
                fos.close();
            }
        }
        // Closing the ZipInputStream also closes the underlying stream; onSuccess follows only
        // after every entry is written.
        zipInputStream.close();
        listener.onSuccess();
        Log.i(TAG, "解压完成");
    }

    /**
     * 解压sdcard上的文件到指定目录
     * @param path 指定文件路径
     * @param targetDir 解压到指定目录路径
     */
    public static void unzipSdCardFile(String path, String targetDir, UnzipListener listener) {
        try {
            InputStream inputStream = new FileInputStream(path);
            Log.i(TAG,"开始解压的文件： " + path + "\n解压的目标路径：" + targetDir + "\n解压的大小:" + inputStream.available());
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            // For a FileInputStream, available() gives the bytes left in the file, here its full
            // length.
            unZip(inputStream.available(), zipInputStream, targetDir, listener);
        }catch (Exception e) {
            listener.onError(e);
        }
    }


    /**
     * unZip sends onStart, onProgress and onSuccess, while onError comes from the entry points
     * that call it.
     */
    public interface UnzipListener{
        void onStart();
        void onProgress(int progress);//解压进度
        void onSuccess();
        void onError(Exception exception);
        void onComplete();
    }
}
