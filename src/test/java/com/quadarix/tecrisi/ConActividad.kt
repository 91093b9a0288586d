package com.quadarix.tecrisi

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Regla de prueba: ComponentActivity no está en el manifiesto de la app; se registra antes de que la
 * regla de Compose la abra. Va con un `order` menor que el de esa regla.
 */
class ConActividad : ExternalResource() {
    /**
     * This must run before the Compose rule opens ComponentActivity, and addActivityIfNotPresent
     * lets it run in every test without registering the activity twice.
     */
    override fun before() {
        val c = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(c.packageManager).addActivityIfNotPresent(ComponentName(c, ComponentActivity::class.java))
    }
}
