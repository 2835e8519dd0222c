/*
 * Keeps one P2PClient per participant in a shared map, with the local client registered under its
 * own ID at construction. The constructor starts local media and then the signalling connection on
 * the executor. After that, signalling input arrives through createPeerVideo (a user to call, or a
 * received offer or answer) and through updateRemoteCandidate. These look up or create the remote
 * client and run the WebRTC steps on the same executor. ICE servers come from initIceServers when
 * it has been called, and otherwise from a generated STUN/TURN list; arrangeVideos drops a client
 * from the map and redraws the layout.
 */
package com.jalronex.webrtc.p2p.peerutils;

import android.app.Activity;
import android.util.Base64;

import com.jalronex.webrtc.json.AuthData;
import com.jalronex.webrtc.mcu.peerconnection.ProxyVideoSink;
import com.jalronex.webrtc.mcu.peerconnection.WebRTCInterface;
import com.jalronex.webrtc.p2p.P2PClientParams;
import com.jalronex.webrtc.p2p.P2PLayoutManager;
import com.jalronex.webrtc.p2p.P2PLibraryManager;
import com.jalronex.webrtc.p2p.entity.EventData;
import com.jalronex.webrtc.p2p.entity.Ice;
import com.jalronex.webrtc.p2p.entity.IceCandidateData;
import com.jalronex.webrtc.p2p.entity.IceServerData;
import com.jalronex.webrtc.p2p.entity.UserData;
import com.jalronex.webrtc.p2p.parambuilder.P2PParameters;
import com.jalronex.webrtc.p2p.signalling.P2PSignalManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * @Note : Creates the local and remote P2PClient instances and establishes media connections with the peers
 * by exchanging session descriptions and ICE candidates.
 */
public class P2PCommunicationManager {

  private static String TAG = P2PCommunicationManager.class.getSimpleName();

  private P2PLibraryManager libraryManager = null;
  private P2PClientParams localP2PParams = null;
  private P2PSignalManager signalManager = null;
  private P2PLayoutManager layoutManager = null;

  /**
   * Shared with the caller. It holds the local client under localP2PParams' client ID and each
   * remote client under the peer's call ID, which is looked up again through getFrom for incoming
   * offers, answers and candidates, so those keys must match for a peer's messages to reach its
   * client.
   */
  private HashMap<String, P2PClient> clientHashMap = null;

  /**
   * Taken from the local parameters and also passed into every remote client's parameters, so all
   * peer-connection work in this class is submitted to this one executor.
   */
  private Executor executor = null;
  /**
   * Null until initIceServers runs; while it is null, getICEServers builds a fresh credential list
   * on each call.
   */
  private List<PeerConnection.IceServer> iceServers = null;

  private P2PParameters parameters = null;

  private Activity activity = null;


  public P2PCommunicationManager(
          P2PLibraryManager libraryManager,
          HashMap<String, P2PClient> p2PClientHashMap,
          P2PParameters p2PParams,
          P2PClientParams clientParams) {
    WebRTCInterface.printConsolMessage(TAG, "creating ...");
    this.libraryManager = libraryManager;
    this.signalManager = this.libraryManager.getSignalManager();
    this.localP2PParams = clientParams;
    this.parameters = p2PParams;
    this.executor = localP2PParams.getExecutor();
    this.clientHashMap = p2PClientHashMap;
    this.layoutManager = this.libraryManager.getLayoutManager();
    // The local client is registered before startSelfVideo so that the layout and later
    // createPeerVideo calls can find it by the local client ID.
    P2PClient client = new P2PClient(p2PParams, localP2PParams);
    clientHashMap.put(this.localP2PParams.getClientID(), client);
    startSelfVideo(client);
  }

  private void startSelfVideo(P2PClient client) {
    WebRTCInterface.printConsolMessage(TAG, "initlizing self video ... ");
    // Runs in this order: factory, local video from the configured capturer, a layout pass, local
    // audio, and only then the signalling connection, so signalling starts after local media is
    // set up.
    executor.execute(
            () -> {
              client.createPeerConnectionFactoryInternal(null);
              client.createVideoTrack(localP2PParams.getCapturer());
              layoutManager.arrangeVideos();
              client.createAudioTrack();
              signalManager.connectSignalManager();
            });
  }

  /**
   * Only the URLs of each entry are used, with no username or password. Once set, even to an empty
   * list, this list replaces the generated servers for every remote client created afterwards,
   * while clients created earlier keep theirs.
   */
  public void initIceServers(AuthData data){
    List<IceServerData> iceServerData =  data.getIceServers();
    iceServers = new ArrayList<>();
    for(IceServerData auth : iceServerData){
      PeerConnection.IceServer iceServer = new PeerConnection.IceServer(auth.getUrls());
      iceServers.add(iceServer);
    }
  }

  public void arrangeVideos(P2PClient client) {
    // The removal and the layout pass run together on the UI thread, so the layout sees the map
    // without the departed client; removing an ID that is not present leaves the map unchanged.
    if (clientHashMap != null)
      libraryManager.getActivity().runOnUiThread(() -> {
        clientHashMap.remove(client.getParams().getClientID());
        layoutManager.arrangeVideos();
      });
  }

  /**
   * Outgoing call path, where the local side becomes the offerer for the peer named by the call
   * ID.
   */
  public void createPeerVideo(UserData data) {
    // May be null if the local client is missing, and it is passed into the new client's
    // parameters as it is.
    P2PClient localClient = clientHashMap.get(localP2PParams.getClientID());
    P2PClient p2PClient = clientHashMap.get(data.getCallid());
    if (p2PClient == null) {
      ProxyVideoSink renderer = new ProxyVideoSink();
      P2PClientParams params = P2PClientParams.params()
              .init(localP2PParams.getContext(),
                      localP2PParams.getExecutor(),
                      data.getCallid(), localP2PParams.getP2PEvents(), localClient)
              .connectionParams(localP2PParams.getPcp())
              .setRemoteRender(localP2PParams.getEglBase(), renderer)
              .setIceServers(getICEServers())
              .build();
      P2PClient p2p = new P2PClient(parameters, params);
      // The client is put in the map on the calling thread before the executor task runs, so
      // candidates or an answer from this peer that arrive in the meantime find it.
      clientHashMap.put(data.getCallid(), p2p);
      executor.execute(() -> {
        p2p.createPeerConnection();
        p2p.setHasOffer(true);
        p2p.createOffer();
      });

    } else {
      WebRTCInterface.printConsolError(TAG, "Client already exist !");
      // An existing client that has not offered yet just sends an offer, and one that already has
      // an offer is left alone.
      if (!p2PClient.isHasOffer()) {
        executor.execute(() -> {
          p2PClient.setHasOffer(true);
          p2PClient.createOffer();
        });
      } else {
        WebRTCInterface.printConsolError(TAG, "Already have offer");
      }
    }
  }

  /**
   * Candidates whose sender has no client in the map are dropped without a log entry; otherwise
   * the client receives them as built here.
   */
  public void updateRemoteCandidate(IceCandidateData data) {
    P2PClient p2PClient = clientHashMap.get(data.getFrom());
    if (p2PClient != null) {
      Ice ice = data.getData();
      p2PClient.addRemoteIceCandidate(new IceCandidate(ice.getSdpMid(), ice.getSdpMLineIndex(), ice.getCandidate()));
    }
  }

  /**
   * Incoming description path, where the type's canonical form rebuilds the SessionDescription so
   * type and SDP text pass through unchanged. An OFFER makes the local side the answerer: a new
   * client is created for an unknown sender, or an existing one answers if its hasOffer is not yet
   * set, and otherwise the offer is ignored. An ANSWER is applied once.
   */
  public void createPeerVideo(EventData data) {
    SessionDescription sessionDescription =
            new SessionDescription(SessionDescription.Type.fromCanonicalForm(data.getData().getType().toString()),
                    data.getData().getSdp());
    if (data.getData().getType() == SessionDescription.Type.OFFER) {
      P2PClient localClient = clientHashMap.get(localP2PParams.getClientID());
      if (localClient != null) {
        P2PClient p2PClient = clientHashMap.get(data.getFrom());
        if (p2PClient == null) {
          ProxyVideoSink renderer = new ProxyVideoSink();
          P2PClientParams params = P2PClientParams.params()
                  .init(localP2PParams.getContext(),
                          localP2PParams.getExecutor(),
                          data.getFrom(), localP2PParams.getP2PEvents(), localClient)
                  .connectionParams(localP2PParams.getPcp())
                  .setRemoteRender(localP2PParams.getEglBase(), renderer)
                  .setIceServers(getICEServers())
                  .build();
          P2PClient p2p = new P2PClient(parameters, params);
          clientHashMap.put(data.getFrom(), p2p);
          executor.execute(() -> {
            p2p.createPeerConnection();
            // The remote offer is set before createAnswer, since a WebRTC answer is generated
            // against the remote description.
            p2p.setRemoteDescription(sessionDescription);
            p2p.setHasOffer(true);
            p2p.createAnswer();
          });
        } else if (!p2PClient.isHasOffer()) {
          executor.execute(() -> {
            p2PClient.setRemoteDescription(sessionDescription);
            p2PClient.setHasOffer(true);
            p2PClient.createAnswer();
          });
        }
      } else {
        WebRTCInterface.printConsolError(TAG, "createPeerVideo 'localClient' is null");
      }
    } else if (data.getData().getType() == SessionDescription.Type.ANSWER) {
      P2PClient p2PClient = clientHashMap.get(data.getFrom());
      if (p2PClient != null) {
        if (!p2PClient.isHasAnswer()) {
          // hasAnswer is set on the calling thread before scheduling, so a repeated answer from
          // the same peer is skipped even if the first one has not been applied yet.
          p2PClient.setHasAnswer(true);
          executor.execute(() -> {
            p2PClient.setRemoteDescription(sessionDescription);
          });
        }
      } else {
        WebRTCInterface.printConsolError(TAG, "data.getType().equals(answer) 'p2PClient' is null");
      }
    } else {
      WebRTCInterface.printConsolError(TAG, "createPeerVideo unknown option in data.getType()  = '" + data.getType() + "'");
    }
  }

  /**
   * Returns the cached list from initIceServers when present. Otherwise it builds one STUN and two
   * TURN entries that share one username and password, rebuilt on each call. Example: with the
   * clock at 1,000,000 ms, time is 1000 + 10800 = 11800, so the username is that number followed
   * by the fixed suffix and the password is its signature.
   */
  private List<PeerConnection.IceServer> getICEServers() {
    if (iceServers != null) return iceServers;
    // Time-limited TURN credentials: username is the expiry timestamp, password its HMAC-SHA1 signature
    long time = (System.currentTimeMillis()/1000) + (60 * 60 * 3);
    String timestamp = time + ":example-platform";
    String key =  "<turn-shared-secret>";
    String sha1 = computeSignature(timestamp, key);

    List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    iceServers.add(new PeerConnection.IceServer("stun:203.0.113.10:3478"));
    iceServers.add(new PeerConnection.IceServer("turn:turn.example:3478?transport=udp", timestamp, sha1));

    iceServers.add(new PeerConnection.IceServer("turns:turn.example:443?transport=tcp", timestamp, sha1));
    return iceServers;
  }

  /**
   * Returns the HMAC-SHA1 of baseString under keyString, Base64-encoded. Both strings become bytes
   * in the platform default charset, and trim drops the trailing newline that Base64.DEFAULT adds.
   */
  private static String computeSignature(String baseString, String keyString)  {
    byte[] keyBytes = keyString.getBytes();
    SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "sha1");
    Mac mac = null;
    try {
      mac = Mac.getInstance("HmacSHA1");
      mac.init(signingKey);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    }

    byte[] rawHmac = mac.doFinal(baseString.getBytes());
    String base64String = Base64.encodeToString(rawHmac, Base64.DEFAULT);
    return base64String.trim();
  }

}
