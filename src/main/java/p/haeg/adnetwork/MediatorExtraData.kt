package p.haeg.adnetwork

/** What a mediation tells of an ad it served: the revenue's precision. */
class MediatorExtraData(val precision: String?)
