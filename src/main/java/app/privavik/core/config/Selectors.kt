package app.privavik.core.config

import kotlinx.serialization.Serializable

/**
 * CSS selectors [app.privavik.core.parser.SiteParser] locates the site's parts with. Every field
 * has a default, so the remote config may override any subset of them.
 */
@Serializable
data class Selectors(
    // Home sections
    val section: String = "section[aria-labelledby]",
    val sectionTitle: String = ".nx-section__title",
    val sectionMore: String = "a.nx-section__more",
    val feature: String = ".nx-feature",
    val featureTitle: String = "a.nx-feature__title",
    val featureSub: String = ".nx-feature__sub",
    val featureBg: String = "img.nx-feature__bg",
    val collection: String = ".nx-set",
    val collectionTitle: String = "a.nx-set__title",
    val collectionBg: String = "img.nx-set__bg",
    val collectionIcons: String = "img.nx-set__icon",
    val news: String = ".nx-news",
    val newsTitle: String = "a.nx-news__title",
    val newsMeta: String = ".nx-news__meta",
    val newsCover: String = "img.nx-news__cover",
    val usefulCard: String = ".nx-useful",
    val usefulDesc: String = ".nx-useful__desc",

    // App cards; appCard must be a single selector, since lists prefix it with "main ".
    val appCard: String = ".nx-app",
    val appTitle: String = "a.nx-app__title",
    val appIcon: String = "img.nx-app__icon",
    val appMeta: String = ".nx-app__meta",
    val appCategory: String = ".nx-app__cat",
    val appVersion: String = ".nx-app__ver",
    val badge: String = ".nx-badge",

    // Lists and paging
    val list: String = ".nx-list",
    val chips: String = ".nx-chips a",
    val pager: String = ".nx-pager",
    val pagerPages: String = ".nx-pager__page",
    val pagerNext: String = ".nx-pager__next",
    val tagLink: String = "a.nx-tag",

    // Detail page
    val detailName: String = "h1.nx-detail__name",
    val detailHeadline: String = ".nx-detail__headline",
    val detailIcon: String = "img.nx-detail__icon",
    val detailCategory: String = ".nx-detail__cat",
    val detailBadges: String = ".nx-detail__badges .nx-badge",
    val detailAbis: String = ".nx-detail__abi",
    val detailSpecs: String = ".nx-specs__row",
    val detailScreens: String = ".nx-screens a",
    val detailDescription: String = ".nx-detail__desc",
    val detailModInfo: String = ".nx-detail__mod",
    val detailFaqItem: String = ".nx-faq__item",
    val detailFaqQ: String = ".nx-faq__q",
    val detailFaqA: String = ".nx-faq__a",
    val detailFileItem: String = ".nx-file",
    val detailFile: String = "a.nx-file__link",
    val detailFileTitle: String = ".nx-file__title",
    val detailFileExt: String = ".nx-file__ext",
    val detailFileMeta: String = ".nx-file__meta",
    val detailFileNote: String = ".nx-file__note",
    val detailRatingPercent: String = ".nx-rating__pct",
    val detailLikes: String = ".nx-rating__likes",
    val detailDislikes: String = ".nx-rating__dislikes",
    val detailVotes: String = ".nx-rating__votes",
    val detailSimilar: String = ".nx-similar .nx-app",

    // CDN / download page
    val cdnLink: String = "a.nx-cdn__link",
    val cdnFileHolder: String = "[data-file]",
    val cdnSpecs: String = ".nx-cdn__specs .nx-specs__row",
    val cdnAbis: String = "[data-abis]",
    val cdnTitle: String = ".nx-cdn__title",
    val cdnIcon: String = "img.nx-cdn__icon",

    // News articles
    val articleTitle: String = "h1.nx-article__title",
    val articleBody: String = ".nx-article__body",
    val articleMeta: String = ".nx-article__meta",
    val articleCover: String = "img.nx-article__cover",
)
