package com.talsatix.desktop

import com.talsatix.shared.show.ShowPage
import com.talsatix.shared.sources.FollowedSource

/** A personal page from the followed source. */
internal class HomePersonalPage(private val source: FollowedSource) : (String) -> ShowPage {
    /**
     * The feed URL goes to the source unchanged, and the lookup is made on every call.
     */
    override fun invoke(feedUrl: String): ShowPage = source.personalPage(feedUrl)
}
