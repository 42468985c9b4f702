/*
 * Test helpers on AppDriver for waiting and for reading the screen. until and withProxy both poll
 * against a deadline fixed on entry: the first advances the app between checks, and the second
 * sleeps between attempts to start the proxy. count and order read the flat list of visible texts
 * from the first occurrence of the header onward, so an earlier name elsewhere on screen is not
 * matched. decoderFallback reaches into the player on screen by reflection.
 */
package app.browse

import com.melvenia.app.AppDriver

/** Runs the app until [condition] holds, failing with [what] after [seconds]. */
internal fun AppDriver.until(what: String, seconds: Int = 30, condition: () -> Boolean): AppDriver {
    val end = System.currentTimeMillis() + seconds * 1000L
    // The condition is asked before the clock, so a condition that already holds returns at once,
    // even with seconds = 0.
    while (!condition()) {
        // The failure message carries every text on screen, so a timeout shows what the app was
        // showing instead.
        check(System.currentTimeMillis() < end) { "$what did not happen; the screen shows ${texts()}" }
        // Each turn the app runs for 100 before the condition is asked again.
        run(100)
    }
    return this
}

/** The count shown beside the category [name] in the list under [header]. */
internal fun AppDriver.count(name: String, header: String = "CATEGORÍAS"): String =
    texts().let { t -> t.drop(t.indexOf(header)) }.let { t -> t[t.indexOf(name) + 1] }

/** The names of the categories under [header], in the order shown, taken from [names]. */
internal fun AppDriver.order(names: List<String>, header: String = "CATEGORÍAS"): List<String> =
    texts().let { t -> t.drop(t.indexOf(header)) }.filter { it in names }

/**
 * Starts the app's HLS proxy on its fixed port 127.0.0.1:8765, waiting while another test JVM on
 * this machine holds that port (the app would then play without its proxy). Call it once the
 * driver is built (a new driver stops the proxy).
 */
internal fun AppDriver.withProxy(seconds: Int = 180): AppDriver {
    val end = System.currentTimeMillis() + seconds * 1000L
    // startHlsProxy returns false while the port is held, so the loop retries every 500 ms; the
    // default 180 s allows about 360 attempts.
    while (!app.p2p.P2PManager.startHlsProxy()) {
        check(System.currentTimeMillis() < end) { "port 8765 stays taken" }
        Thread.sleep(500)
    }
    return this
}

/** Whether the player on screen lets ExoPlayer fall back to another decoder (MediaCodecRenderer.enableDecoderFallback). */
internal fun AppDriver.decoderFallback(): Boolean {
    // single() fails unless exactly one PlayerView is on screen, and the cast fails if its player
    // is not an ExoPlayer.
    val player = views(androidx.media3.ui.PlayerView::class.java).single().player as androidx.media3.exoplayer.ExoPlayer
    // The first renderer that is a MediaCodecRenderer is taken; first() throws if the player has
    // none.
    val video = (0 until player.rendererCount).map { player.getRenderer(it) }
        .first { it is androidx.media3.exoplayer.mediacodec.MediaCodecRenderer }
    // The field is read by reflection, so getDeclaredField throws NoSuchFieldException if media3
    // has no field by that name.
    return androidx.media3.exoplayer.mediacodec.MediaCodecRenderer::class.java.getDeclaredField("enableDecoderFallback")
        .apply { isAccessible = true }.getBoolean(video)
}
