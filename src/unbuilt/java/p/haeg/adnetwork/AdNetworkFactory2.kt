/*
 * Builds a generic handler from any parameters without inspecting them.
 */
package p.haeg.adnetwork

class AdNetworkFactory2 : AdNetworkHandlerFactory {
    override fun create(adNetworkParams: AdNetworkParams): AdNetworkHandler {
        return GenericAdNetworkHandler(adNetworkParams)
    }
}
