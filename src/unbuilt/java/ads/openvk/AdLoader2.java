/*
 * Contract for loading an ad into an a_2 object. The callback reports one of three outcomes: a
 * successful load with a count, a failure with a code and message, or a close with a version
 * number.
 */
package ads.openvk;

import android.content.Context;

import com.bykv.vk.openvk.YL.YL.YL.PoC.a_2;

public interface AdLoader2 {

    void loadAd(Context context, a_2 adObject, AdLoadCallback2 callback);
    public interface AdLoadCallback2 {
        void onAdLoaded(a_2 adObject, int ads_size);
        void onAdLoadFailed(a_2 adObject, int errorCode, String errorMessage);
        void onAdClosed(a_2 adObject, int version);
    }
}
