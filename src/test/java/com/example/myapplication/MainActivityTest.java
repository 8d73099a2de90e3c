/*
 * Drives MainActivity under Robolectric through its install flow: setUp boots Host, writes an
 * install.apk asset and allows installs from unknown sources, and start ships the assets,
 * optionally grants both storage permissions and builds the activity. Depending on that setup the
 * activity asks for storage, opens the unknown-sources screen, offers a choice when a mod apk
 * exists, restores an obb zip, writes the chosen apk into the app's files and hands a content URI
 * to the system installer. Most tests reach the end by waiting for the success toast. A savegame
 * preference flag together with the installed game turns the flow into an uninstall request
 * instead.
 */
package com.example.myapplication;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.gallenex.antiterroristsquadshooting.R;

import host.Host;
import host.Payload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    /**
     * Rebuilt for every test, so assets written in one test never reach another.
     */
    private File payload;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Host.boot();
        payload = temp.newFolder("assets");
        // Every test starts with the original apk as an asset; tests add or remove files before
        // start ships the folder.
        write("install.apk", "original apk");
        // Allowed by default so the flow reaches the install unless a test revokes it.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private void write(String name, String content) throws IOException {
        Files.write(new File(payload, name).toPath(), content.getBytes());
    }

    private MainActivity start(boolean granted) throws IOException {
        Payload.ship(payload);
        // Granting before the activity is built means onCreate already sees both permissions and
        // shows no dialog.
        if (granted)
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private boolean toasted(int text) {
        return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    private File writtenApk() {
        // the app's own storage, where no other app can swap it before the system installer reads it
        return new File(app.getFilesDir(), "temp/install.apk");
    }

    /** Answers the storage request that the dialog's button makes, as the system does. */
    private void answerPermission(MainActivity activity, boolean grant) {
        // The dialog's positive button triggers the permission request, and idling lets that click
        // run before the request is read.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity asks with request code 1; the callback below must receive the same code.
        assertEquals(1, request.requestCode);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Permissions are granted in the shadow before the callback so later permission checks
        // agree with the result passed in.
        if (grant)
            shadowOf(app).grantPermissions(request.requestedPermissions);
        // Two results because the request covers write and read storage.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{result, result});
    }

    @Test
    public void withoutStoragePermissionItShowsTheDialogAndGrantingStartsTheInstall() throws Exception {
        MainActivity activity = start(false);
        assertTrue(dialog().isShowing());
        assertEquals(app.getString(R.string.permission_reason_title), shadowOf(dialog()).getTitle().toString());

        answerPermission(activity, true);
        // Granting resumes the flow on the same activity, which reaches the install without a
        // restart.
        assertTrue(Host.runUntil(() -> toasted(R.string.install_success)));
    }

    @Test
    public void deniedPermissionShowsTheDialogAgain() throws Exception {
        MainActivity activity = start(false);
        answerPermission(activity, false);
        // A denial brings back the same dialog object the activity keeps in its field, not a new
        // one.
        assertTrue(activity.permissionDialog.isShowing());
        assertSame(activity.permissionDialog, dialog());
    }

    @Test
    public void withoutUnknownSourcesItOpensTheSystemScreenAndRetriesOnReturn() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity activity = start(true);
        // The activity asks for the unknown-sources settings screen for its own package with
        // request code 1234 and waits for the result.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
        assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());
        assertEquals(1234, asked.requestCode);

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Result code 0 is RESULT_CANCELED; the activity retries on return whatever the code, and
        // now finds installs allowed.
        shadowOf(activity).receiveResult(asked.intent, 0, null);
        assertTrue(Host.runUntil(() -> toasted(R.string.install_success)));
    }

    private String installChosen(int button) throws Exception {
        // A second asset named install_mod.apk is what makes the activity offer the choice dialog.
        write("install_mod.apk", "mod apk");
        start(true);
        assertEquals(app.getString(R.string.choose_message), shadowOf(dialog()).getMessage().toString());
        // The positive button picks the mod apk and the negative one the original, as the two
        // tests below check.
        dialog().getButton(button).performClick();
        assertTrue(Host.runUntil(() -> toasted(R.string.install_success)));
        // Returns what was written to the app's temp/install.apk, the file the installer URI
        // points at.
        return new String(Files.readAllBytes(writtenApk().toPath()));
    }

    @Test
    public void withAModApkTheModButtonInstallsIt() throws Exception {
        assertEquals("mod apk", installChosen(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void theOriginalButtonInstallsTheOriginalApk() throws Exception {
        assertEquals("original apk", installChosen(DialogInterface.BUTTON_NEGATIVE));
    }

    /** onCreate also runs through the outside library's hook and still reaches the install. */
    @Test
    public void installRestoresTheObbWritesTheApkAndHandsItToTheSystemInstaller() throws Exception {
        // A zip named after the package holds the obb contents the install restores into the obb
        // dir.
        Payload.zip(new File(payload, app.getPackageName() + ".zip"), "main.obb", "obb data");
        MainActivity activity = start(true);
        assertTrue(Host.runUntil(() -> toasted(R.string.install_success)));

        assertArrayEquals("original apk".getBytes(), Files.readAllBytes(writtenApk().toPath()));
        assertArrayEquals("obb data".getBytes(), Files.readAllBytes(new File(activity.getObbDir(), "main.obb").toPath()));
        // After the install the activity marks the savegame preference under its save key.
        assertTrue(app.getSharedPreferences("savegame", Context.MODE_PRIVATE).getBoolean(MainActivity.getSaveKey(), false));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The system installer action with a content URI from the app's file provider, granting
        // only read access.
        assertEquals("android.intent.action.INSTALL_PACKAGE", intent.getAction());
        assertEquals("content://" + app.getPackageName() + ".fileprovider/temp/install.apk", intent.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInstallThatFailsToastsItsMessage() throws Exception {
        // With activity checks on, the installer intent resolves to nothing, so starting it fails
        // and the failure toast names the intent's action.
        shadowOf(app).checkActivities(true);
        start(true);
        assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app.getString(R.string.install_failed) + "\n\nandroid.intent.action.INSTALL_PACKAGE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anApkThatCantBeWrittenToastsTheFailureAndInstallsNothing() throws Exception {
        // Without the apk asset the copy fails, the toast names the missing asset, and no
        // installer is started.
        new File(payload, "install.apk").delete();
        start(true);
        assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app.getString(R.string.install_failed) + "\n\ninstall.apk", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onceTheGameIsInstalledItAsksToUninstallTheInstaller() throws Exception {
        // The preference key is the game's package name joined to its version code with an
        // underscore, matching the version 38 package installed below.
        app.getSharedPreferences("savegame", Context.MODE_PRIVATE).edit().putBoolean(
                "com.gallenex.antiterroristsquadshooting_38", true).commit();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.gallenex.antiterroristsquadshooting";
        game.versionCode = 38;
        shadowOf(app.getPackageManager()).installPackage(game);

        MainActivity activity = start(true);
        // Checked without waiting because the uninstall branch runs during onCreate.
        assertTrue(toasted(R.string.delete_installer));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        assertTrue(activity.isFinishing());
    }
}
