package com.quadarix.tecrisi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Quick-access button that shows a police-stop question over a gradient background.
@Composable
fun BotonCulturaRapida(alTocar: () -> Unit) {
    // Modifier order matters: clip comes before background so the gradient is cut to the rounded
    // corners, and clickable comes after clip so the touch ripple stays inside the rounded shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.horizontalGradient(listOf(Color(0xFF1E3A8A), Color(0xFF2563EB))))
            .clickable { alTocar() },
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon passes null as its content description because the text beside it already
            // states the button's purpose.
            Icon(Icons.Default.LocalPolice, null, modifier = Modifier.size(28.dp), tint = Color.White)
            // The leading spaces in the string act as the gap between icon and text, since the row
            // sets no spacing.
            Text("  ¿Te detuvo un policía?", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
}
