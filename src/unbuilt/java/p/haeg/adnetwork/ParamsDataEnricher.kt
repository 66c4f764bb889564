/*
 * Forwards every enrich call unchanged to a DefaultDataEnricher it creates and owns.
 */
package p.haeg.adnetwork

class ParamsDataEnricher : DataEnricher {

     val enricher: DefaultDataEnricher = DefaultDataEnricher()

    override fun enrich(params: AdRequestParams, dataEnricherCallback: DataEnricherCallback) {
        enricher.enrich(params, dataEnricherCallback)
    }
}
