/*
 * Holds app-wide static values: view index and request codes, layout numbers, video capture
 * defaults, a shared Gson, the ICE server list and typefaces. It also offers helpers for a tablet
 * check, a package-name authorization check and list-to-JSON conversion. Many fields are non-final
 * statics, so a write from any caller changes the value for the whole process.
 */
package com.jalronex.webrtc.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.webrtc.PeerConnection;

public class Constants {
    /**
     * Fixed-size list from Arrays.asList; the authorization checks compare against these entries.
     */
    private static List<String> LIST_MCU = Arrays.asList("com.torronix", "com.gmeetlite");
    public static final String INIT = "  initializing ... ";
    public static final String TODO = "  TODO ... ";

    public static final String EXTRA_VIDEO_FILE_AS_CAMERA="org.appspot.apprtc.VIDEO_FILE_AS_CAMERA";

    public static final int INDEX_LOCAL = 0;
    public static final int INDEX_REMOTE = 1;
    public static final int INDEX_CONTENT = 2;

    public static final int MAX_CLIENTS = 4;
    public static final int REQUEST_CODE_CAMERA = 101;
    public static final int REQUEST_CODE_MIC = 102;
    public static final int REQUEST_CODE_PID_MROOM = 103;

    public static String STATUS_MSG_AUTHENTICATING = "Authenticating ...";
    public static String STATUS_MSG_CONNECTED = "";
    public static String STATUS_MSG_DISCONNECTED = "Please check your internet connection !";

    public static final int LOCAL_WIDTH_CONNECTING = 100;
    public static final int LOCAL_HEIGHT_CONNECTING = 100;
    public static final int LOCAL_X_CONNECTING = 0;
    public static final int LOCAL_Y_CONNECTING = 0;
    public static final int LOCAL_WIDTH_CONNECTED = 25;
    public static final int LOCAL_HEIGHT_CONNECTED = 25;

    public static final int LOCAL_X_CONNECTED = 5;
    public static final int LOCAL_Y_CONNECTED = 72;
    public static final int REMOTE_WIDTH = 25;
    public static final int REMOTE_HEIGHT = 25;
    public static final int REMOTE_X = 0;
    public static final int REMOTE_Y = 0;
    public static final int LOCAL_WIDTH_APPSHARE=100;
    public static final int LOCAL_HEIGHT_APPSHARE=100;

    public static  boolean VIDEO_ENABLED = false;
    public static  int VIDEO_HEIGHT = 360;
    /**
     * The 640x360 default has the same 16:9 ratio that AspectLayout enforces.
     */
    public static   int VIDEO_WIDTH = 640;
    public static  int VIDEO_FPS=30;
    public static  int VIDEO_BITRATE=800;
    public static String VIDEO_TYPE_VIDEO="video";
    public static String VIDEO_TYPE_CONTENT="content";
    /**
     * One shared Gson instance, reused instead of creating one per call.
     */
    public static Gson GSON=new Gson();
    public static final int STAT_CALLBACK_PERIOD = 1000;
    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout, so both large and xlarge screens return true
        // while normal and small return false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * This method returns true, if current application is authorized to join app based on the app package
     *
     * @param context
     * @return
     */
    public static boolean isAuthorizedApplication(Context context) {
        String packageNmae = context.getPackageName();
        // Matching is exact and case-sensitive; any package name not in LIST_MCU returns false.
        if (LIST_MCU.contains(packageNmae))
            return true;
        else
            return false;
    }

    /**
     * @param context
     * @param isTesting unused
     * @return
     */
    @Deprecated
    public static boolean isAuthorizedApplication(Context context, boolean isTesting) {
        String packageNmae = context.getPackageName();
        // Gives the same result as the one-argument overload; isTesting does not affect it.
        return LIST_MCU.contains(packageNmae);
    }


    /**
     * Copies the strings in order; an empty list gives an empty array and a null list throws
     * NullPointerException on size().
     */
    public static JSONArray getJSONArray(List<String> list) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            jsonArray.put(list.get(i));
        }
        return jsonArray;
    }
    /**
     * Shared mutable list; the getter returns this same instance, not a copy, so changes through
     * it are seen everywhere.
     */
    public static LinkedList<PeerConnection.IceServer> mIceServerList=new LinkedList<>();

    public static LinkedList<PeerConnection.IceServer> getmIceServerList() {
        return mIceServerList;
    }

    public static void setmIceServerList(LinkedList<PeerConnection.IceServer> mIceServerList) {
        // Replaces the reference rather than copying, so callers still holding the old list will
        // not see the new one.
        Constants.mIceServerList = mIceServerList;
    }

    public static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.RECORD_AUDIO",
            "android.permission.INTERNET"
    };
    /**
     * Both typefaces stay null until some caller assigns them, so readers must handle null.
     */
    public static Typeface BUTTONS_TYPEFACE=null;
    public static Typeface BRAND_TYPEFACE=null;

}
