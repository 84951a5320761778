/*
 * Pairs a download title with its progress, held as a Float.
 */
package com.evleria.dreamcode.presentation

data class DownloadInfo(val title: String, val progress: Float)
