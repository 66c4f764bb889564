package p.haeg.adnetwork

object AnrLogCallback: (String, String) -> Unit {

    private fun logAnr(data: String, tag: String) {
        AnrReporter.sendAnr(data, tag)
    }

    /**
     * p1 is the log text and p2 the tag, passed to sendAnr in that order.
     */
    override fun invoke(p1: String, p2: String) {
        logAnr(
            data = p1,
            tag = p2
        )
    }
}
