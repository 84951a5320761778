package com.evleria.dreamcode.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evleria.dreamcode.domain.model.CourseCard
import com.evleria.dreamcode.util.ContentBlock
import com.evleria.dreamcode.util.HtmlUtils

// The cards that CourseDetailScreen draws for the shortcode blocks of a course description.

/** A linked course; while the card is still loading (null) a placeholder row is shown. */
@Composable
fun DreamcodeCourseCardView(shortcodeId: Int, card: CourseCard?, onCardClick: (Int, String) -> Unit) {
    ElevatedCard(
        onClick = { onCardClick(card?.id ?: shortcodeId, card?.link.orEmpty()) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = Color.White)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (card == null) {
                CircularProgressIndicator(Modifier.size(24.dp), color = Color(0xFF0A6B8D), strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text("در حال بارگذاری دوره...", color = MaterialTheme.colorScheme.onSurfaceVariant)
                return@Row
            }
            AsyncImage(
                model = card.imageUrl,
                contentDescription = card.title,
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(card.title.ifBlank { "دوره آموزشی" }, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (card.subtitle.isNotBlank()) {
                    Text(
                        card.subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

@Composable
fun QuoteCardView(quote: ContentBlock.Quote) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFFF0F9FF),
        border = BorderStroke(1.dp, Color(0xFFBAE6FD))
    ) {
        Column(Modifier.padding(16.dp)) {
            Icon(Icons.Default.FormatQuote, null, tint = Color(0xFF0A6B8D))
            Text(HtmlUtils.cleanHtml(quote.text), fontStyle = FontStyle.Italic, style = MaterialTheme.typography.bodyLarge)
            quote.author?.takeIf { it.isNotBlank() }?.let {
                Text("— $it", modifier = Modifier.padding(top = 8.dp), color = Color(0xFF475569), fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Colours and icon follow the callout type: warning, success, error/danger, else info. */
@Composable
fun CalloutCardView(callout: ContentBlock.Callout) {
    val (color, icon) = when (callout.type.lowercase()) {
        "warning" -> Color(0xFFD97706) to Icons.Default.Warning
        "success" -> Color(0xFF16A34A) to Icons.Default.CheckCircle
        "error", "danger" -> Color(0xFFDC2626) to Icons.Default.Error
        else -> Color(0xFF0A6B8D) to Icons.Default.Info
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = color.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.4f))
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = color)
            Spacer(Modifier.width(10.dp))
            Text(HtmlUtils.cleanHtml(callout.text), modifier = Modifier.weight(1f), color = Color(0xFF334155))
        }
    }
}

@Composable
fun ButtonCardView(button: ContentBlock.Button, onButtonClick: (String) -> Unit) {
    Button(
        onClick = { onButtonClick(button.url) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0A6B8D))
    ) { Text(button.text, fontWeight = FontWeight.Bold) }
}

@Composable
fun AudioShortcodeCardView(audio: ContentBlock.Audio, onAudioClick: (String) -> Unit) {
    LinkCard(Icons.Default.PlayCircle, audio.title?.takeIf { it.isNotBlank() } ?: "فایل صوتی") { onAudioClick(audio.src) }
}

/** A shortcode the parser does not know: its text, or its tag name when it has none. */
@Composable
fun GenericShortcodeCardView(block: ContentBlock.CustomShortcode) {
    val text = HtmlUtils.cleanHtml(block.content ?: block.attributes["text"] ?: block.attributes["title"])
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Text(text.ifBlank { "[${block.tag}]" }, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun RelatedPostCardView(block: ContentBlock.RelatedPost, onClick: (Int) -> Unit) {
    LinkCard(Icons.AutoMirrored.Filled.Article, block.title?.takeIf { it.isNotBlank() } ?: "مطلب مرتبط") { onClick(block.id) }
}

@Composable
private fun LinkCard(icon: ImageVector, title: String, onClick: () -> Unit) {
    ElevatedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = Color.White)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, modifier = Modifier.size(32.dp), tint = Color(0xFF0A6B8D))
            Spacer(Modifier.width(12.dp))
            Text(title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
