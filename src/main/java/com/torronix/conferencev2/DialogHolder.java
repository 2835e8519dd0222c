/*
 * Wraps the exit confirmation dialog. The constructor binds the two button handlers to the
 * dialog's views, then stores the dialog and meeting room. Yes hides the dialog and runs the
 * room's leave path; No reapplies full-screen mode and hides it.
 */
package com.torronix.conferencev2;

import android.app.Dialog;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.torronix.R;

public class DialogHolder {
    @OnClick(R.id.bt_yes)
    public void onYesClicked(){
        hideExitDialog();
        meetingRoomV2.leaveYesPresed();
    }
    @OnClick(R.id.btNo)
    public void onNoClicked(){

        meetingRoomV2.hideStatusBar();
        hideExitDialog();
    }
    Dialog dialog=null;
    MeetingRoomV2 meetingRoomV2=null;
    public DialogHolder(Dialog dialog,MeetingRoomV2 meetingRoomV2){
        ButterKnife.bind(this,dialog);
        this.dialog=dialog;
        this.meetingRoomV2=meetingRoomV2;
    }
    public void showExitDialog(){
        if(dialog!=null)
        dialog.show();

    }

    public void hideExitDialog() {
        if(dialog!=null)
        dialog.hide();

    }
}
