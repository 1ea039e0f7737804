/*
 * Animates a status line whose trailing dots cycle through one, two and three, reposting itself
 * every mRepeatDuring milliseconds.
 */
package com.talvetra.mncertification.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talvetra.mncertification.R;

public class LoadingTextView extends TextView {
    private int mRepeatDuring = 1000;
    private int mLoadingIndex;
    private String[] mDots = {
            "%s.",
            "%s..",
            "%s..."
    };

    public LoadingTextView(Context context) {
        super(context, null);
    }

    public LoadingTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        
    }

    /**
     * The delay is read again on each repost, so a new rate applies from the next step.
     */
    public void setRepeatRate(int time){
        mRepeatDuring = time;
    }

    public void  loading(){
        // mLoadingIndex % 3 picks the pattern: 0, 1 and 2 give one, two and three dots, and 3
        // wraps back to one. Each call starts its own chain, so calling loading twice advances the
        // index twice per period.
        setText(String.format(mDots[mLoadingIndex%3], getResources().getString(R.string.tip_detect_success_auth)));
        ++mLoadingIndex;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                loading();
            }
        }, mRepeatDuring);

    }

}
