/*
 * Comparator for CallbackSite, visible only within this file.
 */
package app.pelbetix.manager.mivo

// Orders sites by descending index.
private object CallbackSiteIndexComparator : Comparator<CallbackSite> {
    /**
     * Swapped arguments reverse the order, so index 7 sorts before 3.
     */
    override fun compare(a: CallbackSite, b: CallbackSite) = compareValues(b.index, a.index)
}
