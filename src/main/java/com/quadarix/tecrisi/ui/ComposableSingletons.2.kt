package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$ChoferesScreenKt` {

    /**
     * Each lambda is built once with a fixed integer key and held in this object, so every
     * composition reuses the same instance. Changing a key changes the group identity, and saved
     * state in that slot is then dropped.
     */
    internal val `lambda$_1515365765`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1515365765, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C88@4143L33:ChoferesScreen.kt#hhyn2w")
        // The low two bits of changed describe this lambda's own state. A value of 2 means nothing
        // changed, so the body is skipped and the previous output is kept. Bit 0 still forces a
        // run when it is set.
        if (composer.shouldExecute(changed and 0x00000003 != 0x00000002, changed and 0x00000001)) {
            // Tracing is started and ended only while a trace is in progress. Each start must pair
            // with the traceEventEnd below it, inside the same executed branch.
            if (isTraceInProgress()) traceEventStart(-1515365765, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$-1515365765.<anonymous> (ChoferesScreen.kt:88)")
            // Placeholder text for the search field: name, unit or phone.
            Text("Nombre, unidad o tel\u00e9fono")
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    internal val `lambda$1032583740`: Function2<Composer, Int, Unit> = composableLambdaInstance(1032583740, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C88@4196L32:ChoferesScreen.kt#hhyn2w")
        if (composer.shouldExecute(changed and 0x00000003 != 0x00000002, changed and 0x00000001)) {
            if (isTraceInProgress()) traceEventStart(1032583740, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$1032583740.<anonymous> (ChoferesScreen.kt:88)")
            // Passing null as the content description means screen readers skip this decorative
            // icon, because the field's label already gives the meaning.
            Icon(Icons.Default.Search, null)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    /**
     * This row content is used while the list is loading. It ignores the LazyItemScope it receives
     * and fills the full width with an indeterminate bar.
     */
    internal val `lambda$2041422297`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(2041422297, false) { _: LazyItemScope, composer: Composer, changed: Int ->
        // cargando
        sourceInformation(composer, "C103@5168L48:ChoferesScreen.kt#hhyn2w")
        // With a scope receiver, the mask is 0x11 rather than 0x3: bit 4 carries the receiver's
        // state. The body runs only when that check passes or bit 0 forces it; otherwise the group
        // is skipped.
        if (!composer.shouldExecute(changed and 0x00000011 != 0x00000010, changed and 0x00000001)) return@composableLambdaInstance composer.skipToGroupEnd()
        if (isTraceInProgress()) traceEventStart(2041422297, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$2041422297.<anonymous> (ChoferesScreen.kt:103)")
        LinearProgressIndicator(Modifier.fillMaxWidth())
        if (isTraceInProgress()) traceEventEnd()
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * This content is used when the list is empty. The null third argument passes no extra content
     * to EstadoVacio.
     */
    internal val `lambda$_252247166`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-252247166, false) { _: LazyItemScope, composer: Composer, changed: Int ->
        // sin choferes
        sourceInformation(composer, "C104@5279L61:ChoferesScreen.kt#hhyn2w")
        if (composer.shouldExecute(changed and 0x00000011 != 0x00000010, changed and 0x00000001)) {
            if (isTraceInProgress()) traceEventStart(-252247166, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$-252247166.<anonymous> (ChoferesScreen.kt:104)")
            EstadoVacio(Icons.Default.PersonSearch, "Sin choferes", null)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Heading for the new-driver action, drawn in bold.
     */
    internal val `lambda$_409977611`: Function2<Composer, Int, Unit> = composableLambdaInstance(-409977611, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C127@7331L50:ChoferesScreen.kt#hhyn2w")
        if (composer.shouldExecute(changed and 0x00000003 != 0x00000002, changed and 0x00000001)) {
            if (isTraceInProgress()) traceEventStart(-409977611, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$-409977611.<anonymous> (ChoferesScreen.kt:127)")
            Text("Nuevo chofer", fontWeight = FontWeight.Bold)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_166440748`: Function2<Composer, Int, Unit> = composableLambdaInstance(-166440748, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C127@7283L35:ChoferesScreen.kt#hhyn2w")
        if (composer.shouldExecute(changed and 0x00000003 != 0x00000002, changed and 0x00000001)) {
            if (isTraceInProgress()) traceEventStart(-166440748, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$-166440748.<anonymous> (ChoferesScreen.kt:127)")
            // This icon carries no description, because the "Nuevo chofer" text beside it names
            // the action.
            Icon(Icons.Default.PersonAdd, null)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_138461992`: Function2<Composer, Int, Unit> = composableLambdaInstance(-138461992, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C156@8910L74:ChoferesScreen.kt#hhyn2w")
        if (composer.shouldExecute(changed and 0x00000003 != 0x00000002, changed and 0x00000001)) {
            if (isTraceInProgress()) traceEventStart(-138461992, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$-138461992.<anonymous> (ChoferesScreen.kt:156)")
            // A back icon that mirrors automatically in right-to-left layouts. Its description,
            // "Regresar", is the only accessible label on the button.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Regresar", tint = Paleta.texto)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_881193215`: Function2<Composer, Int, Unit> = composableLambdaInstance(-881193215, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C158@9161L57:ChoferesScreen.kt#hhyn2w")
        if (composer.shouldExecute(changed and 0x00000003 != 0x00000002, changed and 0x00000001)) {
            if (isTraceInProgress()) traceEventStart(-881193215, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$-881193215.<anonymous> (ChoferesScreen.kt:158)")
            // The edit icon is tinted with Paleta.naranja to set it apart from the neutral
            // Paleta.texto icons.
            Icon(Icons.Default.Edit, "Editar", tint = Paleta.naranja)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    internal val `lambda$770425892`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(770425892, false) { _: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C253@16872L17:ChoferesScreen.kt#hhyn2w")
        // The early return skips the group as a whole. traceEventStart is never reached on the
        // skip path, so no unmatched end can occur.
        if (!composer.shouldExecute(changed and 0x00000011 != 0x00000010, changed and 0x00000001)) return@composableLambdaInstance composer.skipToGroupEnd()
        if (isTraceInProgress()) traceEventStart(770425892, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$770425892.<anonymous> (ChoferesScreen.kt:253)")
        // This is a RowScope lambda, so it fills the content slot of a button-like row; the scope
        // itself is unused.
        Text("Confirmar")
        if (isTraceInProgress()) traceEventEnd()
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_954416346`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-954416346, false) { _: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C254@16965L16:ChoferesScreen.kt#hhyn2w")
        if (!composer.shouldExecute(changed and 0x00000011 != 0x00000010, changed and 0x00000001)) return@composableLambdaInstance composer.skipToGroupEnd()
        if (isTraceInProgress()) traceEventStart(-954416346, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$-954416346.<anonymous> (ChoferesScreen.kt:254)")
        Text("Cancelar")
        if (isTraceInProgress()) traceEventEnd()
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$34944824`: Function2<Composer, Int, Unit> = composableLambdaInstance(34944824, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C348@22434L58:ChoferesScreen.kt#hhyn2w")
        if (composer.shouldExecute(changed and 0x00000003 != 0x00000002, changed and 0x00000001)) {
            if (isTraceInProgress()) traceEventStart(34944824, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$34944824.<anonymous> (ChoferesScreen.kt:348)")
            // This close icon shares the "Cancelar" label with the text button at line 118, so
            // both read the same to accessibility services.
            Icon(Icons.Default.Close, "Cancelar", tint = Paleta.texto)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    /**
     * These three children lay out in a row: the icon, a 6 dp gap, and then the label. Removing
     * the Spacer puts the label flush against the icon.
     */
    internal val `lambda$1016058634`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1016058634, false) { _: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C350@22754L30,350@22786L28,350@22816L15:ChoferesScreen.kt#hhyn2w")
        if (composer.shouldExecute(changed and 0x00000011 != 0x00000010, changed and 0x00000001)) {
            if (isTraceInProgress()) traceEventStart(1016058634, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$1016058634.<anonymous> (ChoferesScreen.kt:350)")
            Icon(Icons.Default.Save, null)
            Spacer(Modifier.width(6.dp))
            Text("Guardar")
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$538470725`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(538470725, false) { _: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C393@26908L44:ChoferesScreen.kt#hhyn2w")
        if (composer.shouldExecute(changed and 0x00000011 != 0x00000010, changed and 0x00000001)) {
            if (isTraceInProgress()) traceEventStart(538470725, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$538470725.<anonymous> (ChoferesScreen.kt:393)")
            // Drawn in Paleta.rojo to mark removal as destructive, in contrast to the add action
            // at line 151.
            Text("Quitar contacto", color = Paleta.rojo)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Same icon-gap-label layout as the save button, so the two actions line up visually.
     */
    internal val `lambda$_1082519548`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1082519548, false) { _: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C397@27169L29,397@27200L28,397@27230L24:ChoferesScreen.kt#hhyn2w")
        if (composer.shouldExecute(changed and 0x00000011 != 0x00000010, changed and 0x00000001)) {
            if (isTraceInProgress()) traceEventStart(-1082519548, changed, -1, "com.quadarix.tecrisi.ui.ComposableSingletons\$ChoferesScreenKt.lambda$-1082519548.<anonymous> (ChoferesScreen.kt:397)")
            Icon(Icons.Default.Add, null)
            Spacer(Modifier.width(6.dp))
            Text("Agregar contacto")
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    } as Function3<RowScope, Composer, Int, Unit>
}
