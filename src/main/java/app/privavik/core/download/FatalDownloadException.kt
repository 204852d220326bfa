package app.privavik.core.download

/**
 * A download failure that retrying cannot mend, so the row fails at once. The message carries the
 * reason, e.g. "space:<formatted size>" when the file does not fit, which the countdown and
 * downloads screens read.
 */
class FatalDownloadException(message: String) : Exception(message)
