/*
 * Runs the app inside Robolectric and drives it from stdin, printing what a user would see after
 * every step. run picks the start screen from system properties and answers any open permission
 * request. It then loops: it reads a line, splits it into at most three words and dispatches on
 * verb plus word count, then settles. settle advances the main looper through MainLooper.run,
 * prints the visible view tree of each screen and of the topmost showing dialog, and prints new
 * log lines. logsShown is the shared cursor that keeps each log print to lines not printed before.
 * find and tap resolve id names through the app's resources, looking in a shown dialog before the
 * activity. When input ends or the activity finishes, the screens are torn down and the final log
 * is printed.
 */
package com.torronix.console;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torronix.NativeLogin;
import com.torronix.R;
import com.torronix.conference.MeetingRoom;
import com.torronix.testing.MainLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.SurfaceViewRenderer;

/**
 * A console on the app under Robolectric (started by ./console.sh, not a test). System property
 * console.screen: "login" (NativeLogin) or "meeting-room" (MeetingRoom with the intent extras
 * given as console.extra.KEY=VALUE; room= and name= stand for roomnumber, dispname, a jwttoken
 * and a random myid). console.deny=true answers the permission request with "denied" instead of
 * granting camera and microphone beforehand. "p2p": alice and bob in one P2P call (P2PConsole).
 * Commands on stdin: type ID TEXT, tap ID, wait SECONDS, back, quit, p2p VERB NAME. After each, the app runs
 * for about 1.5 s, then the screen and the new log lines are printed.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class AppConsole {
    /**
     * Log tags left out when printing.
     */
    private static final Set<String> NOISE = Set.of("View", "ViewRootImpl", "Choreographer",
            "InputMethodManager", "AutofillManager", "InsetsController", "WindowManager", "ActivityThread",
            "LifecycleMonitor", "OverlayConfig", "WindowOnBackDispatcher");
    private Activity activity;
    /**
     * Index in ShadowLog.getLogs() of the first entry not printed yet.
     */
    private int logsShown;
    private P2PConsole p2p;

    @Test
    public void run() throws Exception {
        // Robolectric then echoes no log lines itself, so printLog is the only output of them.
        ShadowLog.stream = null;
        String screen = System.getProperty("console.screen");
        // p2p is set only for the "p2p" screen, and its being non-null later changes how settle
        // prints, whether p2p commands work and how teardown runs.
        ActivityController<? extends Activity> controller = "meeting-room".equals(screen) ? meetingRoom()
                : "p2p".equals(screen) ? (p2p = new P2PConsole()).start() : Robolectric.buildActivity(NativeLogin.class).setup();
        activity = controller.get();
        answerPermissions();
        settle(1500);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The loop ends at end of input or once the activity is finishing, whether from quit or
        // from the app itself.
        while (!activity.isFinishing() && (line = in.readLine()) != null) {
            // A limit of 3 keeps spaces inside the text: "type user_name Ann Lee" gives the id
            // user_name and the text "Ann Lee"; a blank line gives one empty word and is skipped.
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            long ms = 1500;
            // The word count is part of the key, so "tap" with no id becomes "tap/1" and falls to
            // the usage text.
            switch (w[0] + "/" + w.length) {
                case "type/3": {
                    View v = find(w[1]);
                    if (v instanceof EditText) {
                        ((EditText) v).setText(w[2]);
                    } else {
                        System.out.println("no text field shown: " + w[1]);
                    }
                    break;
                }
                case "tap/2":
                    tap(w[1]);
                    break;
                case "wait/2":
                    // wait only lengthens the next settle: "wait 2.5" gives 2500 ms.
                    ms = (long) (Double.parseDouble(w[1]) * 1000);
                    break;
                case "back/1":
                    // back goes to the topmost showing dialog before the activity.
                    Dialog dialog = shownDialog();
                    if (dialog != null) {
                        dialog.onBackPressed();
                    } else {
                        activity.onBackPressed();
                    }
                    break;
                case "quit/1":
                    activity.finish();
                    break;
                case "p2p/3":
                    // Without a P2PConsole, or when it rejects the verb or name, control falls
                    // through to the usage text.
                    if (p2p != null && p2p.command(w[1], w[2])) {
                        break;
                    } // else falls through
                default:
                    System.out.println("commands: type ID TEXT | tap ID | wait SECONDS | back | quit"
                            + " | p2p pause|resume|mute|unmute|switch|leave|remove alice|bob");
            }
            // Every line, even one that only printed usage, runs the app and prints the screen.
            settle(ms);
        }
        if (!activity.isFinishing()) {
            activity.finish();
        }
        // In p2p mode controller is alice's, which P2PConsole.stop destroys together with bob's.
        if (p2p != null) {
            p2p.stop();
        } else {
            controller.pause().stop().destroy();
        }
        // 500 more ms let work posted during teardown run before the last log print.
        MainLooper.run(500);
        System.out.println("--- activity destroyed");
        printLog();
    }

    private ActivityController<MeetingRoom> meetingRoom() {
        // A TreeMap keeps the extras sorted, so they are added and printed in a fixed order.
        Map<String, String> extras = new java.util.TreeMap<>();
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("console.extra."))
                .forEach(k -> extras.put(k.substring(14), System.getProperty(k)));
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String bandwidthKey = res.getString(R.string.INTENT_EXTRA_BANDWIDTH);
        // Bandwidth defaults to 0 when absent and throws on a non-number; it goes into the token
        // and is put as an int, while every other extra stays a string.
        int bandwidth = Integer.parseInt(extras.getOrDefault(bandwidthKey, "0"));
        String room = extras.remove("room");
        String name = extras.remove("name");
        // The shorthand applies only when both room and name are given, and putIfAbsent keeps any
        // extra set explicitly.
        if (room != null && name != null) {
            extras.putIfAbsent(res.getString(R.string.INTENT_EXTRA_ROOMNUMBER), room);
            extras.putIfAbsent(res.getString(R.string.INTENT_EXTRA_DISPNAME), name);
            extras.putIfAbsent(res.getString(R.string.INTENT_EXTRA_JWTTOKEN), NativeLogin.getJwtToken(room, name, bandwidth));
            extras.putIfAbsent(res.getString(R.string.INTENT_EXTRA_MYID), UUID.randomUUID().toString());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeetingRoom.class);
        extras.forEach((k, v) -> {
            if (k.equals(bandwidthKey)) {
                intent.putExtra(k, bandwidth);
            } else {
                intent.putExtra(k, v);
            }
        });
        System.out.println("intent extras: " + intent.getExtras());
        // Boolean.getBoolean is true only when the console.deny property equals "true", ignoring
        // case.
        if (!Boolean.getBoolean("console.deny")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
        return Robolectric.buildActivity(MeetingRoom.class, intent).setup();
    }

    /** A permission request still open is answered "denied", as a user pressing Deny. */
    private void answerPermissions() {
        // Only the most recent request is answered, with every permission in it denied; nothing
        // happens when none is pending.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("permission request " + Arrays.toString(request.requestedPermissions) + ": denied");
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /**
     * A view with a click listener is clicked directly; any other gets a down and an up touch at
     * its centre with one timestamp, then each event is recycled.
     */
    private void tap(String id) {
        View v = find(id);
        if (v == null) {
            System.out.println("no view shown: " + id);
        } else if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            long t = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
                v.dispatchTouchEvent(e);
                e.recycle();
            }
        }
    }

    /** The shown view of that id name, in a shown dialog first, then in the activity. */
    private View find(String idName) {
        // getIdentifier returns 0 for an unknown name, which yields null; a view that is not shown
        // also yields null, so commands reach only views the printout lists.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = shownDialog();
        View v = id == 0 ? null : dialog != null ? dialog.findViewById(id) : null;
        v = v != null ? v : id == 0 ? null : activity.findViewById(id);
        return v != null && v.isShown() ? v : null;
    }

    /**
     * getShownDialogs also keeps dialogs since dismissed, so it scans from the newest for one
     * still showing.
     */
    private static Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private void settle(long ms) {
        MainLooper.run(ms);
        // In p2p mode both screens print in their insertion order, alice then bob; otherwise only
        // the activity, named by its class.
        Map<String, Activity> shown = p2p != null ? p2p.screens : Map.of(activity.getClass().getSimpleName(), activity);
        shown.forEach((name, a) -> {
            System.out.println("--- screen: " + name);
            print(a.findViewById(android.R.id.content), 1);
        });
        Dialog dialog = shownDialog();
        if (dialog != null) {
            System.out.println("--- dialog");
            print(dialog.findViewById(android.R.id.content), 1);
        }
        // Once finishing, the result code and intent are printed after the screens.
        if (activity.isFinishing()) {
            System.out.println("--- activity finished, result code " + shadowOf(activity).getResultCode()
                    + ", result intent " + shadowOf(activity).getResultIntent());
        }
        printLog();
    }

    private void printLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        System.out.println("--- log");
        for (ShadowLog.LogItem item : logs.subList(logsShown, logs.size())) {
            if (!NOISE.contains(item.tag)) {
                // The letter index is clamped to 0..6 so any priority picks a letter; a type of 9,
                // for example, gives index 6.
                System.out.println("  " + "VVDIWEA".charAt(Math.max(0, Math.min(6, item.type - 1))) + "/" + item.tag + ": " + item.msg
                        + (item.throwable != null ? " (" + item.throwable + ")" : ""));
            }
        }
        logsShown = logs.size();
        System.out.flush();
    }

    /**
     * A view that is not VISIBLE is skipped with its whole subtree; each depth indents two spaces.
     */
    private void print(View v, int depth) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder s = new StringBuilder("  ".repeat(depth)).append(name(v.getId())).append(' ')
                .append(v.getClass().getSimpleName());
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            s.append(" \"").append(t.getText()).append('"');
            // An empty text field shows its hint instead, as the screen would.
            if (t.getText().length() == 0 && t.getHint() != null) {
                s.append(" hint \"").append(t.getHint()).append('"');
            }
        }
        if (!v.isEnabled()) {
            s.append(" disabled");
        }
        if (v instanceof SurfaceViewRenderer) {
            SurfaceViewRenderer r = (SurfaceViewRenderer) v;
            s.append(" frames=").append(r.getFrameCount()).append(' ').append(r.getLastFrameWidth()).append('x')
                    .append(r.getLastFrameHeight()).append(" mirror=").append(r.isMirror());
        }
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            s.append(d == null ? " no image" : " image " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight());
        }
        if (v instanceof SurfaceViewRenderer || v instanceof ImageView) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            s.append(" at ").append(at[0]).append(',').append(at[1]).append(' ').append(v.getWidth()).append('x').append(v.getHeight());
        }
        Drawable bg = v.getBackground();
        // Backgrounds not created from a resource give 0 and fail the check below.
        int bgId = bg == null ? 0 : shadowOf(bg).getCreatedFromResId();
        if (bgId >>> 24 == 0x7f) { // an app resource
            s.append(" bg=").append(activity.getResources().getResourceEntryName(bgId));
        }
        System.out.println(s);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), depth + 1);
            }
        }
    }

    private String name(int id) {
        try {
            // NO_ID prints "-", ids with a zero top byte print in hex, others by resource entry
            // name, and a missing entry falls back to hex.
            return id == View.NO_ID ? "-" : id >>> 24 == 0 ? "#" + Integer.toHexString(id) // generated, no resource
                    : activity.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return "#" + Integer.toHexString(id);
        }
    }
}
