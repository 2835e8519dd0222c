/*
 * Wraps a status flag with the list of participants it reports.
 */
package com.jalronex.webrtc.json;

import java.util.List;

import lombok.Data;

@Data
public class ParticipantList {

  private boolean status;

  private List<Participant> participants;

}
