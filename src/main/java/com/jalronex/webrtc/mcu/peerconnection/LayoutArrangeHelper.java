/*
 * Arranges the call screen by routing the local and remote proxy video sinks to the full-screen or
 * picture-in-picture renderer, or to neither, and by showing or hiding those renderers and the
 * content image. updateLayout picks the arrangement from the current size of the client list,
 * which is held by reference. A list change is therefore applied only on the next call.
 */
package com.jalronex.webrtc.mcu.peerconnection;

import android.view.View;
import android.widget.ImageView;

import com.jalronex.webrtc.utils.Constants;

import java.util.List;

import org.webrtc.SurfaceViewRenderer;

public class LayoutArrangeHelper {

	private final String TAG = "LayoutArrangeHelper";

	private WebRTCParameters webRTCParameters = null;

	private List<PeerConnectionClient> peerConnectionClients = null;

	private ImageView contenViewer = null;
	
	private SurfaceViewRenderer pipRenderer = null, fullRenderer = null;

	private ProxyVideoSink remoteProxyRender, localProxyRender;

	public LayoutArrangeHelper(PeerConnection peerConnection,WebRTCParameters webRTCParameters, List<PeerConnectionClient> peerConnectionClients) {
		WebRTCInterface.printConsolMessage(TAG, Constants.INIT);
		this.webRTCParameters = webRTCParameters;
		this.peerConnectionClients = peerConnectionClients;
		remoteProxyRender = peerConnection.getRemoteProxyRenderer();
		localProxyRender = peerConnection.getLocalProxyVideoSink();
		contenViewer = webRTCParameters.getContentViewer();
		fullRenderer = webRTCParameters.getFullscreenRender();
		pipRenderer = webRTCParameters.getPipRender();
		// Starts with no border. The two-party and content layouts add the video border, while the
		// single layout hides the pip renderer.
		pipRenderer.setBackgroundResource(0);
	}

	protected void updateLayout() {
		int totalParticipants = peerConnectionClients.size();
		WebRTCInterface.printConsolMessage(TAG, "updating layout ... for participants " + totalParticipants);
		// Example: a list of 2 gives remote video full screen. Three entries switch to the content
		// layout, and 0 or 4 or more fall back to the single-party layout.
		switch (totalParticipants) {
		       case 1:
		    	   logicBeforeConnection();
		       break;
                case 2:
            	   logicWithRemoteVideo();
               break;
		       case 3:
		    	   logicWithContentView();
		       break;
		       default:
		    	   logicBeforeConnection();
		    	   WebRTCInterface.printConsolMessage(TAG, "default layout arranged");
		       }
	}

	private void logicWithContentView() {
		pipRenderer.setBackgroundResource(webRTCParameters.getVideoBorder());

		// With content showing, the full renderer is hidden and local video gets no target, so
		// remote video sits in the bordered pip over the content image.
		fullRenderer.setVisibility(View.INVISIBLE);

		localProxyRender.setTarget(null);

		remoteProxyRender.setTarget(pipRenderer);

		pipRenderer.setMirror(false);

		contenViewer.setVisibility(View.VISIBLE);

		pipRenderer.setVisibility(View.VISIBLE);
		
		WebRTCInterface.printConsolMessage(TAG, "logicWithContentView");
	}

	private void logicBeforeConnection() {
		
		// Alone, the local camera fills the screen mirrored. Remote frames go to the pip renderer,
		// which stays hidden.
		localProxyRender.setTarget(fullRenderer);

		remoteProxyRender.setTarget(pipRenderer);

		fullRenderer.setMirror(true);

		pipRenderer.setMirror(false);

		contenViewer.setVisibility(View.INVISIBLE);
		
		pipRenderer.setVisibility(View.INVISIBLE);

		fullRenderer.setVisibility(View.VISIBLE);

		WebRTCInterface.printConsolMessage(TAG, "logicBeforeConnection");

	}

	private void logicWithRemoteVideo() {
		pipRenderer.setBackgroundResource(webRTCParameters.getVideoBorder());

		// Roles swap: local video moves into the mirrored pip and remote video fills the screen
		// unmirrored.
		localProxyRender.setTarget(pipRenderer);

		remoteProxyRender.setTarget(fullRenderer);

		fullRenderer.setMirror(false);

		pipRenderer.setMirror(true);

		contenViewer.setVisibility(View.INVISIBLE);
		
		fullRenderer.setVisibility(View.VISIBLE);

		pipRenderer.setVisibility(View.VISIBLE);

		WebRTCInterface.printConsolMessage(TAG, "logicWithRemoteVideo");

	}

}
