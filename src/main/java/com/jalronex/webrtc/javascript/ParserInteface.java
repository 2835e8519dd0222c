package com.jalronex.webrtc.javascript;

import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/********************************************************************************
Class is used to parse SDP
to handle sdp parse response
********************************************************************************/
public class ParserInteface extends WebViewClient {

    private String sdpToParse = "";
    private String mCodec = "";
    private int mBandWidth = 128;
    private OnSDPParsed mEventListner = null;
    private SessionDescription.Type originalSDPType = null;

    /**
     Constructor for parsing sdp
     * @param eventListner
     * @param sdp
     * @param type
     * @param codec
     * @param bandwidth*/
    public ParserInteface(OnSDPParsed eventListner, String sdp, String type, String codec, int bandwidth) {
        this.sdpToParse = sdp;
        this.mCodec = codec;
        this.mBandWidth = bandwidth;
        this.mEventListner = eventListner;

        // A type other than "ANSWER" or "OFFER" leaves originalSDPType null, and that null reaches
        // onSDPParsed; a null type throws NullPointerException here.
        switch (type) {
            case "ANSWER":
                this.originalSDPType = SessionDescription.Type.ANSWER;
                break;
            case "OFFER":
                this.originalSDPType = SessionDescription.Type.OFFER;
                break;
        }
    }

    /**
     Returns SDP provided by agent
     * @param result*/
    @JavascriptInterface
    public void ResultSdp(String result) {
        // The page sends URL-safe Base64; malformed input makes decode throw
        // IllegalArgumentException.
        String decodedSdp = new String(Base64.decode(result.getBytes(), Base64.URL_SAFE));
        System.out.println("SDDP : " + decodedSdp);
        // JavaScript interface calls arrive on a WebView background thread, not the UI thread, so
        // the listener must not touch views directly.
        mEventListner.onSDPParsed(originalSDPType, decodedSdp);
    }


    /**
     Responds to on page finish
     * @param view*/
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        /*Params need to be passed to agent as follow
                [0] : SDP need to be parsed in 64 base string
        [1]: params need to passed
                {
                    "PROP":VALUE,
                    "PROP":VALUE
                }*/
        JSONObject param = new JSONObject();
        String sdp_base64 = "";
        try {
            // Encoding keeps quotes inside the SDP from ending the single-quoted JavaScript
            // argument built below.
            sdp_base64 = Base64.encodeToString(sdpToParse.getBytes(), Base64.URL_SAFE);
            param.put("codec", mCodec);
            param.put("bw", mBandWidth);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs only after the page has loaded, so window.parseSDP is defined when called.
        view.loadUrl("javascript:window.parseSDP('" + sdp_base64 + "','" + param.toString() + "')");
    }


    public interface OnSDPParsed {
        void onSDPParsed(SessionDescription.Type type, String sdp);
    }
}
