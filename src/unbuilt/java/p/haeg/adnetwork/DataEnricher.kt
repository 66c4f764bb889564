/*
 * Enriches ad request params and reports back through the given callback rather than a return
 * value.
 */
package p.haeg.adnetwork

interface DataEnricher {
    fun enrich(params: AdRequestParams, dataEnricherCallback: DataEnricherCallback)
}
