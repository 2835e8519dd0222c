// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Key/value constraints, such as OfferToReceiveVideo for createOffer. */
public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return key + ": " + value;
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  /** The value of key, mandatory ones first; null when neither list names it. */
  String find(String key) {
    for (List<KeyValuePair> list : List.of(mandatory, optional)) {
      for (KeyValuePair pair : list) {
        if (key.equals(pair.getKey())) {
          return pair.getValue();
        }
      }
    }
    return null;
  }
}
