/*
 * Holds a width and height for an ad slot. The format-based constructor reads the registry's sizes
 * for the format and swaps them in landscape. The other constructors either take explicit values
 * or start from the format size and let positive explicit values override it. A missing context or
 * any lookup failure gives 0 by 0.
 */
package p.haeg.adnetwork;

import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.MibeFen;
import com.mibefen.sdk.engine.adformat.AdFormat;

public class AdSlotSize {

    public int width;
    public int height;

    public AdSlotSize(AdFormat adFormat) {
		if (MibeFen.getContext() == null) {
			width = 0;
			height = 0;
		} else {
			try {
				Configuration configuration = MibeFen.getContext().getResources().getConfiguration();

				// ORIENTATION_UNDEFINED (0) and ORIENTATION_PORTRAIT (1) are below
				// ORIENTATION_LANDSCAPE (2), so they keep the registry width and height; landscape
				// swaps them.
				if (configuration.orientation < Configuration.ORIENTATION_LANDSCAPE) {
					width = AdSdkRegistry.getInstance()
						.getAdSizes()
						.getWidth(adFormat);
					height = AdSdkRegistry.getInstance()
						.getAdSizes()
						.getHeight(adFormat);

				} else {
					width = AdSdkRegistry.getInstance()
						.getAdSizes()
						.getHeight(adFormat);
					height = AdSdkRegistry.getInstance()
						.getAdSizes()
						.getWidth(adFormat);
				}
			} catch (Throwable t) {
				// Any failure in the lookup leaves a 0 by 0 size and is logged instead of being
				// thrown.
				width = 0;
				height = 0;
				ErrorLogger.log(t);
			}
		}
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

	public AdSlotSize(@Nullable Integer w, @Nullable Integer h) {
		// A null dimension becomes 0.
		this.width = w != null ? w : 0;
		this.height = h != null ? h : 0;
	}

	public AdSlotSize(@NonNull AdFormat adFormat, @Nullable Integer w, @Nullable Integer h) {
		this(adFormat);
        // Only positive values override the format size; null, zero or negative keep it. For
        // example, w = 0 and h = 250 keep the format width and set the height to 250.
        if (w != null &&  w > 0) {
			width = w;
		}
		if (h != null && h > 0) {
			height = h;
		}
    }

	public AdSlotSize(@NonNull AdFormat adFormat, @Nullable Object w, @Nullable Object h) {
		this(adFormat);
		// Overrides apply only when both are Integers; if either is another type, both format
		// dimensions stay.
		if (w instanceof Integer && h instanceof Integer) {
			try {
				if (((Integer)w) > 0) {
					width = (int)w;
				}
				if (((Integer)h) > 0) {
					height = (int)h;
				}
			} catch (ClassCastException e) {
				ErrorLogger.log(e);
			}
        }
    }
}
