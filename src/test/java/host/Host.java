package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.android.okhttp.HttpHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The part of a phone that the app leans on, played under Robolectric for the tests and the start. */
public final class Host {

    /**
     * A phone's external storage keeps its path while the app runs; so does this one, for the whole JVM, since
     * static state of the app's classes (FileProvider's roots, UnzipActivity.SD_CARD_PATH) outlives each test.
     */
    public static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "host-storage-" + ProcessHandle.current().pid());

    private Host() {
    }

    /**
     * A JVM accepts URL.setURLStreamHandlerFactory only once; a second call throws, so it is
     * guarded across tests.
     */
    private static boolean androidHttp;

    /** What a phone has done before the app starts: an empty external storage mounted with its dir and free space, and its own http: handler. */
    public static void boot() {
        if (!androidHttp) {
            // a phone's HttpURLConnection lets a POST write its body without setDoOutput(true); the JVM's does not
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new HttpHandler() : null);
            androidHttp = true;
            // The storage lives outside the temp folders JUnit cleans, so it is removed when the
            // JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteRecursively(STORAGE)));
        }
        // Emptied on every boot, so no test sees files left by another.
        deleteRecursively(STORAGE);
        STORAGE.mkdirs();
        forgetFileProviderRoots();
        // Counts are in ShadowStatFs blocks cast to int, which holds for volumes under 8 TiB at
        // 4096 bytes a block.
        ShadowStatFs.registerStats(STORAGE, (int) (STORAGE.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (STORAGE.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (STORAGE.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        ShadowEnvironment.addExternalDir(STORAGE.getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A new process reads the FileProvider's roots afresh; the app's own files dir moves with each test here. */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app's threads work a little and moves the main looper's clock on by 100 ms. */
    public static void step() throws InterruptedException {
        // Real time for the app's background threads, then virtual time for the main looper's
        // delayed messages.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Steps until done holds; false after 2000 steps. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // 2000 steps are 200 s of looper time and at least 10 s of wall time.
        for (int steps = 0; steps < 2000; steps++) {
            step();
            if (done.getAsBoolean())
                return true;
        }
        return false;
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursively(child);
        // Children go first, because a directory deletes only when empty.
        file.delete();
    }
}
