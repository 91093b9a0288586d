package com.quadarix.tecrisi.ui

import androidx.compose.ui.graphics.vector.ImageVector

// Pestaña con título e iconos normal y activo
data class Pestana(val clave: String, val titulo: String,
                           val icono: ImageVector, val iconoActivo: ImageVector)
