// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** One entry of the older stats report: name/value strings. */
public class StatsReport {
  public static class Value {
    public final String name;
    public final String value;

    public Value(String name, String value) {
      this.name = name;
      this.value = value;
    }

    @Override
    public String toString() {
      return "[" + name + ": " + value + "]";
    }
  }

  public final String id;
  public final String type;
  public final double timestamp;
  public final Value[] values;

  public StatsReport(String id, String type, double timestamp, Value[] values) {
    this.id = id;
    this.type = type;
    this.timestamp = timestamp;
    this.values = values;
  }

  @Override
  public String toString() {
    return "id: " + id + ", type: " + type + ", timestamp: " + timestamp + ", values: "
        + java.util.Arrays.toString(values);
  }
}
