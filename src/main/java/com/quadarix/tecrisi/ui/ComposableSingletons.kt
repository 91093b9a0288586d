package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The unchecked cast is suppressed because each composableLambdaInstance result is cast to a typed
 * composable lambda below.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ActualizacionesKt` {
    /**
     * The number passed to composableLambdaInstance is repeated in the property name and
     * identifies this lambda to the runtime; the false argument marks it as not tracked for
     * recomposition.
     */
    internal val `lambda$1265749050`: @Composable RowScope.() -> Unit = composableLambdaInstance(1265749050, false) @Composable { _: RowScope ->
        Text(text = "Después")
    } as @Composable RowScope.() -> Unit

    /**
     * Three slots render the same "Después" label, yet each keeps its own key, so none can be
     * shared or removed without changing its call site.
     */
    internal val `lambda$2135906116`: @Composable RowScope.() -> Unit = composableLambdaInstance(2135906116, false) @Composable { _: RowScope ->
        Text(text = "Después")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-690663460`: @Composable RowScope.() -> Unit = composableLambdaInstance(-690663460, false) @Composable { _: RowScope ->
        Text(text = "Después")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-833989380`: @Composable RowScope.() -> Unit = composableLambdaInstance(-833989380, false) @Composable { _: RowScope ->
        Text(text = "Actualizar")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$1468524226`: @Composable RowScope.() -> Unit = composableLambdaInstance(1468524226, false) @Composable { _: RowScope ->
        Text(text = "Descargar")
    } as @Composable RowScope.() -> Unit

    /**
     * This body takes no RowScope, so it can be used outside button rows.
     */
    internal val `lambda$-2058078902`: @Composable () -> Unit = composableLambdaInstance(-2058078902, false) @Composable {
        Text(text = "Google Play puede descargarla mientras sigues usando SinisterAPP. Podrás instalarla al terminar tu ruta.")
    } as @Composable () -> Unit

    internal val `lambda$347921114`: @Composable RowScope.() -> Unit = composableLambdaInstance(347921114, false) @Composable { _: RowScope ->
        Text(text = "Instalar")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-244286199`: @Composable () -> Unit = composableLambdaInstance(-244286199, false) @Composable {
        Text(text = "Nueva versión disponible")
    } as @Composable () -> Unit

    internal val `lambda$-105570079`: @Composable () -> Unit = composableLambdaInstance(-105570079, false) @Composable {
        Text(text = "Actualización descargada")
    } as @Composable () -> Unit
}
