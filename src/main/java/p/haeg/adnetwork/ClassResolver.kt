package p.haeg.adnetwork

/** Finds a class by name without initializing it. */
internal object ClassResolver {
    @Throws(ClassNotFoundException::class)
    fun loadClass(className: String): Class<*> = Class.forName(className, false, javaClass.classLoader)
}
