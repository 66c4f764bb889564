/*
 * Callback that receives a result holder, an optional message and an optional typed value.
 */
package p.haeg.adnetwork;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ResultCallback<T> {
	void onResult(@NonNull ResultHolder holder, @Nullable String message, @Nullable T value);
}
