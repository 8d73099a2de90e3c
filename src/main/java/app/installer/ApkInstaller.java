package app.installer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.example.myapplication.MainActivity;
import com.gallenex.antiterroristsquadshooting.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ApkInstaller extends Activity {

    public static void startInstall(Activity activity, AssetManager assetManager, boolean useModApk) {
        ApkInstaller installer = new ApkInstaller();
        try {
            InstallTask installTask = installer.new InstallTask();
            installTask.activity = activity;
            installTask.assets = assetManager;
            installTask.assetFiles = assetManager.list("");
            installTask.packageName = activity.getPackageName();
            installTask.isInstallerPackage = installTask.packageName.startsWith("com.example.installer");
            if (installTask.isInstallerPackage)
                Toast.makeText(activity, activity.getString(R.string.delete_installer), Toast.LENGTH_LONG).show();
            installTask.useModApk = useModApk;
            installTask.execute(activity, activity.getAssets(), activity.getPackageName());
        } catch (Exception e) {
            Log.e(activity.getPackageName() + ":savemessages", "Message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public class InstallTask extends AsyncTask {

        public Activity activity;
        public AssetManager assets;
        public String packageName;
        public String[] assetFiles;
        public ProgressDialog progressDialog;
        public boolean isInstallerPackage = false;
        public boolean useModApk = false;
        public Exception error;

        // From API 24 the system installer reads the apk through the FileProvider, so it stays in the app's own
        // storage, where no other app can swap it; before that it takes a file: URI and needs shared storage.
        public final String getApkPath() {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? activity.getFilesDir() : Environment.getExternalStorageDirectory()).getAbsolutePath() + "/temp/install.apk";
        }

        public void deleteRecursively(File directory) {
            if (directory.isDirectory())
                for (File file : directory.listFiles())
                    deleteRecursively(file);
            directory.delete();
        }

        public final void writeApkFile(InputStream is, String fileName)
                throws IOException {
            int size = is.available();
            onProgressUpdate("Extracting apk...", null, null);
            onProgressUpdate(size, null);
            FileOutputStream fos;
            long read = 0;
            int progress = 0;
            int length;
            int maxBufferSize = 1024;
            byte[] bufferArray = new byte[maxBufferSize];
            File outputFile = new File(fileName);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            new File(outputFile.getParent()).mkdirs();
            fos = new FileOutputStream(outputFile, false);
            try {
                while ((length = is.read(bufferArray)) > -1) {
                    fos.write(bufferArray, 0, length);
                    read += length;
                    final int newProgress = (int) (read * 100 / size);
                    if (newProgress > progress) {
                        publishProgress((int) read);
                        progress = newProgress;
                    }
                }
            } finally {
                fos.close();
                is.close();
            }
        }

        public final void extractZip(InputStream inputZip, String destPath, String title)
                throws IOException {
            int size = inputZip.available();
            onProgressUpdate(title, null, null);
            onProgressUpdate(size, null);
            ZipInputStream zipInputStream;
            try {
                zipInputStream = new ZipInputStream(inputZip);
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
            try {
                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    File file = new File(destPath, zipEntry.getName());
                    File dir = zipEntry.isDirectory() ? file : file
                            .getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException(
                                "Failed to ensure directory: "
                                        + dir.getAbsolutePath());
                    if (zipEntry.isDirectory())
                        continue;
                    FileOutputStream fileOutputStream = new FileOutputStream(
                            file, false);
                    try {
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                                fileOutputStream);
                        long read = 0;
                        float progress = 0;
                        byte[] buff = new byte[1024];
                        int len;
                        while ((len = zipInputStream.read(buff)) != -1) {
                            read += len;
                            final float newProgress = (float) (read * 100.0 / size);
                            if (newProgress - 0.33 > progress) {
                                publishProgress((int) read);
                                progress = newProgress;
                            }
                            bufferedOutputStream.write(buff, 0, len);
                        }
                        bufferedOutputStream.close();
                        fileOutputStream.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        fileOutputStream.close();
                        zipInputStream.close();
                        return;
                    }
                    zipInputStream.closeEntry();
                }
                zipInputStream.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public final void restoreBackups() {
            String backupFileName = MainActivity.targetPackage + ".zip";
            if (isInstallerPackage) {
                if (containsString(assetFiles, backupFileName))
                    try {
                        String destination = activity.getObbDir().getAbsolutePath()
                                .replace(packageName, MainActivity.targetPackage) + "/";
                        deleteRecursively(new File(destination));
                        extractZip(assets.open(backupFileName), destination, "Restoring cache...");
                    } catch (Exception e) {
                        String message = backupFileName + ": Message: " + e.getMessage();
                        Log.e(packageName, message);
                        e.printStackTrace();
                        onProgressUpdate("Can't restore external cache", null, null);
                    }
            } else {
                if (containsString(assetFiles, "MsjmGYgwbcQrdrKJpAQHuriJHX"))
                    try {
                        extractZip(assets.open("MsjmGYgwbcQrdrKJpAQHuriJHX"), "/data/data/" + packageName, "Restoring save...");
                    } catch (Exception e) {
                        String message = "MsjmGYgwbcQrdrKJpAQHuriJHX: Message: " + e.getMessage();
                        Log.e(packageName, message);
                        e.printStackTrace();
                        onProgressUpdate("Can't restore save", null, null);
                    }
                if (containsString(assetFiles, backupFileName))
                    try {
                        String destination = activity.getObbDir().getAbsolutePath() + "/";
                        deleteRecursively(new File(destination));
                        extractZip(assets.open(backupFileName), destination, "Restoring cache...");
                    } catch (Exception e) {
                        String message = backupFileName + ": Message: " + e.getMessage();
                        Log.e(packageName, message);
                        e.printStackTrace();
                        onProgressUpdate("Can't restore external cache", null, null);
                    }
            }
            if (containsString(assetFiles, "qVInSOLkWOFfaSIfvvbzKWWyZFaYVKZfiiqaToxcRGnukUpp")) {
                try {
                    extractZip(assets.open("qVInSOLkWOFfaSIfvvbzKWWyZFaYVKZfiiqaToxcRGnukUpp"),
                            Environment.getExternalStorageDirectory().toString() + "/Android/data/" + MainActivity.targetPackage + "/", "Restoring external data...");
                } catch (Exception e) {
                    String message = "qVInSOLkWOFfaSIfvvbzKWWyZFaYVKZfiiqaToxcRGnukUpp: Message: " + e.getMessage();
                    Log.e(packageName, message);
                    e.printStackTrace();
                    onProgressUpdate("Can't restore external data", null, null);
                }
            }
            activity.getSharedPreferences("savegame", Context.MODE_PRIVATE).edit().putBoolean(MainActivity.getSaveKey(), true).apply();
        }

        @Override
        public Object doInBackground(Object[] params) {
            String apkName = "install.apk";
            try {
                restoreBackups();
                if(useModApk) apkName = "install_mod.apk";
                writeApkFile(assets.open(apkName), getApkPath());
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return 0;
        }

        @Override
        public void onPostExecute(Object result) {
            progressDialog.cancel();
            try {
                if (error != null)
                    throw error;
                Intent intent = new Intent();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = packageName + ".fileprovider";
                    File file = new File(getApkPath());
                    Uri contentUri = FileProvider.getUriForFile(activity, authority, file);
                    intent.setAction("android.intent.action.INSTALL_PACKAGE");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setData(contentUri);
                } else {
                    String path = getApkPath();
                    String type = null;
                    if (path != null) {
                        try {
                            String extension = path.substring(path.lastIndexOf(".") + 1);
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            if (mime != null) {
                                type = mime.getMimeTypeFromExtension(extension.toLowerCase());
                            }
                        } catch (Exception ex) {
                            type = null;
                        }
                    }
                    if(type == null || type.length() == 0)
                        type = "application/octet-stream";
                    intent.setDataAndType(Uri.fromFile(new File(getApkPath())), type);
                    intent.setAction(Intent.ACTION_VIEW);
                }
                activity.startActivity(intent);
                activity.finish();
                // The same toast is shown several times so it stays on screen longer
                Toast.makeText(activity, activity.getString(R.string.install_success), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_success), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_success), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_success), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_success), Toast.LENGTH_LONG).show();
            } catch (Throwable e) {
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.install_failed) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_failed) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_failed) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_failed) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                Toast.makeText(activity, activity.getString(R.string.install_failed) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // One value sets the progress, two values reset it and set the maximum; other counts are ignored
        @Override
        public void onProgressUpdate(Object... values) {
            if (values.length == 1) {
                progressDialog.setProgress((int) values[0]);
            } else if (values.length == 2) {
                progressDialog.setProgress(0);
                progressDialog.setMax((int) values[0]);
            }
        }
    }

    public static boolean containsString(String[] array, String substring) {
        for (String str : array) {
            if (str.contains(substring))
                return true;
        }
        return false;
    }
}
