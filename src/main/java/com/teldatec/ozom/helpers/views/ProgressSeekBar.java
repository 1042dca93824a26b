package com.teldatec.ozom.helpers.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The level slider of dimmable devices: a seek bar whose progress is the level in percent.
 */
public class ProgressSeekBar extends SeekBar {

    public ProgressSeekBar(Context context) {
        super(context);
    }

    public ProgressSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
