package permission;

import android.Manifest;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The runtime permissions that the game asks for (the manifest declares each of them) and whether
 * each is granted. The states are read from Unity's current activity each time they are looked at,
 * so every name in permissions has an entry in permissionStates.
 */
public final class PermissionRegistry {
    public static final String[] permissions = {
        Manifest.permission.POST_NOTIFICATIONS
    };

    public static final Map<String, Boolean> permissionStates = new AbstractMap<String, Boolean>() {
        @Override
        public Set<Entry<String, Boolean>> entrySet() {
            Set<Entry<String, Boolean>> states = new LinkedHashSet<>();
            for (String permission : permissions) {
                states.add(new SimpleEntry<>(permission, UnityPlayer.currentActivity.checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED));
            }
            return states;
        }
    };

    private PermissionRegistry() {
    }
}
