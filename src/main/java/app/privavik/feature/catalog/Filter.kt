/*
 * Names four filter options for lists; no behavior is attached here.
 */
package app.privavik.feature.catalog

enum class Filter { MOD, PAID, FREE, UPDATED }
