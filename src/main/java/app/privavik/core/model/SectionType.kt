/*
 * Fixed set of ten section kinds, running from FEATURED to OTHER, for categorizing content
 * sections.
 */
package app.privavik.core.model

enum class SectionType {
    FEATURED,
    NEW_GAMES,
    POPULAR_GAMES,
    TOP_WEEK,
    NEW_APPS,
    POPULAR_APPS,
    USEFUL_APPS,
    COLLECTIONS,
    NEWS,
    OTHER,
}
