/*
 * Draws the main menu: a dimmed background image, the logo, a row of four section cards and a
 * logout button. Each item forwards its click to a callback from the caller, so the screen holds
 * no state, and navigation and logout happen in those callbacks. The cards and the logout button
 * use resaltarFoco so that the focused item stands out under a TV remote, and the first card takes
 * initial focus.
 */
package app.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.theme.AppColors
import app.ui.tv.focoInicial
import app.ui.tv.resaltarFoco
import com.melvenia.app.R

// ╔═══════════════════════════════════════════════════════════════════╗
// ║ HOME — Menú principal: Canales, Películas, Series y Ajustes       ║
// ╚═══════════════════════════════════════════════════════════════════╝
@Composable
fun HomeScreen(
    onIrACanales: () -> Unit,
    onIrAPeliculas: () -> Unit,
    onIrASeries: () -> Unit,
    onIrASettings: () -> Unit,
    onLogout: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize().background(AppColors.background())) {
        // Drawn first and spanning the whole Box, the image sits under the content; alpha 0.35
        // lets the theme background show through.
        Image(
            painter            = painterResource(R.drawable.fondo_login),
            contentDescription = null,
            modifier           = Modifier.fillMaxSize(),
            contentScale       = ContentScale.Crop,
            alpha              = 0.35f
        )
        // The padded Column centres the logo, the cards and the logout button both vertically and
        // horizontally over the background.
        Column(
            modifier            = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter            = painterResource(R.drawable.logo_iptv),
                contentDescription = "Logo",
                modifier           = Modifier.size(96.dp),
                contentScale       = ContentScale.Fit
            )
            Spacer(Modifier.height(28.dp))
            // The cards are laid out left to right, so the remote's left and right keys step
            // through Canales, Películas, Series and Ajustes in that order.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // El foco inicial (mando de TV) cae en Canales.
                OpcionHome("Canales", Icons.Default.LiveTv, onIrACanales, Modifier.focoInicial())
                OpcionHome("Películas", Icons.Default.Movie, onIrAPeliculas)
                OpcionHome("Series", Icons.Default.VideoLibrary, onIrASeries)
                OpcionHome("Ajustes", Icons.Default.Settings, onIrASettings)
            }
            Spacer(Modifier.height(32.dp))
            // The logout button uses the error colour for both its focus highlight and its icon,
            // unlike the accent colour used by the cards.
            TextButton(onClick = onLogout, modifier = Modifier.resaltarFoco(AppColors.error())) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = AppColors.error())
                Spacer(Modifier.width(8.dp))
                Text("Cerrar sesión", color = AppColors.textSecondary(), fontSize = 14.sp)
            }
        }
    }
}

// Tarjeta de una sección del menú.
@Composable
private fun OpcionHome(
    titulo: String,
    icono: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One shape is shared by the clip and the focus highlight, so the highlight follows the card's
    // rounded corners.
    val forma = RoundedCornerShape(14.dp)
    // The caller's modifier comes first, so focoInicial on the Canales card applies to the whole
    // card. Padding is applied after clickable, so it insets only the content, and the full
    // 150×130 card stays clickable and highlighted.
    Column(
        modifier = modifier
            .size(width = 150.dp, height = 130.dp)
            .clip(forma)
            .background(Brush.verticalGradient(listOf(AppColors.surfaceVariant(), AppColors.surface())))
            .resaltarFoco(AppColors.accent(), forma, 3.dp, backgroundMix = true)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icono, contentDescription = null, tint = AppColors.accent(), modifier = Modifier.size(44.dp))
        Spacer(Modifier.height(12.dp))
        Text(titulo, color = AppColors.textPrimary(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
