/*
 * Public entry point whose mode is fixed in the constructor: preview-only builds a Preview,
 * otherwise it registers itself on the parameters and builds a PeerConnection meeting. Each action
 * forwards to whichever of the two objects exists. When the needed one is null it logs a library
 * error instead of throwing, so preview calls on a meeting instance, and most meeting calls on a
 * preview instance, become logged no-ops. It also keeps a local mic flag and offers static logging
 * helpers that Preview uses too.
 */
package com.jalronex.webrtc.mcu.peerconnection;

import android.util.Log;

import com.jalronex.webrtc.mcu.peerconnection.events.SocketEventHandler;
import com.jalronex.webrtc.params.VideoParams;

public class WebRTCInterface {
  private final String TAG = "WebRTCInterface";
  private Preview cameraPreview = null;
  private PeerConnection peerConnection = null;
  /**
   * Starts true and is changed only by muteMic and unMuteMic, after they have forwarded to
   * peerConnection.
   */
  private boolean micEnabled = true;

  /**
   * Webrtc Interface object creation
   *
   * @param initParams      WebRTC_Parameters object
   */
  public WebRTCInterface(WebRTCParameters initParams) {
    // Example: an unauthorized application makes Preview.build return null, so cameraPreview stays
    // null and later showPreview calls only log an error.
    if (initParams.isPreviewOnly()) {
      //Calling preview only
      if (initParams.getVideoParams() == null) {
        // Fills in default video parameters so the preview path does not get a null VideoParams
        // from the caller.
        initParams.setVideoParams(new VideoParams());
      }
      cameraPreview =
              PeerInterfaceBuilder.createPreview().setPreviewParams(initParams).build();
    } else {
      //Inject WebRTC interface object through webrtc params
      initParams.setWebRTCInterface(this);
      peerConnection = PeerInterfaceBuilder.createMeeting(initParams).build();
    }
  }

  /**
   * To Start showing camera preview
   */
  public void showPreviewExecutor() {
    if (cameraPreview != null) {
      cameraPreview.showPreviewExecutor();
    } else {
      printConsolError(TAG, "cameraPreview object is 'null'");
    }
  }

  /**
   * To Start showing camera preview
   */
  public void showPreview() {
    if (cameraPreview != null) {
      cameraPreview.showPreview();
    } else {
      printConsolError(TAG, "cameraPreview object is 'null'");
    }
  }

  /**
   * To Stop showing camera preview
   */
  public void stopPreview() {
    if (cameraPreview != null) {
      cameraPreview.stopPreview();
    } else {
      printConsolError(TAG, "cameraPreview object is 'null'");
    }
  }

  /**
   * Switch between front/back camera
   */
  public void switchCamera() {
    if (peerConnection != null) {
      peerConnection.switchCamera();
    } else {
      printConsolError(TAG, "switchCamera 'peerConnection' is 'null'");
    }
  }

  /**
   * To disable MIC while in active call
   * @return the mic enabled flag
   */
  public boolean muteMic() {
    if (peerConnection != null) {
      printConsolMessage(TAG, "Mic mute fired");
      peerConnection.muteMic(true);
      this.micEnabled = false;
    } else {
      printConsolError(TAG, "muteMic 'peerConnection' is 'null'");
    }
    // Without a peerConnection the flag is returned unchanged, so a first call on a preview-only
    // instance returns true even though nothing was muted.
    return this.micEnabled;
  }

  /**
   * To enable MIC while in active call
   */
  public void unMuteMic() {
    if (peerConnection != null) {
      printConsolMessage(TAG, "Mic unmute fired");
      peerConnection.muteMic(false);
      this.micEnabled = true;
    } else {
      printConsolError(TAG, "unMuteMic 'peerConnection' is 'null'");
    }
  }

  /** Disconnect WebRTC connection to the server
   */
  public void endMeeting() {
    if (peerConnection != null) {
      peerConnection.endMeeting();
    } else {
      printConsolError(TAG, "endMeeting 'peerConnection' is 'null'");
    }
  }

  /** Swap the origin of stream; the argument is not used
   */
  public void swapVideo(boolean postion) {
    if(peerConnection != null) {
      peerConnection.swapPreview();
    } else  {
      printConsolError(TAG, "Peerconnection object is 'null'");
    }
  }

  /*
   * Sends DTMF tones through the peer connection.
   */
  public void sendDTMF(String command, String sessionId) {
    if (peerConnection != null) {
      peerConnection.sendDTMF(command, sessionId);
    } else {
      printConsolError(TAG, "Peerconnection object is 'null'");
    }
  }

  public void removeAllParticipants() {
    if (peerConnection != null) {
      peerConnection.removeAllParticipants();
    } else {
      printConsolError(TAG, "Peerconnection object is 'null'");
    }
  }

  public boolean removeParticipant(String participantId) {
    if (peerConnection != null) {
      return (peerConnection.removeParticipant(participantId));
    } else {
      printConsolError(TAG, "Peerconnection object is 'null'");
    }
    return false;
  }

  /**
   * Unlike the other forwards, onPause and onResume stay silent when there is no peerConnection,
   * so lifecycle callbacks on a preview-only instance log nothing.
   */
  public void onPause() {
    if(peerConnection != null){
      peerConnection.fireOnPause();
    }
  }

  public void onResume() {
    if(peerConnection != null){
      peerConnection.fireOnResume();
    }
  }

  public boolean pauseVideo() {
    if (peerConnection != null) {
      return (peerConnection.pauseVideo());
    } else {
      printConsolError(TAG, "Peerconnection object is 'null'");
    }
    // With no peerConnection this reports true, whereas resumeVideo reports false in the same
    // case.
    return true;
  }

  public boolean resumeVideo() {
    if (peerConnection != null) {
      return (peerConnection.resumeVideo());
    } else {
      printConsolError(TAG, "Peerconnection object is 'null'");
    }
    return false;
  }

  public static void printConsolError(String tag, String msg, Exception e) {
    // The tag gets " Library Error! " appended, so a logcat filter has to match that combined tag
    // rather than the bare one.
    Log.e(tag + " Library Error! ", msg, e);
  }

  public static void printConsolError(String tag, String msg) {
    Log.e(tag + " Library Error! ",msg);
  }

  public static void printConsolMessage(String tag, String msg) {
    Log.d(tag, "Library passed " + msg);
  }

  /**
   * Precondition: meeting mode, because peerConnection is assigned only when isPreviewOnly is
   * false and is used here directly.
   */
  public SocketEventHandler getSocketEventHandler() {
    return peerConnection.getSocketEventHandler();
  }

}
