// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** An offer, provisional answer or answer and its SDP text. */
public class SessionDescription {
  public enum Type {
    OFFER,
    PRANSWER,
    ANSWER;

    /** The lower-case name SDP signalling uses: "offer", "pranswer", "answer". */
    public String canonicalForm() {
      return name().toLowerCase(java.util.Locale.US);
    }

    public static Type fromCanonicalForm(String canonical) {
      return Type.valueOf(canonical.toUpperCase(java.util.Locale.US));
    }
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
