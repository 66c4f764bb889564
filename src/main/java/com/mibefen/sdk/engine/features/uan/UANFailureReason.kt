/*
 * Lists the ways a UAN step can fail and turns each into a readable message, putting bracketed
 * placeholders in place of any missing arguments. toString gives the lowercase name and fromString
 * reads it back, so a reason can be written out as text and parsed again without regard to case.
 */
package com.mibefen.sdk.engine.features.uan

import androidx.annotation.Keep

@Keep
enum class UANFailureReason {
	VERSION_MISMATCH,
	UNSUPPORTED_ADAPTER,
	MISSING_CONFIG,
	PUBLISHER_ADNETWORK_IGNORE,
	INTERNAL_ERROR,
	INTEGRATION_ERROR,
	UNSUPPORTED_ADNETWORK,
	UNSUPPORTED_ADFORMAT;

	/**
	 * VERSION_MISMATCH reads three arguments in order (ad network, its version, supported range);
	 * the other reasons read at most the first, and any extra arguments are ignored. For example,
	 * UNSUPPORTED_ADAPTER with no arguments gives "Unsupported adapter: [Unknown adapter]".
	 */
	fun getDescription(vararg arguments: String): String {
		return when (this) {
			PUBLISHER_ADNETWORK_IGNORE -> "${arguments.firstOrNull() ?: "[Unknown ad network]"} is not added to monitored ad networks"
			UNSUPPORTED_ADAPTER -> "Unsupported adapter: ${arguments.firstOrNull() ?: "[Unknown adapter]"}"
			UNSUPPORTED_ADNETWORK -> "${arguments.firstOrNull() ?: "[Unknown ad network]"} is not implemented yet"
			VERSION_MISMATCH -> "Version mismatch, " +
					"${arguments.getOrNull(0) ?: "[Unknown ad network]"} has version " +
					"${arguments.getOrNull(1) ?: "[Unknown version]"}, MibeFen supports versions " +
					"${arguments.getOrNull(2) ?: "[Unknown support scope]"}"
			MISSING_CONFIG -> "Failed to load the config"
			INTEGRATION_ERROR -> "MibeFen SDK is not initialized"
			UNSUPPORTED_ADFORMAT -> "Ad format ${arguments.firstOrNull() ?: "[Unknown ad format]"} is not supported"
			INTERNAL_ERROR -> "Internal error"
		}
	}

	override fun toString(): String {
		return super.toString().lowercase()
	}

	companion object {
		/**
		 * Both sides are lowercased before comparing, so "Internal_Error" maps to INTERNAL_ERROR;
		 * text that matches no entry returns null.
		 */
		fun fromString(str: String): UANFailureReason? {
			entries.forEach {
				if (it.toString().lowercase() == str.lowercase()) {
					return it
				}
			}
			return null
		}
	}
}
