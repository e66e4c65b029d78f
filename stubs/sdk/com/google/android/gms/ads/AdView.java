// Stand-in for Google Mobile Ads (old API): a banner view that loads at once (an empty ad unit
// id fails) and reports a click when it is clicked.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdListener mListener;
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 193, 7));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onAdClicked();
            }
        });
    }

    public void setAdSize(AdSize size) {
        setMinimumWidth(size.mWidth);
        setMinimumHeight(size.mHeight);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /**
     * The answer comes on the next main-looper turn without any network request, so unlike
     * Google's AdView it never fails for lack of fill or network.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) return;
                if (mAdUnitId == null || mAdUnitId.isEmpty()) mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                else mListener.onAdLoaded();
            }
        });
    }
}
