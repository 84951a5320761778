/*
 * Renders a chat conversation for a consultation product, with a message list, an error snackbar,
 * and either an input bar or an expired-period notice. The caller supplies messages, status flags
 * and callbacks, and this code only reports text, images and voice notes outward through
 * onSendText and onSendMedia. Images are copied from a picked content Uri into a cache file before
 * being handed over. Voice notes are recorded to an AAC file in the cache directory, with the
 * microphone permission requested first when needed. Playback state lives in MutableState holders
 * that ChatScreen owns and shares with toggleVoice, so only one MediaPlayer plays at a time.
 */
package com.evleria.dreamcode.presentation

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.evleria.dreamcode.domain.model.ChatMessage
import com.evleria.dreamcode.domain.model.ChatProduct
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    product: ChatProduct?,
    messages: List<ChatMessage>,
    isActive: Boolean,
    remainingDays: Int,
    isLoading: Boolean,
    isSending: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSendText: (String) -> Unit,
    onSendMedia: (type: String, file: File, content: String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var inputText by remember { mutableStateOf("") }
    // The error is kept in a MutableState object rather than only a delegated var, so the same
    // holder can be passed to toggleVoice and ChatItemContent, and all of them write to one
    // snackbar.
    val showErrorRef = remember { mutableStateOf<String?>(null) }
    var showError by showErrorRef

    // Keyed on error, so the effect reruns only when the caller's error value changes. After the
    // user dismisses the snackbar, the same error string does not show again until the caller
    // passes a different value.
    LaunchedEffect(error) {
        if (error != null) showError = error
    }
    // Runs whenever the message count changes and scrolls to the last real message. For example,
    // with 5 messages it scrolls to index 4, not to the empty trailing item added after them.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem((messages.size - 1).coerceAtLeast(0))
    }

    // The player and the id of the message being played are shared holders, because toggleVoice
    // replaces and clears them from outside this composable.
    val playerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    val playingIdRef = remember { mutableStateOf<Long?>(null) }
    val mediaPlayer by playerRef

    // mediaPlayer is a delegate, so it is read when disposal happens and the player current at
    // that moment is released.
    DisposableEffect(Unit) {
        onDispose {
            mediaPlayer?.release()
        }
    }

    // The picked Uri is null when the user cancels, and nothing happens in that case.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            scope.launch {
                // Reading the content and writing the cache file both block, so they run on the IO
                // dispatcher. onSendMedia is also invoked from that dispatcher.
                withContext(Dispatchers.IO) {
                    runCatching {
                        // readBytes loads the whole image into memory. A null stream from the
                        // resolver is turned into an exception so that it reaches onFailure.
                        val bytes = context.contentResolver.openInputStream(it)?.use { i -> i.readBytes() }
                            ?: throw IllegalStateException("خواندن تصویر ممکن نشد")
                        // The millisecond timestamp gives each copy its own name in cacheDir. The
                        // name is also passed as the message content.
                        val name = "chat_${System.currentTimeMillis()}.jpg"
                        val file = File(context.cacheDir, name)
                        file.outputStream().use { o -> o.write(bytes) }
                        onSendMedia("image", file, name)
                        file
                    }.onFailure {
                        it.printStackTrace()
                        // Falls back to a fixed message when the exception carries no localized
                        // text.
                        showError = it.localizedMessage ?: "ارسال تصویر ناموفق بود"
                    }
                }
            }
        }
    }

    // This recording state is remembered across recompositions. startRecording and stopRecording
    // must run in that order, and isRecording drives which one the mic button calls.
    var recorder: MediaRecorder? by remember { mutableStateOf(null) }
    var recordingFile: File? by remember { mutableStateOf(null) }
    var isRecording by remember { mutableStateOf(false) }
    var recordStartedAt by remember { mutableStateOf(0L) }

    fun startRecording() {
        runCatching {
            val file = File(context.cacheDir, "chat_voice_${System.currentTimeMillis()}.m4a")
            // From Android S onward MediaRecorder takes a Context, and older versions only offer
            // the deprecated no-argument constructor.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }.also { recorder = it }.apply {
                // MediaRecorder needs this order: source, then output format, then encoder and its
                // parameters, then output file, then prepare() and finally start(). Calling these
                // out of order throws IllegalStateException.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // Records AAC at 44.1 kHz and 128 kbps in an MPEG-4 container, which matches the
                // .m4a file name.
                setAudioSamplingRate(44_100)
                setAudioEncodingBitRate(128_000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            recordingFile = file
            isRecording = true
            // The start time is taken only after start() succeeds, so the computed duration does
            // not include setup time.
            recordStartedAt = System.currentTimeMillis()
        }.onFailure {
            it.printStackTrace()
            // A recorder whose prepare() or start() threw is released.
            recorder?.release()
            recorder = null
            showError = "خطا در شروع ضبط صدا"
        }
    }

    // Does nothing when no recorder exists, so a stray second tap cannot send an empty voice note.
    fun stopRecording() {
        if (recorder == null) return
        // The recorder and the file are captured before the state is cleared, because the state is
        // reset before the send decision is made.
        val activeRecorder = recorder
        val file = recordingFile
        // stop() can throw, for example when almost no audio was captured. That failure is only
        // logged, and the recorder is still released and the state reset.
        runCatching { activeRecorder?.stop() }.onFailure { it.printStackTrace() }
        activeRecorder?.release()
        recorder = null
        isRecording = false
        recordingFile = null
        // A voice note is sent only if the file exists and has bytes. A failed or empty recording
        // is dropped without a message.
        if (file != null && file.exists() && file.length() > 0) {
            // Elapsed milliseconds are floored to whole seconds with a minimum of 1. For example,
            // 75400 ms gives 75, shown as "1:15", and 300 ms gives 0, which becomes 1 and is shown
            // as "0:01".
            val duration = ((System.currentTimeMillis() - recordStartedAt) / 1000L).toInt().coerceAtLeast(1)
            onSendMedia("voice", file, formatDuration(duration))
        }
    }

    // Called with the user's answer to the system prompt. Recording starts only when permission
    // was granted; otherwise an explanation goes to the snackbar.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startRecording()
        } else {
            showError = "برای ارسال پیام صوتی، دسترسی میکروفون لازم است"
        }
    }

    // Skips the prompt when RECORD_AUDIO is already held and starts recording right away.
    fun ensureRecordPermission() {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (granted) startRecording() else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Releases a recorder that is still active if the screen leaves composition in the middle of a
    // recording. No file is sent in this case.
    DisposableEffect(Unit) {
        onDispose {
            recorder?.release()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(product?.title ?: "مشاوره", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The remaining-days count is shown only while the consultation is active.
                        // An expired one shows a view-only label in the error color.
                        Text(
                            if (isActive) "فعال — $remainingDays روز باقی\u200cمانده" else "مشاوره منقضی شده — فقط قابل مشاهده",
                            fontSize = 11.sp,
                            color = if (isActive) Color(0xFF31C48D) else MaterialTheme.colorScheme.error
                        )
                    }
                },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The spinner replaces the list only on the first load. When messages already exist,
            // they stay visible while loading.
            if (isLoading && messages.isEmpty()) {
                Box(Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // An empty placeholder item keeps the list non-empty when there are no
                    // messages. The trailing empty item after the messages adds the spacing gap
                    // once more below the last bubble.
                    if (messages.isEmpty()) item {}
                    // Message ids are the item keys, so they must be unique within the list,
                    // because LazyColumn rejects duplicate keys. Each row receives the shared
                    // playback and error holders.
                    items(messages.size, key = { messages[it].id }) { ChatItemContent(messages, playingIdRef, playerRef, showErrorRef)(this, it) }
                    item {}
                }
            }

            // Dismissing clears only the local value. The caller's error parameter is left
            // unchanged.
            showError?.let {
                Snackbar(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    action = { TextButton(onClick = { showError = null }) { Text("بستن") } }
                ) { Text(it, maxLines = 2) }
            }

            // When the consultation is inactive, the composer is replaced by a notice, so no text,
            // image or voice can be sent.
            if (isActive) {
                ComposerBar(
                    text = inputText,
                    onTextChange = { inputText = it },
                    isSending = isSending,
                    isRecording = isRecording,
                    onAttach = { imagePicker.launch("image/*") },
                    onMic = {
                        if (isRecording) stopRecording() else ensureRecordPermission()
                    },
                    onSend = {
                        if (inputText.isNotBlank()) {
                            // The text is sent as typed, untrimmed, and the field is cleared right
                            // away without waiting for the send to complete.
                            onSendText(inputText)
                            inputText = ""
                        }
                    }
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("دوره مشاوره شما به پایان رسیده است؛ ارسال پیام غیرفعال است.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

// Tapping the message that is playing stops it; any other message replaces the current playback.
internal fun toggleVoice(
    playerRef: MutableState<MediaPlayer?>,
    playingIdRef: MutableState<Long?>,
    showErrorRef: MutableState<String?>,
    message: ChatMessage
) {
    // These delegates write through to the holders ChatScreen owns, so every change here
    // recomposes the bubbles that read them.
    var mediaPlayer by playerRef
    var playingId by playingIdRef
    var showError by showErrorRef
    if (playingId == message.id) {
        mediaPlayer?.release()
        mediaPlayer = null
        playingId = null
        return
    }
    // Any previous player is released before a new one is created, so two messages never play
    // together.
    mediaPlayer?.release()
    runCatching {
        // The new player is assigned only after apply finishes. The listeners read mediaPlayer
        // through the delegate when they fire, not when they are created.
        mediaPlayer = MediaPlayer().apply {
            setDataSource(message.fileUrl)
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            // prepareAsync returns right away, and playback begins only when this listener reports
            // that the source is ready.
            setOnPreparedListener { it.start() }
            setOnCompletionListener { mp ->
                mp.release()
                // The shared reference is cleared only if it still points at this player, because
                // another message may already have replaced it.
                if (mediaPlayer === mp) mediaPlayer = null
                playingId = null
            }
            setOnErrorListener { _, _, _ ->
                mediaPlayer = null
                playingId = null
                // Returning true marks the error as handled, which stops MediaPlayer from also
                // calling the completion listener.
                true
            }
            prepareAsync()
        }
        // Marked as playing once prepareAsync has been issued without throwing, which is before
        // any audio actually starts.
        playingId = message.id
    }.onFailure {
        it.printStackTrace()
        // Reached when setDataSource or the setup throws synchronously, for example when fileUrl
        // cannot be used.
        showError = "امکان پخش صدا وجود ندارد"
        playingId = null
    }
}

@Composable
internal fun ChatBubble(message: ChatMessage, isPlaying: Boolean, onPlay: () -> Unit) {
    // Only the sender value "user" counts as the local user. Every other sender is drawn on the
    // start side with the surface style.
    val isMine = message.sender == "user"
    // Color.Unspecified lets the text take the content color of the enclosing Surface for other
    // senders.
    val textColor = if (isMine) MaterialTheme.colorScheme.onPrimary else Color.Unspecified
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
        val border = if (isMine) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        // The smaller 4 dp corner sits on the bottom corner nearest the sender's side, which forms
        // the bubble's tail.
        Surface(
            shape = RoundedCornerShape(
                topStart = 16.dp,
                topEnd = 16.dp,
                bottomStart = if (isMine) 16.dp else 4.dp,
                bottomEnd = if (isMine) 4.dp else 16.dp
            ),
            color = if (isMine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
            border = border
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp)) {
                // Unknown types fall through to plain text, so any type other than voice, image or
                // file shows message.content.
                when (message.type) {
                    "voice" -> Row(verticalAlignment = Alignment.CenterVertically) {
                        FilledIconButton(
                            onClick = onPlay,
                            modifier = Modifier.size(38.dp),
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.primary)
                        ) { Icon(if (isPlaying) Icons.Default.Stop else Icons.Default.PlayArrow, "پخش") }
                        Spacer(Modifier.width(10.dp))
                        // For sent voice notes, content holds the "m:ss" duration from
                        // formatDuration. A fixed label is shown when it is blank.
                        if (message.content.isNotBlank()) {
                            Text(message.content, color = textColor, fontWeight = FontWeight.Bold)
                        } else {
                            Text("پیام صوتی", color = textColor)
                        }
                    }
                    "image" -> {
                        // The image width is capped at 240 dp, and its height follows the aspect
                        // ratio because of FillWidth.
                        AsyncImage(
                            model = message.fileUrl,
                            contentDescription = "تصویر",
                            modifier = Modifier
                                .widthIn(max = 240.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(MaterialTheme.colorScheme.surface),
                            contentScale = ContentScale.FillWidth
                        )
                        if (message.content.isNotBlank()) Text(message.content, modifier = Modifier.padding(top = 6.dp), color = textColor, fontSize = 14.sp)
                    }
                    "file" -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.FileDownload, null, modifier = Modifier.size(24.dp), tint = if (isMine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            if (message.content.isNotBlank()) Text(message.content, color = textColor, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            else Text("فایل ضمیمه شده", color = textColor)
                            // The raw fileUrl is shown on one ellipsized line under the file
                            // caption.
                            Text(
                                message.fileUrl,
                                fontSize = 11.sp,
                                color = if (isMine) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f) else MaterialTheme.colorScheme.primary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    else -> Text(message.content, color = textColor, fontSize = 15.sp, lineHeight = 24.sp)
                }
                // Keeps at most the first 16 characters of the date string, and shorter strings
                // are shown whole.
                Text(
                    message.date.take(16),
                    modifier = Modifier.padding(top = 4.dp),
                    color = if (isMine) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.75f) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                    fontSize = 10.sp
                )
            }
        }
    }
}

@Composable
private fun ComposerBar(
    text: String,
    onTextChange: (String) -> Unit,
    isSending: Boolean,
    isRecording: Boolean,
    onAttach: () -> Unit,
    onMic: () -> Unit,
    onSend: () -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)) {
            // The recording hint appears above the input row only while recording, so the bar
            // grows taller during capture.
            if (isRecording) {
                Text(
                    "در حال ضبط… برای پایان دوباره میکروفون را لمس کنید",
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                    color = Color(0xFFEF4444),
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Attach and mic are disabled while a send is in progress, but the text field
                // stays editable.
                IconButton(onClick = onAttach, enabled = !isSending) { Icon(Icons.Default.AttachFile, null) }
                OutlinedTextField(
                    value = text,
                    onValueChange = onTextChange,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("پیام خود را بنویسید") },
                    maxLines = 4,
                    shape = RoundedCornerShape(16.dp),
                )
                Spacer(Modifier.width(6.dp))
                // The mic button works as a toggle. It turns red with a stop icon while recording,
                // and the caller decides whether the tap starts or stops.
                IconButton(
                    onClick = onMic,
                    enabled = !isSending,
                    modifier = Modifier
                        .size(46.dp)
                        .clip(CircleShape)
                        .background(if (isRecording) Color(0xFFEF4444) else MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Icon(
                        if (isRecording) Icons.Default.Stop else Icons.Default.Mic,
                        "پیام صوتی",
                        tint = if (isRecording) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Spacer(Modifier.width(4.dp))
                // Send also needs non-blank text, which matches the isNotBlank check in
                // ChatScreen's onSend. The spinner replaces the icon while sending.
                IconButton(onClick = onSend, enabled = !isSending && text.isNotBlank()) {
                    if (isSending) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    else Icon(Icons.Default.Send, "ارسال", tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

/**
 * Formats whole seconds as minutes:seconds, padding seconds to two digits but not minutes. For
 * example, 65 gives "1:05", 600 gives "10:00" and 0 gives "0:00".
 */
private fun formatDuration(seconds: Int): String {
    val minutes = seconds / 60
    val rest = seconds % 60
    return "$minutes:${if (rest < 10) "0$rest" else "$rest"}"
}
