package com.mivorio.dev453956.app910069;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service: it shows no ad. loadAd leaves the ad layout empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.Placement placement) {
    }
}
