package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// <<<--- Singleton برای Lambdaهای UI --- >>>
internal object ComposableSingletonsProfileScreen {
    // <<<--- Lambda 1: عنوان حساب کاربری --- >>>
    val accountTitleText: @Composable () -> Unit = {
        Text("حساب کاربری", fontWeight = FontWeight.Bold)
    }

    // <<<--- Lambda 2: ایکون بازگشت --- >>>
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    // <<<--- Lambda 3: محتوای دکمه خروج --- >>>
    val logoutButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "خروج از حساب کاربری",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
