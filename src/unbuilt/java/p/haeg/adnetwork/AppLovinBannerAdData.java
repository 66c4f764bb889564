/*
 * Holds the content pulled from an AppLovin banner. loadData finds the AppLovin ad object by
 * reflection, extracts a markup string from the banner view and a JSON object from the ad, then
 * fills adId and html from them. getData exposes the JSON, and clearData empties all three fields
 * so a later loadData runs again. getCreativeInfo always returns null and release does nothing.
 */
package p.haeg.adnetwork;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.applovin.sdk.AppLovinAd;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AppLovinBannerAdData implements AdContent<Object> {

    @NonNull
    public final AppLovinBannerConfigs config;
    public final AdSdk adSdk;
    public JSONObject jsonData;
    public String adId;
    public String html;

    //region Init
    public AppLovinBannerAdData(@NonNull AppLovinBannerConfigs appLovinBannerConfigs, AdSdk adSdk) {
        this.config = appLovinBannerConfigs;
        this.adSdk = adSdk;
    }
    //endregion

    //region Getters
    @Nullable
    @Override
    public BiddingProperties getCreativeInfo() {
        return null;
    }

    public String getAdId() {
        return adId;
    }

    /**
     * Web data of the ad
     */
    public String getHtml() {
        return html;
    }
    //endregion

    @Override
    public void release() {
        //nothing
    }
    //region Data
    public void clearData() {
        this.jsonData = null;
        this.adId = null;
        this.html = null;
    }

    @Override
    public Object getData() {
        return jsonData;
    }


    @Override
    public void loadData(@NonNull WeakReference<Object> contentWeakReference) {
        // jsonData also serves as the loaded flag: after one successful parse, later calls return
        // without changing any field until clearData resets it.
        if (jsonData != null) {
            return;
        }
        // Without the AppLovin ad class there is nothing to read, so all fields stay as they are.
        if (!AdUtils.isClassAvailable("com.applovin.sdk.AppLovinAd")) {
            return;
        }
        AppLovinAd appLovinAd = ReflectionUtils.findObject(ReflectionId.APPLOVIN_BANNER_AD_OBJECT, AppLovinAd.class, contentWeakReference.get(), 9);

        FieldHolder<String> webObject = DataExtractor.extract(ReflectionId.APPLOVIN_BANNER_TAG, contentWeakReference.get(), config.getTagConfig().getKey(), false, config.getTagConfig().getMl(), config.getTagConfig().getActualMd(adSdk, AdFormat.BANNER));

        // The view string is kept only when it is non-empty and does not contain the configured
        // reg value; otherwise html keeps its previous value.
        if (webObject != null && !TextUtils.isEmpty(webObject.getValue()) && !webObject.getValue().contains(config.getTagConfig().getReg())) {
            html = webObject.getValue();
        }

        jsonData = AppLovinJsonParser.parse(ReflectionId.APPLOVIN_BANNER_JSON, appLovinAd, config.getJsonConfig().getMe(), config.getJsonConfig().getKeys(), config.getJsonConfig().getActualMd(adSdk, AdFormat.BANNER));

        if (jsonData != null) {

            // org.json optString gives an empty string when ad_id is absent, so adId becomes ""
            // rather than null.
            adId = jsonData.optString("ad_id");
            // The JSON html field is only a fallback: when both sources exist, the view value
            // wins.
            if (TextUtils.isEmpty(html) && jsonData.has("html")) {
                html = jsonData.optString("html");
            }
        }
    }
    //endregion


}
