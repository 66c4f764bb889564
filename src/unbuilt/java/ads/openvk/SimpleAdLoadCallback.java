/*
 * A base callback whose onAdClosed does nothing, so subclasses only need to handle load success
 * and failure.
 */
package ads.openvk;

import com.bykv.vk.openvk.YL.YL.YL.PoC.a_2;

public abstract class SimpleAdLoadCallback implements AdLoader2.AdLoadCallback2 {

    @Override
    public void onAdClosed(a_2 adObject, int version) {

    }
}
