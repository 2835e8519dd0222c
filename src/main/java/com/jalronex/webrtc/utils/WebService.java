package com.jalronex.webrtc.utils;

import android.content.Context;
import android.net.Uri;

import com.jalronex.webrtc.json.CallDetails;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * HTTP calls of the library: the participant list of a call.
 */
public class WebService {
    private static final WebService webService = new WebService();

    public static WebService getWebservice() {
        return webService;
    }

    /**
     * Loads the participants of the call (JSON of ParticipantList) from the call's web URL; the
     * callback gets the body, or the error.
     */
    public void fetchMembers(Context context, CallDetails callDetails, FutureCallback<String> callback) {
        String url = Uri.parse(callDetails.getWebUrl()).buildUpon()
                .appendQueryParameter("callid", callDetails.getCallId()).build().toString();
        Ion.with(context).load(url).asString().setCallback(callback);
    }
}
