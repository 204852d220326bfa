/*
 * A content-type function that ignores its argument and always returns null.
 */
package app.privavik.feature.catalog

import kotlin.jvm.functions.Function1

private object NullContentType : Function1<Any?, Any?> {
    override fun invoke(v: Any?): Any? = null
}
