/*
 * Drives UnzipActivity under Robolectric against assets built per test: setUp boots a fresh Host
 * storage and an empty asset folder, each test writes files into it with asset, dataParts or
 * Payload.zip, and start ships that folder and then builds the activity, so every asset must exist
 * before start. Background work is awaited with Host.runUntil, which steps the main looper 100 ms
 * at a time, and the install button's visibility marks that preparation finished and the countdown
 * began. Failure tests plant a blocker where the app must write, then check the tips text, that no
 * countdown starts and that no install intent leaves.
 */
package com.belnotra.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belnotra.unzip.utils.HttpUtils;
import com.sun.net.httpserver.HttpServer;

import host.Host;
import host.Payload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import splash.SplashServer;

@RunWith(RobolectricTestRunner.class)
public class UnzipActivityTest {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File payload;
    /**
     * Set by start; tests that read views must call start first.
     */
    private UnzipActivity activity;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Host.boot();
        // The folder lives under the TemporaryFolder rule, so each test begins with no assets and
        // the rule removes them afterwards.
        payload = temp.newFolder("assets");
    }

    private void asset(String name, String content) throws IOException {
        File file = new File(payload, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
    }

    private void start() throws IOException {
        // Shipping comes before building because the activity reads its assets as soon as setup
        // runs onCreate.
        Payload.ship(payload);
        activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean countingDown() {
        // The install button only becomes visible once the countdown starts, so its visibility
        // stands for the countdown in these tests.
        return view(R.id.btn_install).getVisibility() == View.VISIBLE;
    }

    private File apkCopy() {
        // Same folder and file name that the expected install URI in assertInstalls carries.
        return new File(app.getExternalFilesDir("mw_unzip_apk"), "modpak.apk");
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private Intent installIntent() {
        // Consumes the intent it returns, so a later call yields the next launch or null; the
        // checks for no second install rely on this.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertInstalls(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(APK_TYPE, intent.getType());
        assertEquals("content://" + app.getPackageName() + ".fileprovider/mw_unzip_apk/modpak.apk", intent.getDataString());
        // Exact equality, so the intent must carry these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    @Test
    public void theScreenShowsFreeSpaceTheQqGroupAndTheLogo() throws Exception {
        // Robolectric's StatFs block size is 4096 bytes, so 1<<19 available blocks make 2^31
        // bytes, which the screen shows as 2.0G with the trailing space byteTransform adds.
        ShadowStatFs.registerStats(Host.STORAGE, 1 << 20, 1 << 19, 1 << 19);
        start();
        assertEquals(app.getString(R.string.game_space) + " / 当前剩余2.0G ", text(R.id.tv_space));
        assertEquals("交流QQ群:" + app.getString(R.string.mw_qq_group_number), text(R.id.btn_join_qq_group));
        assertEquals(View.VISIBLE, view(R.id.rl_logo).getVisibility());
    }

    /** Starts with a switch asset against the splash server's replacement and waits for its answer. */
    private int logoAfterTheSplashServerAnswers(int show) throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        // The latch counts down whenever getOrDefault is called on this table, which lets the test
        // tell that the server looked the package up.
        Map<String, Integer> table = new HashMap<String, Integer>() {
            @Override
            public Integer getOrDefault(Object key, Integer defaultValue) {
                asked.countDown();
                return super.getOrDefault(key, defaultValue);
            }
        };
        table.put(app.getPackageName(), show);
        // Port 0 lets the system pick a free port; the proxy settings below read the chosen one
        // back from the server's address.
        HttpServer server = SplashServer.start(0, table);
        // With the JVM proxy properties pointing at the local server, the app's plain http
        // requests reach it whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            // An empty asset named switch; its presence is the case these two tests exercise.
            asset("switch", "");
            start();
            // Waits both for the lookup and for no thread to be running HttpUtils code, so the
            // reply has been handled before the main looper is drained below.
            assertTrue(Host.runUntil(() -> asked.getCount() == 0 && !running(HttpUtils.class.getName())));
            shadowOf(Looper.getMainLooper()).idle();
            return view(R.id.rl_logo).getVisibility();
        } finally {
            // Cleared in finally so later tests never send requests to a stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    /** Whether a thread other than the main one runs code of the classes named so. */
    private static boolean running(String classNames) {
        // A prefix match over every live thread's stack, so nested classes such as a name followed
        // by $1 also count.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(classNames));
    }

    @Test
    public void withASwitchTheLogoShowsWhenTheServerSaysSo() throws Exception {
        assertEquals(View.VISIBLE, logoAfterTheSplashServerAnswers(1));
    }

    @Test
    public void showStartupZeroKeepsTheLogoHidden() throws Exception {
        assertEquals(View.GONE, logoAfterTheSplashServerAnswers(0));
    }

    @Test
    public void dataZipIsUnzippedThenTheApkInstallsAfterTheCountdown() throws Exception {
        Payload.zip(new File(payload, "DATA.zip"), "game/a.txt", "first", "game/b.txt", "second");
        asset("modpak.apk", "apk bytes");
        start();
        // Once the countdown shows, unzipping and the apk copy must already be done, so the file
        // checks below need no further waiting.
        assertTrue(Host.runUntil(this::countingDown));
        File sdcard = new File(UnzipActivity.SD_CARD_PATH);
        assertEquals("first", read(new File(sdcard, "game/a.txt")));
        assertEquals("second", read(new File(sdcard, "game/b.txt")));
        assertEquals("apk bytes", read(apkCopy()));
        assertEquals("资源准备完毕，请安装程序", text(R.id.tv_tips));
        assertEquals("安装游戏主程序(4)", text(R.id.btn_install));
        // While counting down, nothing has been launched yet.
        assertNull(installIntent());

        // Keeps stepping virtual time until the countdown ends and the activity starts the
        // installer on its own.
        assertTrue(Host.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertInstalls(installIntent());
    }

    @Test
    public void anAndroidFolderIsCopiedToTheFilesAndObbDirs() throws Exception {
        // Assets under Android/data/<package>/files are expected in the external files dir, those
        // under Android/obb/<package> in the obb dir.
        asset("Android/data/" + app.getPackageName() + "/files/save/slot1.dat", "save");
        asset("Android/obb/" + app.getPackageName() + "/main.obb", "obb");
        asset("modpak.apk", "apk bytes");
        start();
        assertTrue(Host.runUntil(this::countingDown));
        assertEquals("save", read(new File(app.getExternalFilesDir(""), "save/slot1.dat")));
        assertEquals("obb", read(new File(app.getObbDir(), "main.obb")));
        assertEquals("apk bytes", read(apkCopy()));
    }

    /** Splits a zip of one file into n parts named DATA_1 .. DATA_n. */
    private void dataParts(int n, String entry, String content) throws IOException {
        byte[] zip = Files.readAllBytes(Payload.zip(temp.newFile(), entry, content).toPath());
        // Ceiling division so the parts cover every byte; a 250-byte zip in 3 parts gives size 84
        // and parts of 84, 84 and 82 bytes, the last clamped by Math.min.
        int size = (zip.length + n - 1) / n;
        for (int i = 0; i < n; i++)
            Files.write(new File(payload, "DATA_" + (i + 1)).toPath(),
                    Arrays.copyOfRange(zip, i * size, Math.min(zip.length, (i + 1) * size)));
    }

    @Test
    public void dataPartsAreJoinedInOrderUnzippedAndDeleted() throws Exception {
        dataParts(3, "parts/joined.txt", "joined content");
        asset("modpak.apk", "apk bytes");
        start();
        assertTrue(Host.runUntil(this::countingDown));
        assertEquals("joined content", read(new File(UnzipActivity.SD_CARD_PATH, "parts/joined.txt")));
        // Only the apk remains in that folder, so the parts and the joined archive were removed
        // after unzipping.
        assertEquals(Arrays.asList("modpak.apk"), Arrays.asList(app.getExternalFilesDir("mw_unzip_apk").list()));
    }

    @Test
    public void aMissingPartFailsTheMergeAndNothingIsUnzipped() throws Exception {
        dataParts(2, "parts/lost.txt", "lost content");
        asset("modpak.apk", "apk bytes");
        // the second part can't be copied where a folder with a file stands
        block(new File(app.getExternalFilesDir("mw_unzip_apk"), "DATA_2"));
        start();
        // The tips stay at 0% because the merge fails before any entry is unzipped.
        assertItStopsAt("正在解压游戏数据包,请勿关闭(0%)");
        assertEquals("正在解压游戏数据包,请勿关闭(0%)", text(R.id.tv_tips));
        assertFalse(new File(UnzipActivity.SD_CARD_PATH, "parts/lost.txt").exists());
    }

    @Test
    public void theInstallButtonInstallsAtOnceAndStopsTheCountdown() throws Exception {
        asset("modpak.apk", "apk bytes");
        start();
        assertTrue(Host.runUntil(this::countingDown));
        view(R.id.btn_install).performClick();
        // The click posts work to the main looper, so it is drained before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertInstalls(installIntent());
        assertEquals("安装游戏主程序", text(R.id.btn_install));

        // Ten seconds of looper time outlast the countdown, proving the click cancelled it and no
        // second install starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(installIntent());
    }

    @Test
    public void anInstallFailureShowsInTheTips() throws Exception {
        // With activity checks on, starting an intent that nothing resolves throws, which is how
        // the install fails here.
        shadowOf(app).checkActivities(true);
        asset("modpak.apk", "apk bytes");
        start();
        assertTrue(Host.runUntil(() -> text(R.id.tv_tips).startsWith("安装失败：请截图请联系客服--->")));
    }

    @Test
    public void theQqButtonOpensTheGroupLinkOrToastsWhenNothingCanOpenIt() throws Exception {
        start();
        view(R.id.btn_join_qq_group).performClick();
        // The group link carries the URL-encoded group key read from resources.
        assertEquals("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
                + app.getString(R.string.mw_qq_group_key), installIntent().getDataString());

        // The second click, with activity checks on, finds nothing to open the link and falls back
        // to the toast.
        shadowOf(app).checkActivities(true);
        view(R.id.btn_join_qq_group).performClick();
        assertEquals("未安装手Q或安装的版本不支持", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        start();
        // The first press only toasts and opens a two-second window.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the app reads the wall clock
        // After 2.1 s the window has closed, so this press counts as a new first press.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // This press falls inside the new window and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aZipEntryLeavingItsFolderIsRefusedAndShown() throws Exception {
        // The leading ../ points outside the extraction folder, which the unzip must reject before
        // writing.
        String entry = "../" + temp.getRoot().getName() + ".txt";
        Payload.zip(new File(payload, "DATA.zip"), entry, "outside");
        asset("modpak.apk", "apk bytes");
        start();
        assertTrue(Host.runUntil(() -> text(R.id.tv_tips).contains("Illegal zip entry")));
        assertEquals("数据解压异常,请截图联系客服,unzipAssetsZipFile：class java.io.IOException:Illegal zip entry: " + entry,
                text(R.id.tv_tips));
        // Resolving the entry against the extraction folder gives the path an unchecked unzip
        // would have written.
        assertFalse(new File(UnzipActivity.SD_CARD_PATH, entry).exists());
    }

    /** Waits until the tips show the error, then for the app's threads, and checks that it stays and nothing installs. */
    private void assertItStopsAt(String error) throws Exception {
        assertTrue(Host.runUntil(() -> text(R.id.tv_tips).startsWith(error)));
        // The $ limits the match to nested and anonymous classes of the activity, the ones its
        // background work runs in; the outcome is not asserted, only waited on.
        Host.runUntil(() -> !running(UnzipActivity.class.getName() + "$"));
        // Ten seconds of looper time let any delayed posts run, so a late countdown or install
        // would show up in the checks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(text(R.id.tv_tips).startsWith(error));
        assertFalse(countingDown());
        assertNull(installIntent());
    }

    /** A folder with a file in it where the app has to write a file. */
    private void block(File file) throws IOException {
        // A non-empty folder is used because writing a file over a folder fails and a non-empty
        // folder cannot be deleted out of the way.
        file.mkdirs();
        new File(file, "file").createNewFile();
    }

    @Test
    public void aFailedUnzipOfTheJoinedPartsStopsWithItsError() throws Exception {
        dataParts(2, "parts/joined.txt", "joined content");
        asset("modpak.apk", "apk bytes");
        // Blocks the extracted file's own path, so the merge succeeds and the unzip of the joined
        // archive fails.
        block(new File(UnzipActivity.SD_CARD_PATH, "parts/joined.txt"));
        start();
        assertItStopsAt("数据解压异常,请截图联系客服,unzipMergeFile ");
    }

    @Test
    public void aFailedCopyOfTheAndroidFolderStopsWithItsError() throws Exception {
        asset("Android/data/" + app.getPackageName() + "/files/save/slot1.dat", "save");
        asset("modpak.apk", "apk bytes");
        // Blocks the copy target of the save file inside the external files dir.
        block(new File(app.getExternalFilesDir(""), "save/slot1.dat"));
        start();
        assertItStopsAt("资源复制异常,请截图联系客服,copyAssetsDir：");
    }

    @Test
    public void aMissingApkShowsItsError() throws Exception {
        start();
        // With no assets shipped at all, the apk copy fails and its error names the missing asset.
        assertTrue(Host.runUntil(() -> text(R.id.tv_tips).equals("数据解压异常,请截图联系客服，copyAssetsApk：modpak.apk")));
    }

    @Test
    public void aFailedMergeShowsItsError() throws Exception {
        dataParts(2, "parts/merged.txt", "content");
        // the merged archive can't be written where a folder with a file stands
        block(new File(app.getExternalFilesDir("mw_unzip_apk"), "res.zip"));
        start();
        assertTrue(Host.runUntil(() -> text(R.id.tv_tips).startsWith("数据解压异常,请截图联系客服,mergeFiles：")));
    }
}
