/*
 * Unlike Article and Category, not @Serializable; sha256, packageName and minSdk are nullable,
 * abis a list.
 */
package app.privavik.core.model

data class CdnInfo(
    val directUrl: String,
    val fileName: String,
    val title: String,
    val icon: String,
    val version: String,
    val size: String,
    val sha256: String?,
    val packageName: String?,
    val minSdk: Int?,
    val abis: List<String>,
)
