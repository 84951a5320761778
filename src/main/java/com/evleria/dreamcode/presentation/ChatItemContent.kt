/*
 * Renders one chat row by index, flagging whether its message id matches playingId and giving
 * ChatBubble a handler that calls toggleVoice with the shared player, playing-id and error states.
 */
package com.evleria.dreamcode.presentation

import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evleria.dreamcode.domain.model.ChatMessage

class ChatItemContent(
    private val items: List<ChatMessage>,
    private val playingId: MutableState<Long?>,
    private val playerRef: MutableState<MediaPlayer?>,
    private val showError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index]
        val isPlaying = playingId.value == msg.id
        // Keying remember on msg keeps the same lambda until the message changes.
        ChatBubble(msg, isPlaying, remember(msg) { { toggleVoice(playerRef, playingId, showError, msg) } })
    }
}
