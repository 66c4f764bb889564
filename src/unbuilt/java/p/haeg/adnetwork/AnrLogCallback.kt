package p.haeg.adnetwork

object AnrLogCallback: (String, String) -> Unit {

    private fun logAnr(data: String, tag: String) {
        AnrReporter.sendAnr(data, tag)
    }

    /**
     * The log text and the tag are passed to sendAnr in that order.
     */
    override fun invoke(data: String, tag: String) {
        logAnr(
            data = data,
            tag = tag
        )
    }
}
