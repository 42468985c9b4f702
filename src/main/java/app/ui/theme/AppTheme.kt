/*
 * Defines the app's single dark palette as top-level colors and exposes it in two ways: through
 * the AppColors object, which screens read directly, and through a Material 3 dark color scheme
 * that AppTheme installs. Many AppColors members are aliases that return the same color under
 * different names, both as properties and as functions. Changing a top-level constant therefore
 * changes every alias and the Material scheme at once.
 */
package app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Paleta oscura IPTV ────────────────────────────────────────────
val BackgroundDark = Color(0xFF0B0F17)
val SurfaceDark = Color(0xFF151B26)
val SurfaceVariantDark = Color(0xFF1C2433)
val CardDark = Color(0xFF202A3B)
val OutlineDark = Color(0xFF2F3A4D)
/**
 * The most shared color: primary, accent, focus, selected text and the Material primary all
 * resolve to it.
 */
val AccentPrimary = Color(0xFF00B4D8)
val AccentSecondary = Color(0xFF7C5CFF)
val ErrorColor = Color(0xFFFF5A6E)
val SuccessColor = Color(0xFF3DDC84)
val FavoriteColor = Color(0xFFFFC247)
val RecentColor = Color(0xFFFF8A3D)
val TextPrimary = Color(0xFFF2F5F9)
val TextSecondary = Color(0xFFB4BFCE)
val TextMuted = Color(0xFF7F8A9C)
// Fila seleccionada: fondo teñido del acento, distinto del borde de foco (acento pleno).
val SelectedDark = Color(0xFF12364A)

object AppColors {
    // Nombres en mayúscula (FullscreenPlayer); su getter JVM chocaría con el de accent/textPrimary.
    @get:JvmName("getAccentUpper")
    val Accent = AccentPrimary
    @get:JvmName("getTextPrimaryUpper")
    val TextPrimary = app.ui.theme.TextPrimary
    @get:JvmName("getTextSecondaryUpper")
    val TextSecondary = app.ui.theme.TextSecondary

    // Property aliases are read without parentheses; each holds the same color as the function of
    // the same name below, so the two forms can be mixed freely.
    val primary = AccentPrimary
    val accent = AccentPrimary
    // The accent at 18% alpha, computed once when the object is first accessed.
    val accentDim = AccentPrimary.copy(alpha = 0.18f)
    val background = BackgroundDark
    val panel = SurfaceDark
    val surface = SurfaceDark
    val surfaceVariant = SurfaceVariantDark
    val card = CardDark
    val divider = OutlineDark
    val outline = OutlineDark
    val outlineText = app.ui.theme.TextSecondary
    val badge = AccentSecondary
    val favorite = FavoriteColor
    val text = app.ui.theme.TextPrimary
    val textPrimary = app.ui.theme.TextPrimary
    val textSecondary = app.ui.theme.TextSecondary
    val textMuted = app.ui.theme.TextMuted
    val muted = app.ui.theme.TextMuted

    // Function aliases: several names resolve to one constant, for example focus(), accent() and
    // primary() all return AccentPrimary.
    fun primary() = AccentPrimary
    fun secondary() = SuccessColor
    fun tertiary() = AccentSecondary
    fun accent() = AccentPrimary
    fun accentColor() = AccentPrimary
    fun categoryAccent() = AccentPrimary
    // Returns SuccessColor, the same as secondary() and success().
    fun p2pAccent() = SuccessColor
    fun favoriteAccent() = FavoriteColor
    fun recentAccent() = RecentColor
    fun focus() = AccentPrimary
    fun background() = BackgroundDark
    fun surface() = SurfaceDark
    fun surfaceVariant() = SurfaceVariantDark
    fun imageBackground() = CardDark
    fun divider() = OutlineDark
    fun outline() = OutlineDark
    fun selectedBackground() = SelectedDark
    fun selectedRow() = SelectedDark
    fun selectedText() = AccentPrimary
    fun text() = app.ui.theme.TextPrimary
    fun textPrimary() = app.ui.theme.TextPrimary
    fun textSecondary() = app.ui.theme.TextSecondary
    fun secondaryText() = app.ui.theme.TextSecondary
    fun textMuted() = app.ui.theme.TextMuted
    fun muted() = app.ui.theme.TextMuted
    fun mutedText() = app.ui.theme.TextMuted
    fun placeholderColor() = app.ui.theme.TextMuted
    fun iconTint() = app.ui.theme.TextPrimary
    fun error() = ErrorColor
    fun dangerColor() = ErrorColor
    fun success() = SuccessColor
}

/**
 * The Material scheme is built from the same constants, so Material components that take their
 * colors from the theme match AppColors; onPrimary uses the background color for content drawn on
 * primary surfaces.
 */
private val EsquemaOscuro = darkColorScheme(
    primary = AccentPrimary,
    onPrimary = BackgroundDark,
    secondary = AccentSecondary,
    onSecondary = TextPrimary,
    tertiary = SuccessColor,
    background = BackgroundDark,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = TextSecondary,
    outline = OutlineDark,
    error = ErrorColor
)

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Only the dark scheme is ever installed; the system light or dark setting is not consulted
    // here.
    MaterialTheme(colorScheme = EsquemaOscuro, content = content)
}
