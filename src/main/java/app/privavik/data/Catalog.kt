/*
 * Two fixed catalog kinds, games and apps, as an enum.
 */
package app.privavik.data

enum class Catalog {
    GAMES, APPS
}
