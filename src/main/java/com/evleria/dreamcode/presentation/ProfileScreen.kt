/*
 * Renders the account page from an optional user, an unread count and three callbacks, and keeps
 * no state of its own. A details card appears only for a signed-in user. Below it sit a tappable
 * consultations row and a logout button pinned to the bottom of the screen.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evleria.dreamcode.domain.model.User

/**
 * The signed-in account's name, email and phone, the way to the consultations with their unread
 * count, and logout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    user: User?,
    unreadConsultations: Int,
    goConsultations: () -> Unit,
    goBack: () -> Unit,
    logout: () -> Unit
) {
    // The back icon, the title text and the logout button content come from
    // ComposableSingletonsProfileScreen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsProfileScreen.accountTitleText,
                navigationIcon = { IconButton(onClick = goBack, content = ComposableSingletonsProfileScreen.backIcon) }
            )
        },
        containerColor = Color(0xFFF8FAFC)
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // With no user the details card is skipped, but the consultations row and logout still
            // show.
            user?.let {
                Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(it.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = Color(0xFF1E293B))
                        Text(it.email, color = Color(0xFF64748B))
                        // The phone line is shown only when the number is present and not blank;
                        // name and email are always shown for a non-null user.
                        it.phone?.takeIf { p -> p.isNotBlank() }?.let { p -> Text(p, color = Color(0xFF64748B)) }
                    }
                }
            }
            // The clickable modifier covers the whole card, so a tap anywhere on it calls
            // goConsultations.
            Card(
                modifier = Modifier.fillMaxWidth().clickable(onClick = goConsultations),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("مشاوره\u200cهای من", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, color = Color(0xFF0A6B8D))
                    // The badge is hidden for zero or negative counts and otherwise shows the
                    // number as given, uncapped.
                    if (unreadConsultations > 0) Badge { Text("$unreadConsultations") }
                }
            }
            // This spacer takes all the leftover height in the full-screen, non-scrolling column,
            // which pushes the logout button to the bottom edge.
            Spacer(Modifier.weight(1f))
            // Logout goes straight to the callback; this screen shows no confirmation.
            Button(
                onClick = logout,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626)),
                content = ComposableSingletonsProfileScreen.logoutButtonContent
            )
        }
    }
}
