package com.welvirel.tl.audioplayer.edgemusic.setting;

import android.view.View;
import android.widget.RadioButton;

/**
 * The scan condition dialog's first row: checks its option (30 seconds) and clears the other four.
 */
class ConditionClickListener implements View.OnClickListener {
    final RadioButton button, button1, button2, button3, button4;

    ConditionClickListener(RadioButton button, RadioButton button1, RadioButton button2, RadioButton button3,
            RadioButton button4) {
        this.button = button;
        this.button1 = button1;
        this.button2 = button2;
        this.button3 = button3;
        this.button4 = button4;
    }

    @Override
    public void onClick(View view) {
        ScanMusicLibrary.selectFirstConditionOption(button, button1, button2, button3, button4, view);
    }
}
