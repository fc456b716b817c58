package com.dalnolix.marshmellonewsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad and hides the
 * ad holder.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adHolder) {
        if (adHolder != null) {
            adHolder.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
