/*
 * Runs one activity of the app outside a test suite and prints what happens: main turns its
 * arguments into start.* system properties, because JUnit builds the Start instance itself and
 * properties are how settings reach run. run boots Host, ships the chosen asset folder, builds the
 * activity, then loops report and Host.step, answering dialogs, permission requests and the
 * unknown-sources screen as each appears. The loop ends when the activity finishes, a question
 * comes back a second time, or 200 steps pass with nothing new, and then the files written under
 * the storage and files dirs are listed.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnotra.unzip.R;
import com.belnotra.unzip.UnzipActivity;
import com.example.myapplication.MainActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as its host does, answers for the person holding the phone, and prints
 * what the screen shows, the intents the app hands to the system and the files it wrote.
 * Usage: Start [MainActivity|UnzipActivity] [assets=DIR] [storage=grant|deny] [unknown-sources=allow|deny] [choice=mod|original]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Read in parallel with DEFAULTS: KEYS[i] defaults to DEFAULTS[i].
     */
    private static final String[] KEYS = {"activity", "assets", "storage", "unknown-sources", "choice"};
    private static final String[] DEFAULTS = {"MainActivity", "src/main/assets", "grant", "allow", "mod"};

    public static void main(String[] args) {
        // Defaults are set first so any setting absent from the arguments still has a value.
        for (int i = 0; i < KEYS.length; i++)
            System.setProperty("start." + KEYS[i], DEFAULTS[i]);
        for (String arg : args) {
            // The limit of 2 keeps later = signs in the value, so assets=a=b sets assets to a=b.
            String[] pair = arg.split("=", 2);
            // A bare argument without = names the activity.
            if (pair.length == 1)
                System.setProperty("start.activity", arg);
            else if (Arrays.asList(KEYS).contains(pair[0]))
                System.setProperty("start." + pair[0], pair[1]);
            else
                throw new IllegalArgumentException("unknown setting " + arg + "; settings: " + Arrays.toString(KEYS));
        }
        // Running through JUnitCore lets the Robolectric runner set up the Android environment;
        // the request selects only the run method.
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        // Exit code 0 when run passed, 1 otherwise, after printing each failure's stack trace.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String setting(String key) {
        return System.getProperty("start." + key);
    }

    private Application app;
    private Activity activity;
    /**
     * Questions already answered, keyed by text, so a repeated question can end the run.
     */
    private final Set<String> asked = new HashSet<>();
    /**
     * Dialogs seen showing; one that hides is removed so showing it again counts as new.
     */
    private final Set<Dialog> showing = new HashSet<>();
    /**
     * Last printed state of each view by resource name, so only changes are printed.
     */
    private final Map<String, String> screen = new HashMap<>();
    /**
     * Count of toasts already reported.
     */
    private int toasts;
    /**
     * The permission request already answered, compared by identity.
     */
    private ShadowActivity.PermissionsRequest request;
    /**
     * Set by a finishing activity or a repeated question; ends the loop in run.
     */
    private boolean done;

    @Test
    public void run() throws Exception {
        File assets = new File(setting("assets")).getAbsoluteFile();
        // A missing folder still ships, but with no entries, so the app runs with no assets.
        System.out.println("payload: " + assets + (assets.isDirectory() ? "" : " (no such folder: no assets)"));
        app = RuntimeEnvironment.getApplication();
        Host.boot();
        Payload.ship(assets);
        // a phone fresh from the shop: storage not granted, installs from this app not allowed yet
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Any activity setting containing Unzip picks UnzipActivity; every other value starts
        // MainActivity.
        Class<? extends Activity> started = setting("activity").contains("Unzip") ? UnzipActivity.class : MainActivity.class;
        System.out.println("start: " + started.getName());
        activity = Robolectric.buildActivity(started).setup().get();
        // quiet counts steps with nothing new and resets on news; at 100 ms per step, 200 quiet
        // steps are 20 s of looper time.
        for (int quiet = 0; !done && quiet < 200; quiet++) {
            if (report())
                quiet = 0;
            Host.step();
        }
        for (File root : new File[]{Host.STORAGE, app.getFilesDir()}) {
            System.out.println("files the app wrote under " + root + ":");
            printFiles(root, root);
        }
    }

    /** Prints what is new on the screen and answers it; true when anything was new. */
    private boolean report() {
        boolean news = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                showing.remove(dialog);
            } else if (showing.add(dialog)) {
                news = true;
                // ProgressDialog is an AlertDialog too, so it is excluded here and only printed,
                // not answered.
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog))
                    answer((AlertDialog) dialog);
                else
                    System.out.println("dialog: " + dialog.getClass().getSimpleName());
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            // Several toasts since the last report print as the latest text with the number shown.
            int shown = ShadowToast.shownToastCount() - toasts;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + (shown > 1 ? " (shown " + shown + " times)" : ""));
            toasts += shown;
            news = true;
        }
        // Drains every started intent; news turns true only when the loop body ran at least once.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; news = true)
            handOver(intent);
        ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        // A request is answered only when it is a different object from the last one answered.
        if (last != null && last != request) {
            request = last;
            news = true;
            answer(last);
        }
        // Only UnzipActivity has these views; findViewById would return null for them in
        // MainActivity.
        if (activity instanceof UnzipActivity) {
            for (int id : new int[]{R.id.tv_space, R.id.tv_tips, R.id.tv_progress, R.id.btn_install, R.id.btn_join_qq_group, R.id.rl_logo})
                news |= show(id);
        }
        if (activity.isFinishing()) {
            System.out.println("the activity finishes");
            done = true;
        }
        return news;
    }

    private boolean show(int id) {
        View view = activity.findViewById(id);
        String name = activity.getResources().getResourceEntryName(id);
        // A hidden view prints as hidden, a visible TextView as its quoted text, and any other
        // visible view as shown.
        String now = view.getVisibility() != View.VISIBLE ? "(hidden)"
                : view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "(shown)";
        // put returns the previous state, which is null the first time, so each view prints at
        // least once.
        if (now.equals(screen.put(name, now)))
            return false;
        System.out.println(name + ": " + now);
        return true;
    }

    /** Each question is answered once; asked again, the person stops and so does the run. */
    private boolean firstTime(String question) {
        if (asked.add(question))
            return true;
        System.out.println("(asked again: the person stops here)");
        done = true;
        return false;
    }

    private void answer(AlertDialog dialog) {
        System.out.println("dialog: title \"" + shadowOf(dialog).getTitle() + "\", message \"" + shadowOf(dialog).getMessage() + "\"");
        // The positive button is pressed unless the negative one is visible and the choice setting
        // is original.
        int press = DialogInterface.BUTTON_POSITIVE;
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                System.out.println("  button: \"" + button.getText() + "\"");
                if (which == DialogInterface.BUTTON_NEGATIVE && setting("choice").equals("original"))
                    press = which;
            }
        }
        // The question key joins title and message, so the same dialog shown again stops the run
        // instead of being answered twice.
        if (firstTime("dialog " + shadowOf(dialog).getTitle() + shadowOf(dialog).getMessage())) {
            System.out.println("(the person presses \"" + dialog.getButton(press).getText() + "\")");
            dialog.getButton(press).performClick();
        }
    }

    private void answer(ShadowActivity.PermissionsRequest last) {
        boolean grant = setting("storage").equals("grant");
        System.out.println("system asks: " + Arrays.toString(last.requestedPermissions) + (grant ? " (granted)" : " (denied)"));
        // One result per requested permission, all granted or all denied by the storage setting.
        int[] results = new int[last.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow before the callback keeps later permission checks consistent with
        // the answer.
        if (grant)
            shadowOf(app).grantPermissions(last.requestedPermissions);
        activity.onRequestPermissionsResult(last.requestCode, last.requestedPermissions, results);
    }

    private void handOver(Intent intent) {
        System.out.println("intent: action " + intent.getAction() + ", data " + intent.getDataString()
                + ", type " + intent.getType() + ", flags 0x" + Integer.toHexString(intent.getFlags()));
        // Only the unknown-sources settings screen is answered; other intents are printed only.
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
            if (!firstTime("unknown sources"))
                return;
            boolean allow = setting("unknown-sources").equals("allow");
            System.out.println("(on the system screen the person " + (allow ? "allows" : "does not allow") + " installs from this app, then comes back)");
            // The setting decides the install flag before the activity gets its result back.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allow);
            ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
            // Delivers RESULT_CANCELED for the pending start-for-result, as a return from the
            // settings screen with the back key would.
            shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
        }
    }

    private static void printFiles(File root, File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        // Sorted so each directory's entries print in a stable order.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory())
                printFiles(root, file);
            else
                System.out.println("  " + root.toPath().relativize(file.toPath()) + " (" + file.length() + " bytes)");
        }
    }
}
