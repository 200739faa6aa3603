package com.mivorio.dev403604.app1024675;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Hears of the screens' states. The app has no ad or analytics service, so an ad container is
 * left empty, and hidden when the screen's ads are off.
 */
final class ActivityStateNotifier
{
    private ActivityStateNotifier()
    {
    }

    static void loadAd(MivorioActivity activity, LinearLayout container, AdConfig.AdPlacement placement)
    {
        if (container != null && !activity.isAdsEnabled())
        {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    static void onActivityStop(Activity activity)
    {
    }
}
