/*
 * Shows at most one new-feature dialog per call, trying the AD_V56_TTS, AD_V63_SHARE_MORE and
 * AD_V140_SWIPE_DELETE dialogs in that order. Each flag defaults to true and is cleared once its
 * dialog is shown. Successive calls therefore step through the dialogs one at a time, and later
 * calls show nothing. The listener goes to whichever dialog appears.
 */
package mellania.app;

import android.content.Context;

import mellania.common.Util;
import mellania.ui.AdvertiseDialog;

public class VersionChecker {

    private static final String AD_V63_SHARE_MORE = "AD_V63_SHARE_MORE";
    private static final String AD_V56_TTS = "AD_V56_TTS";
    private static final String AD_V140_SWIPE_DELETE = "AD_V140_SWIPE_DELETE1";

    public static void checkVersion(Context context, AdvertiseDialog.OkListener listener) {
        // Check new features
        if (Util.instance().getPref(AD_V56_TTS, true)) {
            new AdvertiseDialog(context, R.layout.d_ad_56, listener).show();

            Util.instance().setPref(AD_V56_TTS, false);
        }else if (Util.instance().getPref(AD_V63_SHARE_MORE, true)) {
            new AdvertiseDialog(context, R.layout.d_ad_63, listener).show();
            Util.instance().setPref(AD_V63_SHARE_MORE, false);
        }else if (Util.instance().getPref(AD_V140_SWIPE_DELETE, true)) {
            new AdvertiseDialog(context, R.layout.d_ad_140_swipe_delete, listener).show();
            Util.instance().setPref(AD_V140_SWIPE_DELETE, false);
        }
    }
}
