package com.evleria.dreamcode

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MenuDrawerItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The selected state sets the label weight, the circle colour and the icon tint together.
    NavigationDrawerItem(
        label = { Text(label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
        icon = {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(if (selected) Color(0xFFD6EAF5) else Color(0xFFF1F5F9)),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description because the label text next to it names the
                // item.
                Icon(icon, null, Modifier.size(21.dp), tint = if (selected) Color(0xFF0A6B8D) else Color(0xFF64748B))
            }
        },
        shape = RoundedCornerShape(14.dp),
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFFD6EAF5),
            unselectedContainerColor = Color.Transparent,
            selectedTextColor = Color(0xFF0A6B8D),
            unselectedTextColor = Color(0xFF334155)
        )
    )
}

@Composable
private fun CustomBottomBar(
    title: String,
    showFab: Boolean = true,
    subtitle: String? = null,
    fabLabel: String? = null,
    onItemClick: (Any) -> Unit,
    onFabClick: () -> Unit = { onItemClick(ProductsRoute) },
    onHomeClick: () -> Unit = { onItemClick(ProductsRoute) }
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            color = Color.White,
            shadowElevation = 8.dp
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                // This action is never shown as selected and always goes to LoginRoute.
                BottomNavigationAction(Icons.Default.Person, "خروج", false) {
                    onItemClick(LoginRoute)
                }
                // Selection depends on an exact match with the screen title, so these strings must
                // match the titles callers pass in.
                BottomNavigationAction(Icons.Default.Notifications, "پیام‌ها", title == "اعلان‌ها") { onItemClick(NotificationsRoute) }
                BottomNavigationAction(Icons.Default.BarChart, "غرفه‌ها", title == "آمار غرفه‌ها") { onItemClick(StoreStatsRoute) }

                // Leave room under the floating button when it is shown
                if (showFab) {
                    // Keep this width equal to the floating button's 58.dp size so the row leaves
                    // a gap the size of the button.
                    Spacer(Modifier.width(58.dp))
                } else if (title.startsWith("تکلیف") || title.startsWith("تور")) {
                    BottomNavigationAction(Icons.Default.AddShoppingCart, "تکمیل خرید‌ها", false) { onItemClick(ProductsRoute) }
                    BottomNavigationAction(Icons.Default.ConfirmationNumber, "تایید فاکتور", false) { onItemClick(ProductsRoute) }
                } else {
                    BottomNavigationAction(Icons.Default.Receipt, "افزودن فاکتور", false) { onItemClick(InvoiceAddRoute) }
                    BottomNavigationAction(Icons.Default.ShoppingCart, "سبد", title == "سبد خرید") { onItemClick(CartRoute) }
                }

                // Home is highlighted by title prefix, not by exact match. Its click goes to
                // onHomeClick instead of onItemClick.
                BottomNavigationAction(Icons.Default.Home, "خانه", title.startsWith("کتابخانه")) { onHomeClick() }
            }
        }
        if (showFab) {
            FloatingActionButton(
                onClick = onFabClick,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-14).dp)
                    .size(58.dp),
                shape = CircleShape,
                containerColor = Color(0xFF0A6B8D),
                contentColor = Color.White,
                elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 8.dp, pressedElevation = 12.dp)
            ) {
                // A label replaces the icon. It is kept to one line so it fits inside the 58.dp
                // circle.
                if (fabLabel != null) {
                    Text(fabLabel, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1)
                } else {
                    Icon(Icons.Default.Add, "افزودن", Modifier.size(19.dp))
                }
            }
        }
    }
}

@Composable
private fun BottomNavigationAction(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit) {
    val c = if (selected) DreamBlue else Slate
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        modifier = Modifier
            .clickable { onClick() }
            .padding(4.dp)
            .widthIn(min = 48.dp)
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(if (selected) Royal else Cloud),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, modifier = Modifier.size(17.dp), tint = if (selected) ElectricCyan else Color.Gray)
        }
        Text(label, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = c, maxLines = 1)
    }
}
