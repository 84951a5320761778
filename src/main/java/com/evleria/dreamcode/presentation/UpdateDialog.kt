/*
 * Renders a Compose alert dialog that walks the user through an app update check, download and
 * install, driven entirely by the values its caller passes in. A single derived flag,
 * showInstallButton, is computed first and reused by the confirm slot, the dismiss slot, the title
 * and the body, so all four agree on when a downloaded file is ready. Each slot chooses its
 * content with an ordered when chain, and the order differs between slots, so the same inputs can
 * be ranked differently in the title than in the buttons. Beyond a remembered progress lambda the
 * dialog keeps no state; user actions go back through onDismiss, onDownload and onInstallNow, and
 * the caller must recompose with new values to move it forward.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evleria.dreamcode.domain.model.AppVersionInfo
import java.io.File

/**
 * Worked case for the differing orders: with info set, isDownloading = true and errorMessage
 * non-null, the title shows the download spinner and text, while the confirm slot shows Close and
 * the body shows the error card.
 */
@Composable
fun UpdateDialog(
    info: AppVersionInfo?,
    isChecked: Boolean,
    isUpdateAvailable: Boolean,
    isDownloading: Boolean,
    progress: Float,
    errorMessage: String?,
    file: File?,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onInstallNow: () -> Unit
) {
    // فایل دانلود شده و دانلود یا خطایی در جریان نیست
    val showInstallButton = file != null && !isDownloading && errorMessage == null

    // Back press or an outside tap reaches onDismiss through this request, which is the only way
    // to close the dialog when every button slot renders empty, for example after a check that
    // found no update.
    AlertDialog(
        onDismissRequest = onDismiss,
        // دکمه تایید/پایین (Primary Action)
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Branch order matters: a ready file wins over an available update, so once file
                // is set and no download or error is active, Download is replaced by Install now
                // even while isUpdateAvailable stays true.
                when {
                    // فایل آماده نصب: دکمه نصب
                    showInstallButton -> {
                        // weight(1f) stretches the single button across the full-width Row, so
                        // whichever branch wins, the primary action spans the dialog width.
                        Button(
                            onClick = onInstallNow,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF16A34A),
                                contentColor = Color.White
                            )
                        ) {
                            // The label reads Install now; file is only checked for null in this
                            // composable and is never passed to onInstallNow, so the caller keeps
                            // its own reference for installing.
                            Text("نصب الان", color = Color.White)
                        }
                    }

                    // آپدیت جدید موجود است: دکمه دانلود
                    isUpdateAvailable && !isDownloading && errorMessage == null -> {
                        // Reached only when no file is ready; an error also blocks this branch, so
                        // after a failed download the confirm slot offers Close instead of
                        // Download.
                        Button(
                            onClick = onDownload,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF0A6B8D),
                                contentColor = Color.White
                            )
                        ) {
                            // The label reads Download.
                            Text("دانلود", color = Color.White)
                        }
                    }

                    // حالت خطا (Error State): دکمه بستن
                    errorMessage != null -> {
                        // An error outranks the Cancel branch but never a ready file, because
                        // showInstallButton already requires errorMessage to be null.
                        Button(
                            onClick = onDismiss,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF334155),
                                contentColor = Color.White
                            )
                        ) {
                            // The label reads Close; it calls the same onDismiss as Cancel and
                            // Later, so the caller cannot tell which button was pressed.
                            Text("بستن", color = Color.White)
                        }
                    }

                    // سایر حالت‌ها: تا پایان بررسی دکمه لغو نمایش داده می‌شود
                    else -> {
                        // The else branch covers both an active download and a finished check with
                        // no update: isChecked = false shows Cancel even during a download, while
                        // isChecked = true with no update leaves this slot empty.
                        if (!isChecked) {
                            Button(
                                onClick = onDismiss,
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFE2E8F0),
                                    contentColor = Color(0xFF475569)
                                )
                            ) {
                                // No color is passed here, unlike the other button labels, so the
                                // text takes the contentColor set in ButtonDefaults.buttonColors
                                // above.
                                Text("لغو")
                            }
                        }
                    }
                }
            }
        },

        // دکمه رد کردن/بعداً (Secondary Action)
        dismissButton = {
            when {
                // آپدیت موجود و هنوز دانلود نشده: دکمه بعداً، مگر آپدیت الزامی باشد
                isUpdateAvailable && !showInstallButton && !isDownloading && errorMessage == null -> {
                    // A null info counts as not required, because null != true; only an explicit
                    // required = true hides Later, leaving Download or the dialog's own dismiss
                    // request.
                    if (info?.required != true) {
                        TextButton(onClick = onDismiss) {
                            // The label reads Later.
                            Text("بعداً", color = Color(0xFF0A6B8D))
                        }
                    }
                }

                // بدون خطا، پس از بررسی یا هنگام دانلود دکمه‌ای نمایش داده نمی‌شود
                errorMessage == null && (isChecked || isDownloading) -> {
                }

                else -> {
                    // در سایر حالت‌ها (از جمله خطا) دکمه بستن نشان داده می‌شود تا کاربر
                    // بتواند دیالوگ را ببندد.
                    TextButton(onClick = onDismiss) {
                        // Reached on any error, and also while isChecked is false with no download
                        // running, in which case it appears beside the Cancel or Install now
                        // confirm button.
                        Text("بستن")
                    }
                }
            }
        },

        // عنوان دیالوگ با وضعیت
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // نمایش آیکون بر اساس وضعیت
                when {
                    // Downloading is tested first, so a download that also carries an errorMessage
                    // still shows the spinner and downloading title.
                    isDownloading -> {
                        // No progress argument is given, so this spinner animates on its own;
                        // progress drives only the bar in the body.
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color(0xFF0A6B8D),
                            strokeWidth = 2.5.dp
                        )
                        // Each icon branch adds its own 12dp gap; when no branch matches, the
                        // title text starts flush with no icon or gap.
                        Spacer(Modifier.width(12.dp))
                    }
                    errorMessage != null -> {
                        Icon(Icons.Default.Error, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color(
                            0xFFDC2626
                        )
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                    showInstallButton -> {
                        // Same icon as the available-update case with a different tint, so
                        // readiness is told apart by tint and title text.
                        Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color(
                            0xFF16A34A
                        )
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                    isUpdateAvailable -> {
                        // Reached when an update is available but no file, download or error is
                        // present; the tint matches the Download button.
                        Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color(
                            0xFF0A6B8D
                        )
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                }

                // This when mirrors the icon chain above in the same order, so icon and text
                // describe the same state; the else label applies while checking or after a check
                // found no update.
                Text(
                    text = when {
                        isDownloading -> "در حال دانلود آپدیت"
                        errorMessage != null -> "خطا در آپدیت"
                        // Chosen from showInstallButton, which can be true without
                        // isUpdateAvailable as long as file is non-null.
                        showInstallButton -> "آپدیت آماده نصب"
                        isUpdateAvailable -> "آپدیت جدید موجود است"
                        else -> "بررسی نسخه"
                    },
                    color = Color(0xFF1E293B),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        },

        // متن توضیحات و جزئیات
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The checking state needs both info == null and isChecked == false, and it is
                // tested before errorMessage, so an error raised before any info arrives still
                // shows this spinner instead of the error card.
                if (info == null && !isChecked) {
                    // 1. حالت اولیه / بررسی
                    CircularProgressIndicator(color = Color(0xFF0A6B8D))
                    Spacer(Modifier.height(12.dp))
                    // The text reads that a new version is being checked for.
                    Text("در حال بررسی نسخه جدید...", color = Color(0xFF64748B),
                        style = MaterialTheme.typography.bodyMedium)
                } else if (errorMessage != null) {
                    // 2. حالت خطا
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFFEF2F2),
                        border = BorderStroke(1.dp, Color(0xFFFECACA))
                    ) {
                        // The icon keeps its fixed 20dp while the message gets weight(1f), so a
                        // long error wraps beside the icon instead of pushing it out of the card.
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.Error, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(
                                0xFFDC2626
                            )
                            )
                            Spacer(Modifier.width(8.dp))
                            // errorMessage is smart-cast to String here because this branch
                            // already tested it for null.
                            Text(
                                text = errorMessage,
                                color = Color(0xFFDC2626),
                                textAlign = TextAlign.Center,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    // The trailing spacer separates the error card from the dialog buttons below.
                    Spacer(Modifier.height(12.dp))
                } else if (isUpdateAvailable) {
                    // 3. آپدیت جدید موجود (شامل دانلود و آماده نصب)

                    // کارت اطلاعات نسخه
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFFF0F9FF),
                        border = BorderStroke(1.dp, Color(0xFFBAE6FD))
                    ) {
                        // Start alignment applies to children that set none; the percent text
                        // below overrides it with align(CenterHorizontally).
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // SpaceBetween pushes the required label to the far end; without it
                            // the version title sits alone at the start, and a null info makes
                            // that title fall back to the fixed text 1.0.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // عنوان نسخه
                                Text(
                                    text = "نسخه جدید: ${info?.versionName ?: "1.0"}",
                                    color = Color(0xFF0A6B8D),
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleSmall
                                )
                                // وضعیت الزامی بودن
                                if (info?.required == true) {
                                    // Shown only for an explicit required = true, the same rule
                                    // that hides the Later button.
                                    Text(
                                        "آپدیت الزامی",
                                        color = Color(0xFFDC2626),
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }

                            // پیام
                            info?.message.orEmpty().takeIf { it.isNotBlank() }?.let { msg ->
                                Spacer(Modifier.height(12.dp))
                                // The divider and its spacers appear only together with a message;
                                // orEmpty turns null into an empty string and isNotBlank also
                                // drops whitespace-only text, so neither leaves an empty section.
                                HorizontalDivider(color = Color(0xFFBAE6FD))
                                Spacer(Modifier.height(12.dp))
                                // The heading reads update notes.
                                Text(
                                    text = "توضیحات آپدیت",
                                    color = Color(0xFF475569),
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelMedium
                                )
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    text = msg,
                                    color = Color(0xFF334155),
                                    textAlign = TextAlign.Start,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }

                            // The bar appears only while isDownloading; once the download ends the
                            // card shrinks back and, when showInstallButton is true, the note card
                            // below follows it.
                            if (isDownloading) {
                                Spacer(Modifier.height(16.dp))

                                // پروگرس بار
                                val safe = remember(progress) { { progress.coerceIn(0f..1f) } }
                                // The lambda overload reads progress at draw time; remember keyed
                                // on progress rebuilds it whenever progress changes, and coerceIn
                                // keeps values such as -0.1 or 1.2 inside 0..1 for the bar.
                                LinearProgressIndicator(
                                    progress = safe,
                                    modifier = Modifier.fillMaxWidth().height(8.dp),
                                    color = Color(0xFF0A6B8D),
                                    trackColor = Color(0xFFE2E8F0)
                                )
                                Spacer(Modifier.height(4.dp))

                                // درصد دانلود
                                val percentText = "${(progress * 100).toInt()}%"
                                // percentText comes from progress directly: 0.426 × 100 = 42.6,
                                // and toInt truncates it to 42%.
                                Text(
                                    percentText,
                                    color = Color(0xFF0A6B8D),
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.align(Alignment.CenterHorizontally),
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    // This card sits inside the isUpdateAvailable branch, so a ready file with
                    // isUpdateAvailable false gets the install button and title but the body falls
                    // through to the isChecked text instead.
                    if (showInstallButton) {
                        // کارت آماده نصب (Note)
                        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(0xFFF0FDF4), border = BorderStroke(1.dp, Color(0xFFBBF7D0))) {
                            Text(
                                "آپدیت نصب شد",
                                color = Color(0xFF64748B),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                } else if (isChecked) {
                    // 4. بدون آپدیت جدید
                    Text("شما از آخرین نسخه استفاده می‌کنید.", color = Color(0xFF64748B), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },

        // استایل‌دهی نهایی
        shape = RoundedCornerShape(24.dp),
        containerColor = Color.White,
    )
}
