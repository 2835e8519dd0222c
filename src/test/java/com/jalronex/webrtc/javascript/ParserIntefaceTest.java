/*
 * Checks the round trip between ParserInteface, acting as the WebViewClient, and the page script.
 * When the page finishes loading, the parser calls window.parseSDP with the SDP Base64-encoded and
 * a JSON of codec and bandwidth. The page's reply passed to ResultSdp reaches the callback as the
 * constructor's type and the decoded SDP.
 */
package com.jalronex.webrtc.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class ParserIntefaceTest {
  // Its standard Base64 holds both '/' and '+'.
  private static final String SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=ice-ufrag:???>\r\n";

  @Test
  public void pageGetsSdpAndHandsParsedSdpBack() throws Exception {
    List<Object> parsed = new ArrayList<>();
    ParserInteface parser = new ParserInteface((type, sdp) -> parsed.addAll(Arrays.asList(type, sdp)),
        SDP, "OFFER", "VP8", 512);
    WebView web = new WebView(RuntimeEnvironment.getApplication());
    web.setWebViewClient(parser);
    // No real page load happens here: onPageFinished is called directly on the shadowed client,
    // and the parser answers it by loading a javascript: URL, read back below.
    shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/sdp.html");

    String call = shadowOf(web).getLastLoadedUrl();
    String start = "javascript:window.parseSDP('";
    assertTrue(call, call.startsWith(start) && call.endsWith("')"));
    // Strips the prefix and the closing "')" and splits on "','", so args[0] is the encoded SDP
    // and args[1] the JSON; this works only while neither contains that separator.
    String[] args = call.substring(start.length(), call.length() - 2).split("','");
    // Decoding with URL_SAFE only gives back the SDP if the parser encoded it with the URL-safe
    // alphabet.
    assertEquals(SDP, new String(Base64.decode(args[0], Base64.URL_SAFE)));
    JSONObject params = new JSONObject(args[1]);
    assertEquals("VP8 512", params.getString("codec") + " " + params.getInt("bw"));

    // Plays the page's reply: the SDP comes back with a b=AS:512 line added, and the callback must
    // get it decoded, paired with the OFFER type given to the constructor.
    parser.ResultSdp(Base64.encodeToString((SDP + "b=AS:512\r\n").getBytes(), Base64.URL_SAFE));
    assertEquals(Arrays.asList(SessionDescription.Type.OFFER, SDP + "b=AS:512\r\n"), parsed);
  }
}
