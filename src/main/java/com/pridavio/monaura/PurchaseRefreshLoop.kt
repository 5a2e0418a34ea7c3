/*
 * Never returns on its own, so it stops only when its coroutine is cancelled.
 */
package com.pridavio.monaura

import kotlinx.coroutines.delay

// 60秒待ってから、購買状態を60秒ごとに再確認し続ける。
internal suspend fun purchaseRefreshLoop(app: MonauraApplication) {
    delay(60_000L)
    while (true) {
        app.purchases.refresh()
        delay(60_000L)
    }
}
