package com.talsatix.shared.show

/** Where a followed show's new episodes go: nowhere, next in the queue, or at its end. */
enum class NewEpisodes { OFF, NEXT, LAST }
