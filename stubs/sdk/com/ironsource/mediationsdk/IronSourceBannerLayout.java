// Stand-in for the ironSource SDK: the banner's layout, which reports a click when clicked.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    BannerListener mListener;
    boolean mDestroyed;

    /**
     * Loads no ad content, only a coloured background; a click reports onBannerAdClicked.
     */
    IronSourceBannerLayout(Activity activity, EBannerSize size) {
        super(activity);
        setBackgroundColor(Color.rgb(3, 169, 244));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onBannerAdClicked();
            }
        });
    }

    public void setBannerListener(BannerListener listener) {
        mListener = listener;
    }
}
