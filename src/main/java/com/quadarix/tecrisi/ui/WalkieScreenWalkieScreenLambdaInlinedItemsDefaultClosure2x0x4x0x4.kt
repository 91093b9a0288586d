/*
 * Draws one walkie note row. It shows an icon chosen by the alert flag, then the sender, the
 * channel and an optional duration.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quadarix.tecrisi.net.NotaWalkie

class WalkieScreenWalkieScreenLambdaInlinedItemsDefaultClosure2x0x4x0x4(
    private val items: List<NotaWalkie>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val n = items[i]
        val icono = if (n.esAlerta) "📢" else "🎙️"
        // The division is integer division, so 2500 ms shows " · 2 s" and 999 ms shows " · 0 s". A
        // value of zero or less drops the suffix.
        val dur =
            if (n.duracionMs > 0) {
                " · " +
                    (n.duracionMs / 1000).toString() +
                    " s"
            } else {
                ""
            }
        Text(
            "$icono ${n.remitente} → ${n.canalNombre}$dur",
            modifier = Modifier.padding(vertical = 6.dp),
        )
    }
}
