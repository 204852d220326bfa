/*
 * Fixed set of four badge values: MOD, UPD, PAID and FREE.
 */
package app.privavik.core.model

enum class Badge { MOD, UPD, PAID, FREE }
