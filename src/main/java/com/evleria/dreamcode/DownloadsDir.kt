package com.evleria.dreamcode

import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File

fun downloadsDir(context: Context): File {

    val targetDir = when {
        // The app-specific directory needs no storage permission; filesDir is used when external
        // storage is unavailable.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: context.filesDir
        }
        else -> {
            File(
                Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DOWNLOADS
            ).apply { if (!exists()) mkdirs() }
        }
    }

    // Makes sure the directory exists whichever branch produced it.
    if (targetDir.exists().not()) {
        targetDir.mkdirs()
    }
    return targetDir
}
