/*
 * Builds a plain-HTTP file URL from host, conference id and filename.
 */
package com.jalronex.webrtc.json;

public class ContentData {


  String confid;
  String publicip;
  String filename;


  public String getURL() {

    return "http://"+publicip+"/"+confid+"/"+filename;

  }

}
