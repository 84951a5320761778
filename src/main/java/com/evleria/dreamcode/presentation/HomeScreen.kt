/*
 * Builds the home page: a centred top bar with a menu button, a title and a notifications button
 * with an unread badge. Below it is one LazyColumn of sections. homeRow adds each section as an
 * optional header item plus a single item holding a horizontal LazyRow, and adds nothing for an
 * empty list. Banners have no header, and the courses section is only a header whose see-more link
 * is always present. News and articles draw through PostCard at three quarters of the row's width.
 * Podcast and video cards set their own fixed widths.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evleria.dreamcode.domain.model.Article
import com.evleria.dreamcode.domain.model.Banner
import com.evleria.dreamcode.domain.model.News
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.domain.model.Video

/**
 * The home page: banners, then a row per content type, each with a "see more" link to its list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    banners: List<Banner>,
    news: List<News>,
    podcasts: List<Podcast>,
    articles: List<Article>,
    videos: List<Video>,
    onMenuClick: () -> Unit,
    onNotificationsClick: () -> Unit,
    unreadNotifications: Int,
    onSeeAllNewsClick: () -> Unit,
    onSeeAllPodcastsClick: () -> Unit,
    onSeeAllArticlesClick: () -> Unit,
    onSeeAllVideosClick: () -> Unit,
    onSeeAllProductsClick: () -> Unit,
    onNewsClick: (News) -> Unit,
    onPodcastClick: (Podcast) -> Unit,
    onArticleClick: (Article) -> Unit,
    onVideoClick: (Video) -> Unit,
) {
    // No container colour is set, so the Scaffold uses the theme default here.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = ComposableSingletonsHomeScreen.homeTitle,
                navigationIcon = {
                    IconButton(onClick = onMenuClick, content = ComposableSingletonsHomeScreen.menuIcon)
                },
                actions = {
                    IconButton(onClick = onNotificationsClick) {
                        // The badge appears only for a positive count and shows the full number,
                        // for example 120 as "120"; zero or a negative count shows the plain icon.
                        BadgedBox(
                            badge = { if (unreadNotifications > 0) Badge { Text("$unreadNotifications") } },
                            content = ComposableSingletonsHomeScreen.notificationsIcon
                        )
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // The top spacer item separates the top bar from the first section.
            item(content = ComposableSingletonsHomeScreen.topSpacer)
            // The banner row has no title, so homeRow adds no header and its default see-more
            // action is never used.
            homeRow(banners.isEmpty()) {
                items(banners.size, ItemKey({ (it as Banner).id }, banners), ItemContentType(DefaultContentType, banners)) {
                    BannerCard(banners[it])
                }
            }
            // The courses section is only a header with no row under it, and it is added whatever
            // the lists hold.
            item { SectionHeader("دوره\u200cهای آموزشی", onSeeAllProductsClick) }
            homeRow(news.isEmpty(), "اخبار", onSeeAllNewsClick) {
                // The content object is built once per LazyRow content block and shared by all
                // news items in that row.
                val content = NewsItemContent(news, onNewsClick)
                items(news.size, NewsItemKey({ it.id }, news), NewsItemContentType(NewsItemContentTypeDefault, news)) {
                    // News cards fill their width, so the row gives each one a share of the screen.
                    Box(Modifier.fillParentMaxWidth(0.75f)) { content(this@items, it) }
                }
            }
            // Podcast cards set a fixed 150dp width themselves, so no width wrapper is needed.
            homeRow(podcasts.isEmpty(), "پادکست\u200cها", onSeeAllPodcastsClick) {
                val content = PodcastItemContent(podcasts, onPodcastClick)
                items(podcasts.size, PodcastItemKey({ it.id }, podcasts), PodcastItemContentType(PodcastItemContentTypeDefault, podcasts)) {
                    content(this, it)
                }
            }
            // Video cards set a fixed 240dp width themselves, so they are placed directly.
            homeRow(videos.isEmpty(), "ویدیوها", onSeeAllVideosClick) {
                val content = VideoItemContent(videos, onVideoClick)
                items(videos.size, VideoItemKey({ it.id }, videos), VideoItemContentType(VideoItemContentTypeDefault, videos)) {
                    content(this, it)
                }
            }
            // Articles are rendered inline with ArticleCard, not through an item-content class.
            homeRow(articles.isEmpty(), "مقالات", onSeeAllArticlesClick) {
                // Articles are keyed by id, and every article item gets a null content type.
                items(articles.size, ItemKeyAt({ (it as Article).id }, articles), ItemContentTypeAt(DefaultItemContentType, articles)) {
                    val article = articles[it]
                    // fillParentMaxWidth(0.75f) is measured against the LazyRow's viewport: for
                    // example a 400dp wide row gives 300dp cards, so part of the next card shows.
                    Box(Modifier.fillParentMaxWidth(0.75f)) { ArticleCard(article) { onArticleClick(article) } }
                }
            }
            // The bottom spacer item gives room after the last row.
            item(content = ComposableSingletonsHomeScreen.bottomSpacer)
        }
    }
}

/** A section header (when titled) and a horizontal row; an empty section is left out. */
private fun LazyListScope.homeRow(
    isEmpty: Boolean,
    title: String? = null,
    onSeeAll: () -> Unit = {},
    content: LazyListScope.() -> Unit
) {
    // An empty section returns before adding anything, so neither its header nor its row appears.
    if (isEmpty) return
    if (title != null) item { SectionHeader(title, onSeeAll) }
    // The whole LazyRow is one item of the outer LazyColumn; its content lambda runs in the row's
    // own LazyListScope, so its items scroll sideways.
    item {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

@Composable
private fun SectionHeader(title: String, onSeeAll: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title take all remaining width, pushing the see-more button to the
        // end edge.
        Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        TextButton(onClick = onSeeAll, content = ComposableSingletonsHomeScreen.seeMoreText)
    }
}

@Composable
private fun BannerCard(banner: Banner) {
    // A 300dp wide image at aspect ratio 2 is 150dp tall, cropped to fill and clipped to 16dp
    // corners.
    AsyncImage(
        model = banner.imageUrl,
        contentDescription = banner.title,
        modifier = Modifier.width(300.dp).aspectRatio(2f).clip(RoundedCornerShape(16.dp)),
        contentScale = ContentScale.Crop
    )
}

/**
 * NewsCard and ArticleCard differ only in the model they read; both pass title, excerpt, image and
 * date to PostCard.
 */
@Composable
fun NewsCard(news: News, onClick: () -> Unit) = PostCard(news.title, news.excerpt, news.imageUrl, news.date, onClick)

@Composable
fun ArticleCard(article: Article, onClick: () -> Unit) =
    PostCard(article.title, article.excerpt, article.imageUrl, article.date, onClick)

/** A news or article card: image, title, excerpt and date, as wide as its parent allows. */
@Composable
private fun PostCard(title: String, excerpt: String, imageUrl: String, date: String, onClick: () -> Unit) {
    // The card takes its width from the caller; on the home page the caller limits it to 0.75 of
    // the row.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        // The image is 150dp tall at full card width, cropped so any source ratio fills it.
        AsyncImage(
            model = imageUrl,
            contentDescription = title,
            modifier = Modifier.fillMaxWidth().height(150.dp),
            contentScale = ContentScale.Crop
        )
        Column(Modifier.padding(12.dp)) {
            Text(title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(
                excerpt,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The date string is shown as given, with no formatting.
            Text(date, style = MaterialTheme.typography.labelSmall, color = Color(0xFF0A6B8D))
        }
    }
}

@Composable
fun PodcastCard(podcast: Podcast, onClick: () -> Unit) {
    // A 150dp wide card with a square image, so the cover is 150 by 150dp.
    Card(onClick = onClick, modifier = Modifier.width(150.dp), shape = RoundedCornerShape(16.dp)) {
        AsyncImage(
            model = podcast.imageUrl,
            contentDescription = podcast.title,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            contentScale = ContentScale.Crop
        )
        Column(Modifier.padding(10.dp)) {
            Text(podcast.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Unlike DownloadedRow, this duration line is drawn even when the duration is blank.
            Text(podcast.duration, style = MaterialTheme.typography.labelSmall, color = Color(0xFF0A6B8D))
        }
    }
}

@Composable
fun VideoCard(video: Video, onClick: () -> Unit) {
    // At 240dp wide, the 16:9 thumbnail comes out 135dp tall.
    Card(onClick = onClick, modifier = Modifier.width(240.dp), shape = RoundedCornerShape(16.dp)) {
        VideoThumbnail(video)
        Text(
            video.title,
            modifier = Modifier.padding(10.dp),
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** A 16:9 video image with a play mark and the duration. */
@Composable
internal fun VideoThumbnail(video: Video, modifier: Modifier = Modifier.fillMaxWidth()) {
    // aspectRatio is appended after the caller's modifier, so height follows width: the default
    // full width of 240dp gives 135dp.
    Box(modifier.aspectRatio(16f / 9f), contentAlignment = Alignment.Center) {
        AsyncImage(
            model = video.imageUrl,
            contentDescription = video.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The 36dp size and circle background come before the 4dp padding, so a 28dp arrow sits
        // inside a 36dp translucent circle; a null description keeps it silent for accessibility.
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(36.dp).background(Color.Black.copy(alpha = 0.5f), CircleShape).padding(4.dp),
            tint = Color.White
        )
        // BottomStart follows layout direction, so in right-to-left layouts the badge sits at the
        // bottom right. The outer 6dp padding offsets it from the corner and the inner padding
        // spaces the text within its dark background.
        Text(
            video.duration,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(6.dp)
                .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(6.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
