// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

/** Chooses video decoders; the stand-in decodes nothing, so it only marks the choice. */
public interface VideoDecoderFactory {}
