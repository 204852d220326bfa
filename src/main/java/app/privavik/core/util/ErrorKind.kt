package app.privavik.core.util

import app.privavik.core.network.HttpException
import app.privavik.core.parser.ParseException
import java.io.IOException

/** What went wrong with a load, as the screens tell it to the user. */
enum class ErrorKind { NETWORK, PARSE, NOT_FOUND, GENERIC }

/**
 * HTTP 404 is not-found; any other HTTP status is generic. Other I/O failures (no connection,
 * unknown host, timeouts) are network errors; a page the parser cannot read is a parse error.
 */
fun Throwable.toErrorKind(): ErrorKind = when (this) {
    is HttpException -> if (code == 404) ErrorKind.NOT_FOUND else ErrorKind.GENERIC
    is IOException -> ErrorKind.NETWORK
    is ParseException -> ErrorKind.PARSE
    else -> ErrorKind.GENERIC
}
