package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun DownloadsTitle() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With SpaceBetween and only two children, this fixed 48dp spacer holds the start slot, so
        // the title always sits against the end edge instead of the centre.
        Spacer(modifier = Modifier.size(48.dp))
        Text(
            text = "دانلودها",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF1E293B)
        )
    }
}

@Composable
private fun LazyItemScope.AccessNotice() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Arrangement.End packs text and icon at the end edge, with the text before the icon in
        // layout order and the 8dp spacer between them.
        Text(
            text = "همه فایل‌ها برای گوش دادن آفلاین در دسترس هستند.",
            style = MaterialTheme.typography.labelMedium,
            color = Color(0xFF64748B)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = "Success",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF2E7D32)
        )
    }
    Spacer(modifier = Modifier.height(8.dp))
}

@Composable
private fun LazyItemScope.DownloadingTitle() {
    Text(
        text = "در حال دانلود",
        style = MaterialTheme.typography.titleMedium,
        color = Color(0xFF1E293B),
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun LazyItemScope.EmptyDownloadsMessage() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "هنوز فایلی دانلود نشده است",
            style = MaterialTheme.typography.bodyLarge,
            color = Color(0xFF94A3B8)
        )
    }
}

@Composable
private fun LazyItemScope.DownloadedFilesTitle() {
    Text(
        text = "پادکست‌های دانلود شده",
        style = MaterialTheme.typography.titleMedium,
        color = Color(0xFF1E293B),
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun MoreIcon() {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "More",
        tint = Color(0xFF64748B)
    )
}

@Composable
private fun DeleteText() {
    Text("حذف از دانلودها", color = Color.Red)
}

@Composable
private fun DeleteIcon() {
    // A null contentDescription leaves this icon unannounced by accessibility services, so the
    // adjacent delete text is what gets read.
    Icon(Icons.Default.Delete, null, tint = Color.Red)
}

@Composable
private fun LazyItemScope.DownloadedLessonsTitle() {
    Text(
        text = "دروس دانلود شده",
        style = MaterialTheme.typography.titleMedium,
        color = Color(0xFF1E293B),
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun MoreIcon2() {
    // Draws the same icon as MoreIcon; a change to one is not applied to the other.
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "More",
        tint = Color(0xFF64748B)
    )
}

@Composable
private fun DeleteText2() {
    // Same text and colour as DeleteText, kept as a separate function.
    Text("حذف از دانلودها", color = Color.Red)
}

@Composable
private fun DeleteIcon2() {
    // Same as DeleteIcon, with no contentDescription.
    Icon(Icons.Default.Delete, null, tint = Color.Red)
}
