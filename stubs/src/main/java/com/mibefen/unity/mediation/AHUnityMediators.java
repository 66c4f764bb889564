/*
 * Stand-in for the SDK's Unity plug-in class com.mibefen.unity.mediation.AHUnityMediators (shipped
 * with the Unity plug-in, not in this project): the plug-in's version.
 */
package com.mibefen.unity.mediation;

public final class AHUnityMediators {
    private AHUnityMediators() {
    }

    public static String getUnityVersion() {
        return "1.4.0";
    }
}
