/*
 * IOException signalling that a download link is no longer valid.
 */
package app.privavik.core.download

import java.io.IOException

class LinkExpiredException : IOException("Download link expired")
