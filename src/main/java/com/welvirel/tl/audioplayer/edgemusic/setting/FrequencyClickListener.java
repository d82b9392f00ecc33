package com.welvirel.tl.audioplayer.edgemusic.setting;

import android.view.View;
import android.widget.RadioButton;

/**
 * The scan frequency dialog's first row: checks its option (every launch) and clears the other four.
 */
class FrequencyClickListener extends ConditionClickListener {

    FrequencyClickListener(RadioButton button, RadioButton button1, RadioButton button2, RadioButton button3,
            RadioButton button4) {
        super(button, button1, button2, button3, button4);
    }

    @Override
    public void onClick(View view) {
        ScanMusicLibrary.selectFirstFrequencyOption(button, button1, button2, button3, button4, view);
    }
}
