package host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/** The assets that a real build of the app ships: a folder of them, and the zips they hold. */
public final class Payload {

    private Payload() {
    }

    /** Ships the folder as the app's assets, the way a real build of the app holds them in its apk. */
    public static void ship(File folder) throws IOException {
        File apk = File.createTempFile("payload", ".apk");
        // Each ship makes a new apk; this one is removed when the JVM exits.
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The "assets/" prefix is where the AssetManager looks for assets inside an apk.
            addEntries(zip, folder, "assets/");
        }
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
    }

    private static void addEntries(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        // Sorted, so entries come in the same order on every file system.
        Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                // A trailing "/" marks a directory entry in a zip.
                zip.putNextEntry(new ZipEntry(name + "/"));
                addEntries(zip, file, name + "/");
            } else {
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(file.toPath(), zip);
            }
            zip.closeEntry();
        }
    }

    /** Writes a zip of the given entry names and contents, taken in pairs. */
    public static File zip(File file, String... namesAndContents) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Names and contents alternate. An odd count throws ArrayIndexOutOfBoundsException at
            // the last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes());
            }
        }
        return file;
    }
}
