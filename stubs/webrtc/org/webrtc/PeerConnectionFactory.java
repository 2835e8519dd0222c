// Plain stand-in for the native WebRTC media engine (camera, EGL renderer), written from the
// project's callers; no media crosses the network.
package org.webrtc;

import android.content.Context;
import android.util.Log;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Makes sources, tracks and connections. Each factory has one "signaling" thread, on which every
 * callback of its connections runs, one after another.
 */
public class PeerConnectionFactory {
  private static final String TAG = "PeerConnectionFactory";
  private static volatile boolean initialized;

  /** Settings for initialize; the stand-in has no tracer and no field trials. */
  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      /**
       * This flag is ignored in the stub, whereas the real builder passes it on so that initialize
       * can start the native internal tracer.
       */
      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        return this;
      }

      public Builder setFieldTrials(String fieldTrials) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  /** Network options; no network is used, so they change nothing. */
  public static class Options {
    public int networkIgnoreMask;
    public boolean disableEncryption;
    public boolean disableNetworkMonitor;
  }

  public static class Builder {
    private Builder() {}

    public Builder setOptions(Options options) {
      return this;
    }

    /**
     * Encoder and decoder factories are dropped in this stub, whereas the real builder hands them
     * to the native factory, which uses them to pick the codecs it offers.
     */
    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called before "
            + "creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory();
    }
  }

  private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "signaling_thread");
    thread.setDaemon(true);
    return thread;
  });

  private PeerConnectionFactory() {}

  public static void initialize(InitializationOptions options) {
    // Only records that the call happened, whereas the real method loads the native library and
    // applies the given options.
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    // The configuration is ignored in this stub, unlike the real factory, which applies its ICE
    // servers and policies to the new connection.
    return new PeerConnection(this, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id, source);
  }

  public MediaStream createLocalMediaStream(String label) {
    return new MediaStream(label);
  }

  /** Callbacks already queued still run; later ones are dropped. */
  public void dispose() {
    signalingThread.shutdown();
  }

  /** Runs callback on the signaling thread; a failing callback is logged. */
  void post(Runnable callback) {
    try {
      signalingThread.execute(() -> {
        try {
          callback.run();
        } catch (RuntimeException e) {
          Log.e(TAG, "callback failed", e);
        }
      });
    } catch (RejectedExecutionException e) {
      Log.w(TAG, "factory disposed, callback dropped");
    }
  }
}
