/*
 * Shows two buttons and reports the choice through the caller's Message, which must have a target
 * handler; the dialog only fills arg1 and sends it.
 */
package com.welvirel.tl.audioplayer.edgemusic.songCutter.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;
import android.view.View;

import com.welvirel.tl.audioplayer.edgemusic.R;

/**
 * Asks what to do with a ringtone just saved: make it the default ringtone or choose a contact for
 * it. The answer is sent through the message, with the pressed button's id in arg1.
 */
public class RingtoneTypeDialog extends Dialog implements View.OnClickListener {
    private final Message response;

    public RingtoneTypeDialog(Activity activity, Message response) {
        super(activity);
        this.response = response;
        setTitle(R.string.ringtone_type_title);
        setContentView(R.layout.ringtone_type_dialog);
        findViewById(R.id.button_make_default).setOnClickListener(this);
        findViewById(R.id.button_choose_contact).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // arg1 holds the view id, so the receiver compares it with R.id.button_make_default or
        // R.id.button_choose_contact.
        response.arg1 = view.getId();
        response.sendToTarget();
        // Dismissing right after sending means one dialog sends its Message at most once.
        dismiss();
    }
}
