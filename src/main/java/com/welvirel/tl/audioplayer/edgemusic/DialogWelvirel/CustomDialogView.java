/*
 * Builds the feedback form in code as a vertical stack of a message field and a check box. The
 * fixed ids are what let the code that shows the dialog find both views and read them.
 */
package com.welvirel.tl.audioplayer.edgemusic.DialogWelvirel;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;

/**
 * The feedback dialog's view: the message (feedback_content) and the attach-log box (attach_log).
 */
public class CustomDialogView extends LinearLayout {

    public CustomDialogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = ImageUtils.dpToPx(context, 16);
        // No bottom padding: the check box itself ends the form.
        setPadding(padding, padding, padding, 0);
        EditText content = new EditText(context);
        content.setId(R.id.feedback_content);
        content.setHint(R.string.feedback_hint);
        content.setMinLines(3);
        addView(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        CheckBox attachLog = new CheckBox(context);
        attachLog.setId(R.id.attach_log);
        attachLog.setText(R.string.attach_log);
        addView(attachLog, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
