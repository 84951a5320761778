/*
 * Shows a dialog that lets the user pick a chat text scale on a six-position slider. A live sample
 * line and a percentage label preview the choice. The dialog keeps no state of its own: it reads
 * the scale from chatScale and reports each slider move through onScaleChange. It only shows a new
 * position once the caller passes the updated scale back in on the next recomposition.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun TextSettingsDialog(
    chatScale: Float,
    onDismiss: () -> Unit,
    onScaleChange: (Float) -> Unit
) {
    // Map the scale range 0.7..1.5 onto six slider steps (0..5)
    val normalizedValue = (chatScale - 0.7f) / 0.8f
    // For example, a chatScale of 1.0 gives 0.375 * 5 = 1.875, which rounds to step 2.
    var stepIndex = (normalizedValue * 5).roundToInt()
    // Scales outside 0.7..1.5 would give an index outside the slider range. For example, 2.0 gives
    // 8, so it is clamped to the last step, 5.
    stepIndex = stepIndex.coerceIn(0, 5)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss
            ) {
                // The confirm button only dismisses, because every slider move has already been
                // sent to the caller through onScaleChange.
                Text("تأیید")
            }
        },
        title = {
            Text("تنظیمات متن", fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFF1F5F9),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    // A sample line at the chosen size.
                    Text(
                        text = "نمونه متن با اندازه انتخاب‌شده",
                        modifier = Modifier.padding(16.dp),
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize * chatScale
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Shows the caller's exact scale rather than the snapped step, so 1.02 displays as
                // 102٪.
                Text(
                    text = "${(chatScale * 100).roundToInt()}٪",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF0A6B8D)
                )

                // steps = 4 gives four positions between the two ends, six in all. They map to the
                // scales 0.7, 0.86, 1.02, 1.18, 1.34 and 1.5; for example, step 2 reports 0.7 +
                // 0.4 * 0.8 = 1.02.
                Slider(
                    value = stepIndex.toFloat(),
                    onValueChange = {
                        onScaleChange(0.7f + (it / 5f) * 0.8f)
                    },
                    valueRange = 0f..5f,
                    steps = 5 - 1,
                    colors = SliderDefaults.colors(
                        thumbColor = Color(0xFF0A6B8D),
                        activeTrackColor = Color(0xFF0A6B8D),
                        inactiveTrackColor = Color(0xFFE2E8F0)
                    )
                )

                Spacer(modifier = Modifier.height(8.dp))

                // The two labels sit at opposite edges under the slider and mark its smallest and
                // largest ends.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "کوچک‌ترین",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF64748B)
                    )
                    Text(
                        text = "بزرگ‌ترین",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF64748B)
                    )
                }
            }
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = Color.White
    )
}
