/*
 * Theme choice: follow the system, or force light or dark.
 */
package app.privavik.core.datastore

enum class ThemeMode { SYSTEM, LIGHT, DARK }
