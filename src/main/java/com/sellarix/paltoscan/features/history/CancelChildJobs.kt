package com.sellarix.paltoscan.features.history

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren

/**
 * Extensión de [CoroutineScope] para cancelar todas las corutinas hijas activas.
 */
internal fun CoroutineScope.cancelChildJobs() {
    // Only the children are cancelled; the scope's own job stays active and can launch new
    // coroutines afterwards.
    coroutineContext.cancelChildren()
}
