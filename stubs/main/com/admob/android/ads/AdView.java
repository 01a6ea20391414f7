package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the AdMob banner view. No ad service is rebuilt: it never has an ad, hides itself
 * and reports every request as failed, so the host shows its own default ad image.
 */
public class AdView extends View {

    public interface AdListener {
        void onReceiveAd(AdView adView);

        void onNewAd();

        void onFailedToReceiveAd(AdView adView);
    }

    private AdListener mListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public boolean hasAd() {
        return false;
    }

    /**
     * Real AdView fetches an ad; this stub reports failure at once, synchronously.
     */
    public void requestFreshAd() {
        if (mListener != null) {
            mListener.onFailedToReceiveAd(this);
        }
    }
}
