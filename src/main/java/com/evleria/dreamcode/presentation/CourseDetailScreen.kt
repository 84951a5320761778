/*
 * Renders a course product's detail page in Compose, right-to-left, with a title, the description
 * and a buy button. The description is parsed into content blocks, and each kind of block is sent
 * to its own card view. Plain HTML blocks are shown through a classic TextView so their links stay
 * tappable. Navigation and purchase happen elsewhere: back, buy, embedded-course, button, audio
 * and related-post taps all leave through the callbacks the caller passes in. A course card first
 * takes whatever the repository returns at once, then fetches inside a coroutine if that was null,
 * so it may draw empty and redraw when data arrives.
 */
package com.evleria.dreamcode.presentation

import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import coil.compose.AsyncImage
import com.evleria.dreamcode.data.repository.CourseCardRepository
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.util.ContentBlock
import com.evleria.dreamcode.util.HtmlUtils
import com.evleria.dreamcode.util.ShortcodeParser

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourseDetailScreen(
    product: Product,
    onBackClick: () -> Unit,
    onBuyClick: () -> Unit,
    onContentCourseClick: (Int, String) -> Unit,
    onRelatedArticleClick: (Int) -> Unit
) {
    // Keyed on the description text, so parsing reruns only when the description changes, not on
    // every recomposition; a null description is parsed as an empty string.
    val blocks = remember(product.description.orEmpty()) {
        ShortcodeParser.parse(product.description.orEmpty())
    }
    // Read here because a CompositionLocal can only be read during composition, not inside the
    // LaunchedEffect coroutine that needs it below.
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = product.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.End
        ) {
            // Crop fills the full-width, 210dp box and cuts off whatever overflows, instead of
            // leaving empty bands around the image.
            AsyncImage(
                model = product.featuredImage,
                contentDescription = product.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(210.dp),
                contentScale = ContentScale.Crop
            )

            // The column aligns children to End, but fillMaxWidth plus TextAlign.Right is what
            // puts wrapped lines against the right edge.
            Text(
                text = product.title,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )

            Text(
                text = "توضیحات دوره",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            // The placeholder depends only on the parser returning no blocks; text blocks that are
            // blank after cleaning are skipped below, so markup-only content shows neither the
            // placeholder nor text.
            if (blocks.isEmpty()) {
                Text(
                    text = "توضیحی برای این دوره ثبت نشده است.",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Right,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge
                )
            }

            blocks.forEach { block ->
                when (block) {
                    is ContentBlock.Text -> {
                        // cleanHtml serves only as a test for visible content; the raw html, not
                        // the cleaned string, is what gets rendered.
                        if (HtmlUtils.cleanHtml(block.html).isNotBlank()) {
                            CourseHtmlText(html = block.html)
                        }
                    }

                    is ContentBlock.DreamcodeCard -> {
                        // State is keyed on the shortcode id, so each card keeps its own value
                        // across recompositions and starts from getImmediate's result, which may
                        // be null.
                        val card = remember(block.id) {
                            mutableStateOf(CourseCardRepository.getImmediate(block.id))
                        }
                        // Fetches only when the immediate lookup gave nothing; writing card.value
                        // triggers recomposition so the card redraws with the loaded data, and the
                        // effect restarts if block.id changes.
                        LaunchedEffect(block.id) {
                            if (card.value == null) {
                                card.value = CourseCardRepository.getCourseCard(block.id, context)
                            }
                        }
                        // card.value can still be null here while the fetch is pending.
                        DreamcodeCourseCardView(
                            shortcodeId = block.id,
                            card = card.value,
                            onCardClick = onContentCourseClick
                        )
                    }

                    is ContentBlock.Quote -> {
                        QuoteCardView(quote = block)
                    }

                    is ContentBlock.Callout -> {
                        CalloutCardView(callout = block)
                    }

                    is ContentBlock.Button -> {
                        // Button and audio taps reuse onContentCourseClick, passing 0 in place of
                        // a course id together with the URL.
                        ButtonCardView(
                            button = block,
                            onButtonClick = { url ->
                                onContentCourseClick(0, url)
                            })
                    }

                    is ContentBlock.Audio -> {
                        AudioShortcodeCardView(
                            audio = block,
                            onAudioClick = { url ->
                                onContentCourseClick(0, url)
                            }
                        )
                    }

                    is ContentBlock.CustomShortcode -> {
                        GenericShortcodeCardView(block = block)
                    }

                    is ContentBlock.Image -> {
                        // FillWidth scales the image to the column width and keeps its aspect
                        // ratio, so the height follows the image.
                        AsyncImage(
                            model = block.url,
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.FillWidth
                        )
                    }

                    is ContentBlock.RelatedPost -> {
                        RelatedPostCardView(block = block, onClick = onRelatedArticleClick)
                    }
                }
            }

            // The column's 16dp spacing applies on both sides of this spacer, so the gap before
            // the button is 16 + 8 + 16 = 40dp.
            Spacer(modifier = Modifier.height(8.dp))

            // No product is passed on; the caller already holds the product it rendered.
            Button(
                onClick = onBuyClick,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Text(text = "خرید دوره")
            }
        }
    }
}

/**
 * Shows one HTML fragment in a TextView so spans such as links keep their styling and stay
 * clickable.
 */
@Composable
private fun CourseHtmlText(html: String) {
    // Compact mode separates block elements with single line breaks; the Spanned is rebuilt only
    // when the html string changes.
    val spanned = remember(html) { HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT) }
    // The factory builds the TextView once; the update lambda runs on recomposition and assigns
    // text only when it differs from what the view already shows.
    AndroidView(
        factory = { context ->
            TextView(context).apply {
                // The RTL text direction makes VIEW_START resolve to the right edge, so text lines
                // up with the Compose headings above.
                textDirection = View.TEXT_DIRECTION_RTL
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                gravity = Gravity.START
                setTextColor(Color.DKGRAY)
                textSize = 16f
                // Adds 8 pixels to each line and then multiplies the spacing by 1.3.
                setLineSpacing(8f, 1.3f)
                // Without a movement method, link spans are drawn but taps on them do nothing.
                movementMethod = LinkMovementMethod.getInstance()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        update = { tv -> if (tv.text != spanned) tv.text = spanned }
    )
}
