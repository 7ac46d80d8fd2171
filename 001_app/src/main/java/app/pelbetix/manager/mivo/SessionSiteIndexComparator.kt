/*
 * Comparator for SessionSite, visible only within this file.
 */
package app.pelbetix.manager.mivo

// Orders sites by descending index.
private object SessionSiteIndexComparator : Comparator<SessionSite> {
    /**
     * Swapped arguments reverse the order, so index 7 sorts before 3.
     */
    override fun compare(a: SessionSite, b: SessionSite) = compareValues(b.index, a.index)
}
