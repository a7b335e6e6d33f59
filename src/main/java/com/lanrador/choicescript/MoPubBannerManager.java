/*
 * Adds a 50 dp MoPub banner view to the activity's main layout on request and removes it again,
 * with isBannerEnabled tracking whether one is attached.
 */
package com.lanrador.choicescript;

import android.view.ViewGroup;

import com.lanrador.wraiths.R;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubView;

public class MoPubBannerManager implements BannerManager {
    ChoiceScriptActivity activity;
    MoPubView banner;
    boolean isBannerEnabled;

    MoPubBannerManager(ChoiceScriptActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isBannerEnabled() { return isBannerEnabled; }

    @Override
    public void showBanner() {
        // Without an initialized SDK nothing is added and isBannerEnabled keeps its value.
        if (!MoPub.isSdkInitialized())
            return;

        ViewGroup layout = activity.findViewById(R.id.mainLayout);
        float density = activity.getResources().getDisplayMetrics().density;
        // 50 dp in pixels; at density 2.0 the banner is 100 px tall.
        int height = (int) (50 * density);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        MoPubView mopubView = new MoPubView(activity);
        mopubView.setAdUnitId(activity.getResources().getString(R.string.mopub_banner));
        mopubView.setLayoutParams(lp);
        layout.addView(mopubView);
        mopubView.loadAd();
        banner = mopubView;
        isBannerEnabled = true;
    }

    @Override
    public void hideBanner() {
        // Precondition: showBanner has attached a banner, since banner is dereferenced without a
        // check.
        banner.destroy();
        ViewGroup parent = (ViewGroup) banner.getParent();
        parent.removeView(banner);
        banner = null;
        isBannerEnabled = false;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
        // Null when no banner was shown or it was already hidden.
        if (banner != null) {
            banner.destroy();
        }
    }
}
