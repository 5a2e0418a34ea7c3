package com.pridavio.monaura.core.designsystem

import com.pridavio.monaura.core.domain.ProAccess
import com.pridavio.monaura.core.domain.ProMembership

/** Pro 守卫：权限允许时执行操作，否则打开升级入口。 */
class ProUi(val membership: ProMembership?, val open: () -> Unit) {
    /**
     * Any non-null membership counts as Pro.
     */
    private val access = ProAccess { membership != null }
    val isPro: Boolean get() = access.isPro()
    /**
     * The used-versus-limit rule lives in ProAccess; a denial opens the upgrade entry.
     */
    fun addition(used: Int, limit: Int, action: () -> Unit) {
        if (access.allowsAddition(used, limit)) action() else open()
    }
    fun restricted(action: () -> Unit) {
        if (isPro) action() else open()
    }
}
