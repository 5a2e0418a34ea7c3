/*
 * Moves a pager to a page, jumping at once under reduced motion and animating otherwise, and
 * suspends until the scroll finishes.
 */
package com.pridavio.monaura.feature.main

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToPage(
    reducedMotion: Boolean,
    pager: PagerState,
    page: Int
) {
    if (reducedMotion) {
        pager.scrollToPage(page)
    } else {
        pager.animateScrollToPage(page)
    }
}
