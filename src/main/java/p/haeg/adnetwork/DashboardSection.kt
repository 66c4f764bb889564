package p.haeg.adnetwork

/** The dashboard's tabs, in the order they stand on screen. */
enum class DashboardTab {
    GENERAL_INFO,
    MEDIATIONS,
    AD_NETWORKS,
    FEATURES,
}

/** A titled group of rows in one tab; an empty literal title shows no title. */
data class DashboardSection(
    val tab: DashboardTab,
    val title: TextSource,
    val items: List<DashboardItem<*>>
)
