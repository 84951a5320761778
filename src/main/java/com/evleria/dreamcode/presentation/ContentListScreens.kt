package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import com.evleria.dreamcode.domain.model.Category
import com.evleria.dreamcode.domain.model.News
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.domain.model.Video
import com.evleria.dreamcode.util.HtmlUtils
import com.evleria.dreamcode.presentation.ComposableSingletonsListsScreens as L

@Composable
fun NewsListScreen(
    items: List<News>,
    categories: List<Category>,
    activeCategory: Int?,
    onCategorySelected: (Int?) -> Unit,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    onBack: () -> Unit,
    onNewsClick: (News) -> Unit,
) = ContentList(
    L.newsTitle, L.newsBackIcon, onBack, categories, activeCategory, onCategorySelected,
    isLoadingMore, onLoadMore, L.newsTopSpacer, L.newsLoadingMore, L.newsBottomSpacer
) {
    val content = NewsListItemContent(items, onNewsClick)
    items(items.size, NewsItemsKey({ it.id }, items), NewsListContentTypeLambda(NewsItemsDefaultContentType, items)) {
        content(this, it)
    }
}

@Composable
fun PodcastListScreen(
    items: List<Podcast>,
    categories: List<Category>,
    activeCategory: Int?,
    onCategorySelected: (Int?) -> Unit,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    onBack: () -> Unit,
    onPodcastClick: (Podcast) -> Unit,
) = ContentList(
    L.podcastsTitle, L.podcastsBackIcon, onBack, categories, activeCategory, onCategorySelected,
    isLoadingMore, onLoadMore, L.podcastsTopSpacer, L.podcastsLoadingMore, L.podcastsBottomSpacer
) {
    val content = PodcastListItemContent(items, onPodcastClick)
    items(items.size, PodcastListKeyLambda({ it.id }, items), PodcastListContentTypeLambda(PodcastListDefaultContentType, items)) {
        content(this, it)
    }
}

@Composable
fun ArticleListScreen(
    items: List<Article>,
    categories: List<Category>,
    activeCategory: Int?,
    onCategorySelected: (Int?) -> Unit,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    onBack: () -> Unit,
    onArticleClick: (Article) -> Unit,
) = ContentList(
    { Text("مقالات", fontWeight = FontWeight.Bold) }, L.articlesBackIcon, onBack, categories, activeCategory,
    onCategorySelected, isLoadingMore, onLoadMore, L.articlesTopSpacer, L.articlesLoadingMore, L.articlesBottomSpacer
) {
    items(items, key = { it.id }) { article ->
        // As in the news list, only the shown copy is cleaned; the click reports the original.
        ArticleCard(article.copy(title = HtmlUtils.cleanHtml(article.title), excerpt = HtmlUtils.cleanHtml(article.excerpt))) {
            onArticleClick(article)
        }
    }
}

@Composable
fun VideoListScreen(
    videos: List<Video>,
    categories: List<Category>,
    activeCategory: Int?,
    onCategorySelected: (Int?) -> Unit,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    onBack: () -> Unit,
    onVideoClick: (Video) -> Unit,
) = ContentList(
    L.videosTitle, L.videosBackIcon, onBack, categories, activeCategory, onCategorySelected,
    isLoadingMore, onLoadMore, L.videosTopSpacer, L.videosLoadingMore, L.videosBottomSpacer
) {
    val content = VideoListItemContent(videos, onVideoClick)
    items(videos.size, VideoListKeyLambda({ it.id }, videos), VideoListContentTypeLambda(VideoListDefaultContentType, videos)) {
        content(this, it)
    }
}

/**
 * The frame the four lists share: a top bar with back, the category chips ("همه" for all), the
 * items, a spinner while the next page loads, and a request for the next page when the end shows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContentList(
    title: @Composable () -> Unit,
    backIcon: @Composable () -> Unit,
    onBack: () -> Unit,
    categories: List<Category>,
    activeCategory: Int?,
    onCategorySelected: (Int?) -> Unit,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    topSpace: @Composable LazyItemScope.() -> Unit,
    loadingItem: @Composable LazyItemScope.() -> Unit,
    bottomSpace: @Composable LazyItemScope.() -> Unit,
    content: LazyListScope.() -> Unit
) {
    val listState = rememberLazyListState()
    // True while the last entry is on screen; a page is asked for each time it becomes true.
    val atEnd by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            info.totalItemsCount > 0 && info.visibleItemsInfo.lastOrNull()?.index == info.totalItemsCount - 1
        }
    }
    LaunchedEffect(atEnd) { if (atEnd && !isLoadingMore) onLoadMore() }

    Scaffold(
        topBar = {
            TopAppBar(title = title, navigationIcon = { IconButton(onClick = onBack, content = backIcon) })
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (categories.isNotEmpty()) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item {
                        FilterChip(
                            selected = activeCategory == null,
                            onClick = { onCategorySelected(null) },
                            label = L.allCategoriesLabel
                        )
                    }
                    items(categories, key = { it.id }) { category ->
                        FilterChip(
                            selected = activeCategory == category.id,
                            onClick = { onCategorySelected(category.id) },
                            label = { Text(category.name) }
                        )
                    }
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item(content = topSpace)
                content()
                if (isLoadingMore) item(content = loadingItem)
                item(content = bottomSpace)
            }
        }
    }
}

@Composable
fun PodcastListItem(podcast: Podcast, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = podcast.imageUrl,
                contentDescription = podcast.title,
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(podcast.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(podcast.duration, style = MaterialTheme.typography.labelSmall, color = Color(0xFF0A6B8D))
            }
            Icon(Icons.Filled.PlayCircle, contentDescription = null, tint = Color(0xFF0A6B8D))
        }
    }
}

@Composable
fun VideoListItem(video: Video, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            VideoThumbnail(video, Modifier.width(128.dp).clip(RoundedCornerShape(12.dp)))
            Text(
                video.title,
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                fontWeight = FontWeight.Bold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
