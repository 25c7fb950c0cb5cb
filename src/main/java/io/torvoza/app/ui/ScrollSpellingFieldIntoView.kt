/*
 * Waits briefly, then asks the requester to scroll its target into view.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/** 短暂延迟后，把拼写输入框滚入可见区域。 */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun scrollSpellingFieldIntoView(requester: BringIntoViewRequester) {
    // delay is cancellable, so if the caller's coroutine is cancelled during these 250 ms,
    // bringIntoView is never called.
    delay(250)
    requester.bringIntoView()
}
