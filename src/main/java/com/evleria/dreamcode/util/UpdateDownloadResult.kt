/*
 * Outcome of an update download, either the downloaded file or a failure message.
 */
package com.evleria.dreamcode.util

import java.io.File

sealed class UpdateDownloadResult {
    data class Success(val file: File) : UpdateDownloadResult()
    data class Failure(val message: String) : UpdateDownloadResult()
}
