/*
 * Checks the start screen. With no stored user MainActivity opens on login, and after signIn a
 * second launch reaches home and shows its news item.
 */
package com.evleria.dreamcode

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val host = AppHost()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun opensOnLoginWithoutAUserAndOnHomeWithOne() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // No wait: the login text must exist as soon as the launch returns.
            compose.onNodeWithText("ورود به حساب کاربری").assertExists()
        }
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Home's content comes from the server, so this waits up to 10 seconds.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("دوره عزت نفس منتشر شد")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
