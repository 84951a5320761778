/*
 * Forwards a possibly null push token to registerPushToken unchanged.
 */
package com.evleria.dreamcode.data.repository

internal suspend fun AudioShopRepository.syncPushTokenBody(pushToken: String?) {
    registerPushToken(pushToken)
}
