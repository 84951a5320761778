package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.NotificationButton
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Reads a notification's buttons from a push's data or a tap's intent extras, and writes them as
 * the JSON that the repository stores and decodes.
 */
object NotificationButtonParser {
    private val serializer = ListSerializer(NotificationButton.serializer())

    // The tap extras carry "notif_buttons", a push's data "buttons". Missing or malformed JSON
    // gives no buttons.
    fun fromMap(get: (String) -> String?): List<NotificationButton> {
        val json = get("notif_buttons") ?: get("buttons") ?: return emptyList()
        return runCatching { Json.decodeFromString(serializer, json) }.getOrDefault(emptyList())
    }

    // Null when there are no buttons, so nothing is stored or put in the extras.
    fun toJson(buttons: List<NotificationButton>): String? =
        if (buttons.isEmpty()) null else Json.encodeToString(serializer, buttons)
}
