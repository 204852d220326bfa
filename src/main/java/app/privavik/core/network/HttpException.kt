package app.privavik.core.network

import java.io.IOException

/** A response with a non-2xx status; [code] is the HTTP status. */
class HttpException(val code: Int, url: String) : IOException("HTTP $code: $url")
