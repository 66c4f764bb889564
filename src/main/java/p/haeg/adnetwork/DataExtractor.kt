package p.haeg.adnetwork

/** Reads values out of ad SDK classes by reflection. */
internal object DataExtractor {

    /** The text of the static field [fieldName] of [clazz], or null when it can't be read. */
    fun extractVersion(clazz: Class<*>, fieldName: String): String? = JsonUtils.runCatching {
        clazz.getDeclaredField(fieldName).apply { isAccessible = true }.get(null)?.toString()
    }
}
