package com.evleria.dreamcode.presentation

import android.graphics.Color as AndroidColor
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import coil.compose.AsyncImage
import com.evleria.dreamcode.data.repository.CourseCardRepository
import com.evleria.dreamcode.util.ContentBlock
import com.evleria.dreamcode.util.HtmlUtils
import com.evleria.dreamcode.util.ShortcodeParser
import com.evleria.dreamcode.presentation.ComposableSingletonsListsScreens as L

/**
 * A news item or an article: image, title, date and the parsed body, whose shortcodes draw as the
 * course detail's cards. Course cards, buttons, audio and the body's links go to onLinkClicked
 * (0 where only a URL is known); related posts go to onSimilarClicked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentDetailScreen(
    title: String,
    imageUrl: String,
    htmlContent: String,
    date: String,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onLinkClicked: (Int, String) -> Unit,
    onSimilarClicked: (Int) -> Unit = {},
    onBack: () -> Unit
) {
    val blocks = remember(htmlContent) { ShortcodeParser.parse(htmlContent) }
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = L.detailTitle,
                navigationIcon = { IconButton(onClick = onBack, content = L.detailBackIcon) },
                actions = { FavoriteIconButton(isFavorite, onToggleFavorite) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            AsyncImage(
                model = imageUrl,
                contentDescription = title,
                modifier = Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop
            )
            Text(HtmlUtils.cleanHtml(title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(date, style = MaterialTheme.typography.labelMedium, color = Color(0xFF0A6B8D))
            blocks.forEach { block ->
                when (block) {
                    is ContentBlock.Text ->
                        if (HtmlUtils.cleanHtml(block.html).isNotBlank()) LinkedHtmlText(block.html) { onLinkClicked(0, it) }

                    is ContentBlock.DreamcodeCard -> {
                        // As on the course detail: a cached card shows at once, otherwise it loads.
                        val card = remember(block.id) { mutableStateOf(CourseCardRepository.getImmediate(block.id)) }
                        LaunchedEffect(block.id) {
                            if (card.value == null) card.value = CourseCardRepository.getCourseCard(block.id, context)
                        }
                        DreamcodeCourseCardView(shortcodeId = block.id, card = card.value, onCardClick = onLinkClicked)
                    }

                    is ContentBlock.Quote -> QuoteCardView(quote = block)
                    is ContentBlock.Callout -> CalloutCardView(callout = block)
                    is ContentBlock.Button -> ButtonCardView(button = block, onButtonClick = { onLinkClicked(0, it) })
                    is ContentBlock.Audio -> AudioShortcodeCardView(audio = block, onAudioClick = { onLinkClicked(0, it) })
                    is ContentBlock.CustomShortcode -> GenericShortcodeCardView(block = block)
                    is ContentBlock.Image -> AsyncImage(
                        model = block.url,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.FillWidth
                    )

                    is ContentBlock.RelatedPost -> RelatedPostCardView(block = block, onClick = onSimilarClicked)
                }
            }
        }
    }
}

/** HTML in a right-to-left TextView whose links are handed to onLinkClick instead of opening. */
@Composable
private fun LinkedHtmlText(html: String, onLinkClick: (String) -> Unit) {
    val currentOnLinkClick by rememberUpdatedState(onLinkClick)
    val spanned = remember(html) {
        SpannableString(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)).apply {
            getSpans(0, length, URLSpan::class.java).forEach { span ->
                val start = getSpanStart(span)
                val end = getSpanEnd(span)
                removeSpan(span)
                setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = currentOnLinkClick(span.url)
                }, start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
    AndroidView(
        factory = { ctx ->
            TextView(ctx).apply {
                textDirection = View.TEXT_DIRECTION_RTL
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                setTextColor(AndroidColor.DKGRAY)
                textSize = 16f
                setLineSpacing(8f, 1.3f)
                movementMethod = LinkMovementMethod.getInstance()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        update = { tv -> if (tv.text != spanned) tv.text = spanned }
    )
}
