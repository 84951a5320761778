/*
 * Each function takes a Compose State holder and returns its current value, and each is tied to
 * one concrete element type, so callers get that type directly. Reading value during composition
 * records the read, so the calling composable recomposes when the holder is written. The functions
 * share no state and need no call order.
 */
package com.evleria.dreamcode

import androidx.compose.runtime.State
import com.evleria.dreamcode.data.remote.CheckoutPreviewResponse
import com.evleria.dreamcode.domain.model.AudioTrack
import com.evleria.dreamcode.domain.model.FavoriteItem
import com.evleria.dreamcode.domain.model.NotificationPayload
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.domain.model.StoredNotification
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.service.AppState

// Small readers that unwrap values from Compose State holders used by the audio
// shop screen and the in-app push popup.

private fun readText(state: State<String>): String = state.value
/**
 * readFlagVisible, readFlagEnabled, readFlagActive and readFlagChecked below do this same read and
 * differ only in name.
 */
private fun readFlag(state: State<Boolean>): Boolean = state.value
private fun readIntValue(state: State<Int>): Int = state.value
private fun readLongValue(state: State<Long>): Long = state.value
/**
 * Like readLongValue, this returns the held Long unchanged and does no summing itself.
 */
private fun readLongTotal(state: State<Long>): Long = state.value
private fun readFloatValue(state: State<Float>): Float = state.value
private fun readTextInput(state: State<String>): String = state.value
private fun readProducts(state: State<List<Product>>): List<Product> = state.value
private fun readFavorites(state: State<List<FavoriteItem>>): List<FavoriteItem> = state.value
private fun readAudioTracks(state: State<List<AudioTrack>>): List<AudioTrack> = state.value
/**
 * The type arguments here and below are non-null, so these readers never hand back null.
 */
private fun readCheckoutPreview(state: State<CheckoutPreviewResponse>): CheckoutPreviewResponse = state.value
private fun readStoredNotifications(state: State<List<StoredNotification>>): List<StoredNotification> = state.value
private fun readNotificationPayload(state: State<NotificationPayload>): NotificationPayload = state.value
private fun readPaymentRedirect(state: State<MainViewModel.PaymentRedirect>): MainViewModel.PaymentRedirect = state.value
private fun readInAppPush(state: State<AppState.InAppPush>): AppState.InAppPush = state.value
private fun readFlagVisible(state: State<Boolean>): Boolean = state.value
private fun readFlagEnabled(state: State<Boolean>): Boolean = state.value
private fun readFlagActive(state: State<Boolean>): Boolean = state.value
private fun readFlagChecked(state: State<Boolean>): Boolean = state.value
