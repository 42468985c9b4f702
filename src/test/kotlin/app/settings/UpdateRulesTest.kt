/*
 * Calls UpdateManager's version comparison and mandatory-update rule, and AppSettings' adult-name
 * check, directly with literal values.
 */
package app.settings

import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.UpdateManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the update checks and the parental filter rest on. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    @Test
    fun versionsCompareByNumberPerPart() {
        // Parts compare as numbers, so 10 beats 9 in the last part, where a string comparison
        // would rank "1.0.10" lower.
        assertTrue(UpdateManager.isNewerVersion("1.0.10", "1.0.9"))
        assertTrue(UpdateManager.isNewerVersion("1.1", "1.0.99"))
        assertTrue(UpdateManager.isNewerVersion("2.0.0", "1.9.9"))
        assertFalse(UpdateManager.isNewerVersion("1.0.9", "1.0.10"))
        // "1.0" is not newer than "1.0.0": an extra zero part does not make a version newer.
        assertFalse(UpdateManager.isNewerVersion("1.0", "1.0.0"))
        assertFalse(UpdateManager.isNewerVersion("1.0.87", "1.0.87"))
    }

    @Test
    fun updateIsMandatoryOnlyBelowTheMinimumAndWhenThePublishedVersionReachesIt() {
        // The arguments are the minimum, then the published version; 1.0.87 is below the minimum
        // and the published version reaches it.
        assertTrue(UpdateManager.esObligatoria("1.0.89", "1.0.90", instalada = "1.0.87"))
        assertTrue(UpdateManager.esObligatoria("1.0.90", "1.0.90", instalada = "1.0.87"))
        // The installed version equals the minimum, so the update is not mandatory.
        assertFalse(UpdateManager.esObligatoria("1.0.89", "1.0.90", instalada = "1.0.89"))
        // The minimum is above the published version, so no update could meet it and none is
        // mandatory.
        assertFalse(UpdateManager.esObligatoria("1.0.91", "1.0.90", instalada = "1.0.87"))
        // An empty minimum never makes an update mandatory.
        assertFalse(UpdateManager.esObligatoria("", "1.0.90", instalada = "1.0.87"))
    }

    @Test
    fun adultCategoriesAreKnownByTheirNames() {
        // "PORNO" is matched in capitals.
        for (name in listOf("Adultos XXX", "Adult 18+", "Hentai", "PORNO", "Erotico")) {
            assertTrue(name, AppSettings.esCategoriaDeAdultos(name))
        }
        // An empty name is not an adult category.
        for (name in listOf("Noticias", "Deportes", "Drama", "")) {
            assertFalse(name, AppSettings.esCategoriaDeAdultos(name))
        }
    }
}
