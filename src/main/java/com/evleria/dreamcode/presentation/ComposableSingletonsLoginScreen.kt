/*
 * Holds the login screen's fixed composable pieces: field labels, a country-code prefix row and
 * button captions, each built once as a lambda in a singleton. The RTL variants do not copy their
 * text; they run the matching base label inside a CompositionLocalProvider that forces
 * right-to-left layout. The wrappers read the base property only when the composable runs, so the
 * order of the declarations does not matter. The public getters hand out the private lambdas, and
 * there is no mutable state.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Every property is a val in an object, so each getter returns the same lambda instance on every
 * call and an equality check against an earlier value passes.
 */
object ComposableSingletonsLoginScreen {

    /**
     * Label utama field phone.
     */
    private val phoneLabel: @Composable () -> Unit = {
        Text(
            "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 (\u0628\u062f\u0648\u0646 \u06f0)",
            color = Color(0xFF64748B)
        )
    }

    /**
     * Label field phone, dibungkus dengan LocalLayoutDirection = RTL.
     */
    private val rtlPhoneLabel: @Composable () -> Unit = {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = phoneLabel)
    }

    /**
     * Leading icon field phone: kode negara, panah dropdown dan garis pemisah.
     */
    private val countryCodeRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The prefix is fixed text, bold and darker than the labels, and it cannot be edited.
            Text("+98", color = Color(0xFF1E293B), fontWeight = FontWeight.Bold)
            // A 4 dp gap separates the code from the dropdown arrow.
            Spacer(Modifier.width(4.dp))
            // The arrow is decorative, so its contentDescription is null and accessibility
            // services skip it.
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = Color(0xFF64748B)
            )
            // The 8 dp gap keeps the arrow away from the separator bar.
            Spacer(Modifier.width(8.dp))
            // The size given in the modifier turns the divider into a vertical bar 1 dp wide and
            // 24 dp tall that splits the prefix from the input text.
            Divider(modifier = Modifier.height(24.dp).width(1.dp), color = Color.LightGray)
        }
    }

    /**
     * Label utama field email.
     */
    private val emailLabel: @Composable () -> Unit = {
        Text("\u0627\u06cc\u0645\u06cc\u0644", color = Color(0xFF64748B))
    }

    /**
     * Label field email, dibungkus dengan LocalLayoutDirection = RTL.
     */
    private val rtlEmailLabel: @Composable () -> Unit = {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = emailLabel)
    }

    /**
     * Label utama field password.
     */
    private val passwordLabel: @Composable () -> Unit = {
        Text("\u0631\u0645\u0632 \u0639\u0628\u0648\u0631", color = Color(0xFF64748B))
    }

    /**
     * Label field password, dibungkus dengan LocalLayoutDirection = RTL.
     */
    private val rtlPasswordLabel: @Composable () -> Unit = {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = passwordLabel)
    }

    /**
     * Teks label untuk tombol "Login with Email/Password".
     */
    private val loginWithEmailButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "\u0648\u0631\u0648\u062f \u0628\u0627 \u0627\u06cc\u0645\u06cc\u0644 \u0648 \u0631\u0645\u0632 \u0639\u0628\u0648\u0631",
            color = Color(0xFF0A6B8D),
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * Teks label untuk tombol "Edit Phone Number".
     */
    private val editPhoneNumberButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644",
            color = Color(0xFF0A6B8D)
        )
    }

    /**
     * Label field password kedua.
     */
    private val secondPasswordLabel: @Composable () -> Unit = {
        Text("\u0631\u0645\u0632 \u0639\u0628\u0648\u0631", color = Color(0xFF64748B))
    }

    /**
     * Label field password kedua, dibungkus dengan LocalLayoutDirection = RTL.
     */
    private val rtlSecondPasswordLabel: @Composable () -> Unit = {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = secondPasswordLabel)
    }

    /**
     * Teks label untuk tombol "Back to login with phone number".
     */
    private val backToPhoneLoginButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "\u0628\u0627\u0632\u06af\u0634\u062a \u0628\u0647 \u0648\u0631\u0648\u062f \u0628\u0627 \u0634\u0645\u0627\u0631\u0647",
            color = Color(0xFF0A6B8D),
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * Returns the wrapper that lays the password label out right-to-left, not the plain
     * passwordLabel.
     */
    fun getRtlPasswordLabel(): @Composable () -> Unit = rtlPasswordLabel

    fun getRtlEmailLabel(): @Composable () -> Unit = rtlEmailLabel

    /**
     * Like the other RowScope getters, the result needs a RowScope receiver, so it fits only a
     * Row-scoped slot.
     */
    fun getBackToPhoneLoginButtonText(): @Composable RowScope.() -> Unit = backToPhoneLoginButtonText

    fun getRtlSecondPasswordLabel(): @Composable () -> Unit = rtlSecondPasswordLabel

    fun getEmailLabel(): @Composable () -> Unit = emailLabel

    /**
     * The caller gets the plain label, which follows the surrounding layout direction.
     */
    fun getPasswordLabel(): @Composable () -> Unit = passwordLabel

    /**
     * It has the same text and colour as passwordLabel but is a separate instance, so the two are
     * not reference-equal.
     */
    fun getSecondPasswordLabel(): @Composable () -> Unit = secondPasswordLabel

    /**
     * The row's own padding supplies the 16 dp start inset and the 8 dp end inset, so the caller
     * adds no spacing.
     */
    fun getCountryCodeRow(): @Composable () -> Unit = countryCodeRow

    /**
     * Use this one instead of getPhoneLabel when the label must read right-to-left whatever the
     * screen's layout direction.
     */
    fun getRtlPhoneLabel(): @Composable () -> Unit = rtlPhoneLabel

    fun getEditPhoneNumberButtonText(): @Composable RowScope.() -> Unit = editPhoneNumberButtonText

    fun getPhoneLabel(): @Composable () -> Unit = phoneLabel

    fun getLoginWithEmailButtonText(): @Composable RowScope.() -> Unit = loginWithEmailButtonText
}
