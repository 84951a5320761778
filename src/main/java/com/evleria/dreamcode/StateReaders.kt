/*
 * Each helper either returns the current value of a Compose State holder or assigns a new value to
 * a MutableState holder that the caller passes in. No state is kept in this file itself. Reading
 * State.value inside a composable records a read, so a screen that calls a reader during
 * composition is recomposed when that holder changes. A writer called from an event handler is
 * what sets that off. Matching pairs share one holder, such as isTextSettingsDialogShown with
 * setTextSettingsDialogShown. The one composable picks a popup button label, and
 * markChatReadOnDispose hooks the chat screen's cleanup into a DisposableEffect.
 */
package com.evleria.dreamcode

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.evleria.dreamcode.domain.model.AppVersionInfo
import com.evleria.dreamcode.domain.model.Article
import com.evleria.dreamcode.domain.model.AudioTrack
import com.evleria.dreamcode.domain.model.Banner
import com.evleria.dreamcode.domain.model.Category
import com.evleria.dreamcode.domain.model.ChatMessage
import com.evleria.dreamcode.domain.model.ChatProduct
import com.evleria.dreamcode.domain.model.Consultation
import com.evleria.dreamcode.domain.model.FavoriteItem
import com.evleria.dreamcode.domain.model.News
import com.evleria.dreamcode.domain.model.NotificationPayload
import com.evleria.dreamcode.domain.model.PaymentGateway
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.domain.model.User
import com.evleria.dreamcode.domain.model.Video
import com.evleria.dreamcode.presentation.DownloadInfo
import com.evleria.dreamcode.presentation.LoginState
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.service.AppState

// Small helpers that read values out of State holders, write to MutableState
// holders, and build a composable label and a disposable effect for the app's screens.


// Button label of the in-app push popup: chat, link, or plain dismiss.
@Composable
internal fun RowScope.inAppPushButtonLabel(push: AppState.InAppPush) {
    // The checks run in order, so a set productId wins over any link. With productId 5 and a
    // non-blank actionUrl, the label is the chat one. With productId null and actionUrl null,
    // empty or only spaces, isNullOrBlank treats the link as absent and the plain dismiss label
    // shows.
    Text(
        if (push.productId != null) "مشاهده چت"
        else if (!push.actionUrl.isNullOrBlank()) "مشاهده"
        else "باشه"
    )
}

/**
 * Returns null while the holder has no entry, so callers must handle a missing back stack entry.
 */
private fun readBackStackEntry(state: State<NavBackStackEntry?>): NavBackStackEntry? = state.value

/**
 * Reads the same Boolean holder that setTextSettingsDialogShown writes; true means the dialog
 * should be shown.
 */
internal fun isTextSettingsDialogShown(state: State<Boolean>): Boolean = state.value

/**
 * Paired with setUpdateDialogShown on one holder.
 */
internal fun isUpdateDialogShown(state: State<Boolean>): Boolean = state.value

/**
 * The lettered readers differ only in name; each returns whatever value its holder has at the
 * moment of the call, with no copying or defaulting.
 */
private fun readStringA(state: State<String>): String = state.value

private fun readStringB(state: State<String>): String = state.value

private fun readStringC(state: State<String>): String = state.value

private fun readIntA(state: State<Int>): Int = state.value

private fun readIntB(state: State<Int>): Int = state.value

internal fun isDownloadStarted(state: State<Boolean>): Boolean = state.value

private fun readStringD(state: State<String>): String = state.value

private fun readStringE(state: State<String>): String = state.value

private fun readStringF(state: State<String>): String = state.value

private fun readFloatA(state: State<Float>): Float = state.value

/**
 * Nullable result: null is passed through unchanged, with no fallback value.
 */
private fun readAppVersionInfo(state: State<AppVersionInfo?>): AppVersionInfo? = state.value

private fun readBooleanD(state: State<Boolean>): Boolean = state.value

private fun readBooleanE(state: State<Boolean>): Boolean = state.value

private fun readBooleanF(state: State<Boolean>): Boolean = state.value

private fun readFloatB(state: State<Float>): Float = state.value

private fun readStringG(state: State<String>): String = state.value

private fun readNotificationPayload(state: State<NotificationPayload?>): NotificationPayload? = state.value

/**
 * Reads a nullable Int holder of the kind written by the writeInteger helpers below.
 */
private fun readIntegerA(state: State<Int?>): Int? = state.value

private fun readIntegerB(state: State<Int?>): Int? = state.value

/**
 * Returns the LoginState object as held; any branching on it is left to the caller.
 */
internal fun readLoginState(state: State<LoginState>): LoginState = state.value

/**
 * Lists are returned as the holder stores them; an empty list is returned as is, not turned into
 * null.
 */
private fun readBanners(state: State<List<Banner>>): List<Banner> = state.value

private fun readNewsA(state: State<List<News>>): List<News> = state.value

private fun readPodcastsA(state: State<List<Podcast>>): List<Podcast> = state.value

private fun readArticlesA(state: State<List<Article>>): List<Article> = state.value

private fun readVideosA(state: State<List<Video>>): List<Video> = state.value

private fun readCategoriesA(state: State<List<Category>>): List<Category> = state.value

private fun readCategoriesB(state: State<List<Category>>): List<Category> = state.value

private fun readCategoriesC(state: State<List<Category>>): List<Category> = state.value

private fun readCategoriesD(state: State<List<Category>>): List<Category> = state.value

private fun readNewsB(state: State<List<News>>): List<News> = state.value

private fun readBooleanG(state: State<Boolean>): Boolean = state.value

private fun readCategoriesE(state: State<List<Category>>): List<Category> = state.value

/**
 * Assigns the given Int or null directly, so passing null clears the stored number. Any composable
 * that read this holder is scheduled to recompose when the stored value changes.
 */
private fun writeIntegerA(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

private fun readPodcastsB(state: State<List<Podcast>>): List<Podcast> = state.value

private fun readBooleanH(state: State<Boolean>): Boolean = state.value

private fun readCategoriesF(state: State<List<Category>>): List<Category> = state.value

/**
 * Same as writeIntegerA, for a separate holder chosen by the caller.
 */
private fun writeIntegerB(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

private fun readArticlesB(state: State<List<Article>>): List<Article> = state.value

private fun readBooleanI(state: State<Boolean>): Boolean = state.value

private fun readCategoriesG(state: State<List<Category>>): List<Category> = state.value

private fun writeIntegerC(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

/**
 * Internal readers like this one can be called from other files in the same module; the private
 * ones are visible only inside this file.
 */
internal fun videoListOf(state: State<List<Video>>): List<Video> = state.value

internal fun isLoadingOf(state: State<Boolean>): Boolean = state.value

internal fun categoriesOf(state: State<List<Category>>): List<Category> = state.value

private fun writeIntegerD(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

private fun readPodcastsC(state: State<List<Podcast>>): List<Podcast> = state.value

private fun readFavoritesA(state: State<List<FavoriteItem>>): List<FavoriteItem> = state.value

private fun readIntStringMap(state: State<Map<Int, String>>): Map<Int, String> = state.value

/**
 * Returns the map of String keys to DownloadInfo exactly as held, without filtering entries.
 */
private fun readDownloadMap(state: State<Map<String, DownloadInfo>>): Map<String, DownloadInfo> = state.value

private fun readBooleanK(state: State<Boolean>): Boolean = state.value

private fun readStringH(state: State<String>): String = state.value

/**
 * Long holders are read without conversion, so large values keep their full 64-bit range.
 */
private fun readLongA(state: State<Long>): Long = state.value

private fun readLongB(state: State<Long>): Long = state.value

private fun readFloatC(state: State<Float>): Float = state.value

private fun readIntC(state: State<Int>): Int = state.value

/**
 * Replaces the whole String; an empty string is stored like any other value.
 */
internal fun writeStringA(state: MutableState<String>, string: String) {
    state.value = string
}

/**
 * Writing true lets the screen reading isTextSettingsDialogShown show the dialog, and false hides
 * it; the helper does not check the current value first.
 */
internal fun setTextSettingsDialogShown(isShown: MutableState<Boolean>, value: Boolean) {
    isShown.value = value
}

internal fun setUpdateDialogShown(isShown: MutableState<Boolean>, value: Boolean) {
    isShown.value = value
}

/**
 * Sets the flag that isDownloadStarted reads back; both must be given the same MutableState for
 * the read to see the write.
 */
internal fun setDownloadStarted(isStarted: MutableState<Boolean>, value: Boolean) {
    isStarted.value = value
}

private fun readVideosC(state: State<List<Video>>): List<Video> = state.value

private fun readFavoritesB(state: State<List<FavoriteItem>>): List<FavoriteItem> = state.value

private fun readNewsC(state: State<List<News>>): List<News> = state.value

private fun readFavoritesC(state: State<List<FavoriteItem>>): List<FavoriteItem> = state.value

private fun readArticlesC(state: State<List<Article>>): List<Article> = state.value

private fun readFavoritesD(state: State<List<FavoriteItem>>): List<FavoriteItem> = state.value

private fun readProductsA(state: State<List<Product>>): List<Product> = state.value

private fun readFavoritesE(state: State<List<FavoriteItem>>): List<FavoriteItem> = state.value

private fun readBooleanL(state: State<Boolean>): Boolean = state.value

/**
 * Returns a non-null User, unlike readUserB further down, which may return null.
 */
private fun readUser(state: State<User>): User = state.value

private fun readStringI(state: State<String>): String = state.value

private fun readStringJ(state: State<String>): String = state.value

private fun readStringK(state: State<String>): String = state.value

private fun readBooleanM(state: State<Boolean>): Boolean = state.value

/**
 * Extension form of the same read: state.productsTabOf() gives the same result as passing the
 * holder to a plain reader.
 */
internal fun State<Int>.productsTabOf(): Int = value

internal fun readProductsB(state: State<List<Product>>): List<Product> = state.value

private fun readBooleanN(state: State<Boolean>): Boolean = state.value

private fun readStringL(state: State<String>): String = state.value

private fun readCategoriesI(state: State<List<Category>>): List<Category> = state.value

private fun writeIntegerE(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

private fun readStringM(state: State<String>): String = state.value

/**
 * These extension readers sit on typed holders, so each can only be called on a State of the
 * matching type, such as a State of a list of AudioTrack.
 */
internal fun State<List<AudioTrack>>.trackListOf(): List<AudioTrack> = value

internal fun State<Map<Int, String>>.downloadedPodcastsOf(): Map<Int, String> = value

internal fun State<List<Podcast>>.podcastListOf(): List<Podcast> = value

/**
 * Returns a map of the same shape as readDownloadMap, with String keys and DownloadInfo values.
 */
internal fun State<Map<String, DownloadInfo>>.activeDownloadsOf(): Map<String, DownloadInfo> = value

internal fun State<List<FavoriteItem>>.favoritesOf(): List<FavoriteItem> = value

private fun readUserB(state: State<User?>): User? = state.value

private fun readConsultations(state: State<List<Consultation>>): List<Consultation> = state.value

private fun readBooleanO(state: State<Boolean>): Boolean = state.value

private fun readStringN(state: State<String>): String = state.value

/**
 * May return null when no chat product is held, which callers must allow for.
 */
private fun readChatProduct(state: State<ChatProduct?>): ChatProduct? = state.value

private fun readChatMessages(state: State<List<ChatMessage>>): List<ChatMessage> = state.value

private fun readBooleanP(state: State<Boolean>): Boolean = state.value

private fun readIntE(state: State<Int>): Int = state.value

private fun readBooleanQ(state: State<Boolean>): Boolean = state.value

private fun readBooleanR(state: State<Boolean>): Boolean = state.value

private fun readStringO(state: State<String>): String = state.value

// Disposable effect of the chat screen; releases the chat for the given id when it leaves composition.
internal fun markChatReadOnDispose(viewModel: MainViewModel, productId: Int, disposableEffectScope: DisposableEffectScope): DisposableEffectResult =
    disposableEffectScope.onDispose {
        // The ChatReadDisposable is created only inside the onDispose block, so nothing runs while
        // the effect is active. Compose calls this block once when the effect leaves composition
        // or restarts for new keys. It uses the viewModel and productId that were given when the
        // effect was set up.
        ChatReadDisposable(viewModel, productId).dispose()
    }

private fun readProductsC(state: State<List<Product>>): List<Product> = state.value

private fun readProductsD(state: State<List<Product>>): List<Product> = state.value

/**
 * Returns the payment gateway list as held; an empty list means the holder has no gateways at that
 * moment.
 */
private fun readPaymentGateways(state: State<List<PaymentGateway>>): List<PaymentGateway> = state.value
