/*
 * Factory methods that build AdapterError instances tagged with the domain "GMA". Each one pairs
 * an AdapterErrorCode with a message and passes an argument list through to AdapterError. The
 * request-based factories read placement and ad unit ids from an AdRequestInfo, so that argument
 * must not be null.
 */
package com.unity3d.scar.adapter.common;

import model.AdRequestInfo;

/** Represent error that occur in the GMA adapter. */
public class GmaAdapterError extends AdapterError {

    /**
     * This form passes a null message to the superclass and puts every extra value in args.
     */
    public GmaAdapterError(AdapterErrorCode errorCode, Object... args) {
        super(errorCode, null, args);
    }

    public GmaAdapterError(AdapterErrorCode errorCode, String message, Object... args) {
        super(errorCode, message, args);
    }

    public static GmaAdapterError createAdNotLoadedError(AdRequestInfo requestInfo) {
        // The message is built once and used both as the message and as the last argument. For
        // placement "p1" it reads "Cannot show ad that is not loaded for placement p1", and the
        // arguments are p1, the ad unit id and that text.
        String message =
                String.format(
                        "Cannot show ad that is not loaded for placement %s", requestInfo.getPlacementId());
        return new GmaAdapterError(
                AdapterErrorCode.AD_NOT_LOADED_ERROR,
                message,
                requestInfo.getPlacementId(),
                requestInfo.getAdUnitId(),
                message);
    }

    /**
     * With a single String after the code, Java picks the more specific message constructor, so
     * errorMessage becomes the message and args is empty.
     */
    public static GmaAdapterError createScarUnsupportedError(String errorMessage) {
        return new GmaAdapterError(AdapterErrorCode.SCAR_UNSUPPORTED, errorMessage);
    }

    public static GmaAdapterError createInternalLoadError(
            AdRequestInfo requestInfo, String errorMessage) {
        return new GmaAdapterError(
                AdapterErrorCode.INTERNAL_LOAD_ERROR,
                errorMessage,
                requestInfo.getPlacementId(),
                requestInfo.getAdUnitId(),
                errorMessage);
    }

    public static GmaAdapterError createInternalShowError(
            AdRequestInfo requestInfo, String errorMessage) {
        return new GmaAdapterError(
                AdapterErrorCode.INTERNAL_SHOW_ERROR,
                errorMessage,
                requestInfo.getPlacementId(),
                requestInfo.getAdUnitId(),
                errorMessage);
    }

    /**
     * There is no request info here, so the arguments hold only the message.
     */
    public static GmaAdapterError createInternalSignalsError(String errorMessage) {
        return new GmaAdapterError(
                AdapterErrorCode.INTERNAL_SIGNALS_ERROR,
                errorMessage,
                errorMessage);
    }

    /**
     * moreDetails serves as the message and also as the last argument, after the placement and ad
     * unit id.
     */
    public static GmaAdapterError createNoAdError(
            String placement, String adUnitId, String moreDetails) {
        return new GmaAdapterError(
                AdapterErrorCode.NO_AD_ERROR, moreDetails, placement, adUnitId, moreDetails);
    }

    @Override
    public String getDomain() {
        // Every error from this class reports the same domain string.
        return "GMA";
    }
}
