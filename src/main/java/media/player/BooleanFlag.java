/*
 * An immutable wrapper around one boolean with value-based equality; DISABLED is a shared instance
 * that holds false.
 */
package media.player;

import androidx.annotation.Nullable;

public final class BooleanFlag {

    public static final BooleanFlag DISABLED = new BooleanFlag(false);

    public final boolean value;

    public BooleanFlag(boolean value) {
        this.value = value;
    }

    @Override
    public boolean equals(@Nullable Object flag) {
        if (this == flag) {
            return true;
        }
        if (flag == null || getClass() != flag.getClass()) {
            return false;
        }
        BooleanFlag other = (BooleanFlag) flag;
        return value == other.value;
    }

    @Override
    public int hashCode() {
        // Maps true to 0 and false to 1, which agrees with equals because equal flags hold the
        // same value.
        return value ? 0 : 1;
    }
}
