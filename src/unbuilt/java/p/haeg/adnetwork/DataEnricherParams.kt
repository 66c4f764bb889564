/*
 * Pairs an enricher key with a function that supplies its value when called.
 */
package p.haeg.adnetwork

data class DataEnricherParams(
    val type: DataEnricherKey,
    val function: () -> Any?
)
