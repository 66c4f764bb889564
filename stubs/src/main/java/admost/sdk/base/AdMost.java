/*
 * Stand-in for the AdMost SDK's admost.sdk.base.AdMost: its instance and version. The ad service
 * itself is not rebuilt.
 */
package admost.sdk.base;

public final class AdMost {
    private static final AdMost INSTANCE = new AdMost();

    private AdMost() {
    }

    public static AdMost getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return "3.2.1";
    }
}
