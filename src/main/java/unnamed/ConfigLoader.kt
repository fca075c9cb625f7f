package unnamed

import android.content.Context

import de.bravelin.rooksdk.sdk.models.AppSetting
import kotlinx.serialization.json.Json

/**
 * Reads the Rook settings that ship in the app's assets.
 */
object ConfigLoader {
    private const val SETTINGS_ASSET = "rook_settings.json"

    fun load(context: Context): AppSetting {
        val text = context.assets.open(SETTINGS_ASSET).bufferedReader().use { it.readText() }
        return Json.decodeFromString(AppSetting.serializer(), text)
    }
}
