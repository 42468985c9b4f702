/*
 * Draws a row of three aspect-ratio chips on a translucent dark rounded background. The chip whose
 * value equals current gets an accent fill, border and text, and the others get a muted outline.
 * Tapping a chip passes its value key to onChange, not its label, so callers store "4:3", "16:9"
 * or "fill". The bar keeps no selection state and only shows what current says.
 */
package app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.theme.AppColors
import app.ui.tv.resaltarFoco

object AspectRatioControls {
    @Composable
    fun AspectRatioBar(
        current: String,
        onChange: (String) -> Unit,
        modifier: Modifier = Modifier
    ) {
        // Pairs are (value, label), and only "fill" shows a different label.
        val opciones = listOf("4:3" to "4:3", "16:9" to "16:9", "fill" to "Ampliar")
        Row(
            modifier = modifier
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                .padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // If current matches no value, no chip is drawn as selected.
            opciones.forEach { (valor, etiqueta) ->
                val seleccionada = current == valor
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(
                            if (seleccionada) AppColors.accent().copy(alpha = 0.3f) else Color.Transparent
                        )
                        .border(
                            width = if (seleccionada) 1.dp else 0.5.dp,
                            color = if (seleccionada) AppColors.accent() else AppColors.muted().copy(alpha = 0.45f),
                            shape = RoundedCornerShape(4.dp)
                        )
                        .resaltarFoco(shape = RoundedCornerShape(4.dp))
                        .clickable { onChange(valor) }
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        etiqueta,
                        color = if (seleccionada) AppColors.accent() else AppColors.muted(),
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}
