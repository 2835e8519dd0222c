/*
 * fetchMembers builds the request URL and hands the request to Ion, whose callback gets the raw
 * body; readParticipantList is the separate, static step that turns that body into a
 * ParticipantList.
 */
package com.jalronex.webrtc.utils;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonSyntaxException;
import com.jalronex.webrtc.json.CallDetails;
import com.jalronex.webrtc.json.ParticipantList;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * HTTP calls of the library: the participant list of a call.
 */
public class WebService {
    /**
     * Created eagerly; the instance holds no state.
     */
    private static final WebService webService = new WebService();

    public static WebService getWebservice() {
        return webService;
    }

    /**
     * Loads the participants of the call (JSON of ParticipantList) from the call's web URL; the
     * callback gets the body, or the error.
     */
    public void fetchMembers(Context context, CallDetails callDetails, FutureCallback<String> callback) {
        // appendQueryParameter encodes the call id and keeps any query the web URL already has, so
        // callid is added as one more parameter.
        String url = Uri.parse(callDetails.getWebUrl()).buildUpon()
                .appendQueryParameter("callid", callDetails.getCallId()).build().toString();
        Ion.with(context).load(url).asString().setCallback(callback);
    }

    /**
     * The participant list in a fetchMembers body, or null when the body holds none; a body that
     * is not a participant list is logged.
     */
    public static ParticipantList readParticipantList(String body) {
        ParticipantList list;
        try {
            list = Constants.GSON.fromJson(body, ParticipantList.class);
        } catch (JsonSyntaxException e) {
            WebRTCInterface.printConsolError("WebService", "participant list unreadable", e);
            return null;
        }
        // A null result from Gson, as for an empty body, and a list without participants both give
        // null, so callers need one check.
        return list != null && list.getParticipants() != null ? list : null;
    }
}
