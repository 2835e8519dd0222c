/*
 * Lombok data holder for one call participant's hash, call id, connect time, protocol and display
 * details.
 */
package com.jalronex.webrtc.json;

import lombok.Data;

@Data
public class Participant {

  private String userhash;
  private String callid;

  private String connect_time;
  private String protocol;
  private String with;
  private String name;
  private String profilepic;
  private String number_short;


}
