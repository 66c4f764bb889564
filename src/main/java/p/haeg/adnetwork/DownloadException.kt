package p.haeg.adnetwork

/** A config service could not bring its config. */
class DownloadException(message: String) : Exception(message)
