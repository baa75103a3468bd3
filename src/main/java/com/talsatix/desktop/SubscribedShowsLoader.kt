package com.talsatix.desktop

import com.talsatix.desktop.session.DesktopApp
import com.talsatix.shared.library.FollowedShow
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList

/**
 * Reads the account's subscribed shows from the local store. Rows without a
 * slug are skipped; a missing title falls back to the slug.
 */
internal class SubscribedShowsLoader(
    private val app: DesktopApp,
) : (AccountId) -> List<FollowedShow> {
    /**
     * A row with slug s and no title becomes a show titled s; a row without a slug is dropped. The
     * last field is always null.
     */
    override fun invoke(who: AccountId): List<FollowedShow> =
        app.store.libraryRows(who, LibraryList.SUBSCRIPTION).mapNotNull { r ->
            r.slug?.let { FollowedShow(r.id, it, r.title ?: it, null) }
        }

}
