package com.evleria.dreamcode.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.domain.model.AppVersionInfo
import com.evleria.dreamcode.domain.model.Video
import com.evleria.dreamcode.util.UpdateDownloadResult
import com.evleria.dreamcode.util.UpdateManager
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Loads paged videos by category, publishes the app configuration and store
// link, and checks, downloads and installs app updates.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AudioShopRepository(application)

    private val _showStoreButton = MutableStateFlow(false)
    private val _storeUrl = MutableStateFlow("")
    private val _storeTitle = MutableStateFlow("")
    private val _storeIconUrl = MutableStateFlow("")

    private val _updateInfo = MutableStateFlow<AppVersionInfo?>(null)
    private val _updateCheckDone = MutableStateFlow(false)
    private val _updateAvailable = MutableStateFlow(false)

    private val _videos = MutableStateFlow<List<Video>>(emptyList())
    private val _isLoadingMoreVideos = MutableStateFlow(false)
    private val _hasMoreVideos = MutableStateFlow(true)

    private val _updateDownloadProgress = MutableStateFlow(0f)
    private val _updateDownloading = MutableStateFlow(false)
    private val _updateError = MutableStateFlow<String?>(null)
    private val _updateDownloadedFile = MutableStateFlow<File?>(null)

    val updateDownloadProgress: StateFlow<Float> = _updateDownloadProgress
    val updateDownloading: StateFlow<Boolean> = _updateDownloading
    val updateError: StateFlow<String?> = _updateError
    val updateDownloadedFile: StateFlow<File?> = _updateDownloadedFile

    private var videosJob: Job? = null
    private var videosPage = 0
    private var currentVideoCategory: Int? = null

    fun loadMoreVideos(categoryId: Int?) {
        val isSameCategory = categoryId == currentVideoCategory
        currentVideoCategory = categoryId

        if (!isSameCategory) {
            _videos.value = emptyList()
            _hasMoreVideos.value = true
        }

        if (_isLoadingMoreVideos.value && isSameCategory) return

        videosJob?.cancel()
        _isLoadingMoreVideos.value = true

        val page = if (isSameCategory) videosPage + 1 else 1

        videosJob = viewModelScope.launch {
            try {
                val result = repository.fetchVideos(page = page, categoryId = categoryId)

                _isLoadingMoreVideos.value = false

                if (result.isSuccess) {
                    val newVideos = result.getOrNull().orEmpty()

                    if (newVideos.isEmpty()) {
                        _hasMoreVideos.value = false
                    } else {
                        videosPage = page

                        val currentList = _videos.value

                        _videos.value = if (page == 1) {
                            newVideos
                        } else {
                            val existingIds = currentList.map { it.id }.toSet()
                            currentList + newVideos.filter { it.id !in existingIds }
                        }
                    }
                } else {
                    _hasMoreVideos.value = false
                }
            } catch (_: CancellationException) {
            }
        }
    }

    fun fetchAppConfig() {
        viewModelScope.launch {
            val cachedConfig = repository.getCachedAppConfig()
            _showStoreButton.value = cachedConfig.storeButtonEnabled
            _storeUrl.value = cachedConfig.storeUrl
            _storeTitle.value = cachedConfig.storeTitle
            _storeIconUrl.value = cachedConfig.storeIconUrl

            val result = repository.fetchAppConfig()

            if (result.isSuccess) {
                val config = result.getOrThrow()
                _showStoreButton.value = config.storeButtonEnabled
                _storeUrl.value = config.storeUrl
                _storeTitle.value = config.storeTitle
                _storeIconUrl.value = config.storeIconUrl
            }
        }
    }

    fun openStore(navigateToUrl: (String) -> Unit) {
        viewModelScope.launch {
            val result = repository.fetchAppConfig()

            if (result.isSuccess) {
                val config = result.getOrThrow()
                _showStoreButton.value = config.storeButtonEnabled
                _storeUrl.value = config.storeUrl
                _storeTitle.value = config.storeTitle
                _storeIconUrl.value = config.storeIconUrl
            }

            val cleanUrl = _storeUrl.value?.trim().orEmpty()

            val finalUrl = when {
                cleanUrl.startsWith("http://", ignoreCase = true) -> cleanUrl
                cleanUrl.startsWith("https://", ignoreCase = true) -> cleanUrl
                cleanUrl.isNotBlank() -> "https://$cleanUrl"
                else -> "https://store.example"
            }

            navigateToUrl(finalUrl)
        }
    }

    fun checkForAppUpdate() {
        viewModelScope.launch {
            _updateInfo.value = null
            _updateCheckDone.value = false
            _updateAvailable.value = false
            _updateError.value = null
            _updateDownloadedFile.value = null
            _updateDownloadProgress.value = 0f

            val result = repository.fetchAppVersion()

            if (result.isSuccess) {
                val version = result.getOrThrow()
                val currentVersionCode = 2

                _updateInfo.value = version
                _updateCheckDone.value = true
                _updateAvailable.value = version.versionCode > currentVersionCode
            }

            if (result.isFailure) {
                _updateCheckDone.value = true
                _updateError.value = "بررسی نسخه ناموفق بود. اتصال اینترنت را بررسی کنید."
            }
        }
    }

    fun downloadAndInstallAppUpdate() {
        val apkUrl = _updateInfo.value?.apkUrl ?: return

        viewModelScope.launch {
            _updateError.value = null
            _updateDownloading.value = true
            _updateDownloadProgress.value = 0f

            when (
                val downloadResult = UpdateManager.downloadApk(
                    context = getApplication(),
                    apkUrl = apkUrl,
                    onProgress = { progress ->
                        _updateDownloadProgress.value = progress
                    }
                )
            ) {
                is UpdateDownloadResult.Success -> {
                    _updateDownloadedFile.value = downloadResult.file
                }

                is UpdateDownloadResult.Failure -> {
                    _updateError.value = downloadResult.message
                }
            }

            _updateDownloading.value = false
        }
    }

    fun installAppUpdate() {
        val file = _updateDownloadedFile.value ?: return
        UpdateManager.installApk(getApplication(), file)
    }

}
