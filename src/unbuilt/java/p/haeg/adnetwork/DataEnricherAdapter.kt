/*
 * Implements DataEnricher by passing every enrich call, unchanged, to one DefaultDataEnricher that
 * the adapter owns.
 */
package p.haeg.adnetwork

class DataEnricherAdapter : DataEnricher {
    private val dataEnricher = DefaultDataEnricher()
    override fun enrich(params: AdRequestParams, dataEnricherCallback: DataEnricherCallback) {
        dataEnricher.enrich(params, dataEnricherCallback)
    }

}
