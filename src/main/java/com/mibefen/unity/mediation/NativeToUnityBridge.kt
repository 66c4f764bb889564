package com.mibefen.unity.mediation

/** Unity's side of the bridge, handed in by the Unity plug-in. */
interface NativeToUnityBridge {
    fun onEvent(data: String)
}
