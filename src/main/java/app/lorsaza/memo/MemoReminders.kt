/*
 * Schedules reminder alarms for memo start times and, when one fires or a "Got it" acknowledgement
 * appears, announces it as an in-app popup or a system notification, with the notification tone
 * played alongside it. `sync` drives the flow: it compares the stored "keys" set
 * (id/version/startMillis) with the eligible notes, cancels or sets AlarmManager broadcasts to
 * match, and `post` uses up a key when its alarm arrives. Persistent state lives in the
 * "memo_reminder_jobs" preferences: keys, active_versions, acknowledged_seen and
 * account_scope_hash. Audio state is in memory and is only changed on the main looper. `bind`
 * should run with the account's scope before syncing, so that a changed scope wipes the previous
 * account's alarms first.
 */
package app.lorsaza.memo

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object MemoReminders {
    private const val store = "memo_reminder_jobs"
    private const val channelId = "memo.starts.popup"
    private val main = Handler(Looper.getMainLooper())
    /**
     * With replay 0, an event that no subscriber receives is lost, and tryEmit never suspends
     * while the 8-slot buffer has room; showPopup checks subscriptionCount first so an unseen
     * event falls back to a system notification.
     */
    private val popupEvents = MutableSharedFlow<MemoPhoneReminderEvent>(replay = 0, extraBufferCapacity = 8)
    internal val foregroundPopups: SharedFlow<MemoPhoneReminderEvent> = popupEvents.asSharedFlow()
    /**
     * Maps a note's displayId to a room name used in acknowledgement details; it is emptied
     * whenever there is no account scope.
     */
    @Volatile private var boundRoomNames: Map<String, String> = emptyMap()
    /**
     * Non-null exactly while a tone is being handled by playSound; invoking it finishes that tone
     * as CANCELLED. It is only read and written inside main-looper callbacks.
     */
    private var stopAudio: (() -> Unit)? = null
    private var audioIsPreview = false
    /**
     * Key of the reminder whose tone is playing, or null for previews and acknowledgements; sync
     * reads it off the main thread, hence volatile.
     */
    @Volatile private var currentReminderKey: String? = null

    /**
     * A stored scope that differs from the new one, including null versus non-null, first clears
     * every alarm, acknowledgement record and notification, then records the new scope with a
     * synchronous commit.
     */
    @Synchronized fun bind(context: Context, accountBinding: String?, roomNames: Map<String, String>) {
        val scope = memoReminderScope(accountBinding)
        val preferences = context.getSharedPreferences(store, 0)
        if (preferences.getString("account_scope_hash", null) != scope) {
            clear(context)
            preferences.edit().apply {
                if (scope == null) remove("account_scope_hash") else putString("account_scope_hash", scope)
            }.commit()
        }
        // toMap copies the caller's map, so later changes to it do not alter the names used here.
        boundRoomNames = if (scope == null) emptyMap() else roomNames.toMap()
    }
    /**
     * Stored scope hash attached to outgoing events so their receivers can tell which account
     * produced them.
     */
    private fun currentScope(context: Context): String? =
        context.getSharedPreferences(store, 0).getString("account_scope_hash", null)

    /**
     * Posting to the main looper makes the check and the stop run on the thread that owns the
     * audio state; only a preview tone is stopped.
     */
    fun stopPreview() {
        main.post { if (audioIsPreview) stopAudio?.invoke() }
    }
    /**
     * Stops the tone only when it belongs to this reminder key, leaving any other tone playing.
     */
    internal fun stopReminder(key: String) {
        main.post { if (currentReminderKey == key) stopAudio?.invoke() }
    }

    fun openNotificationSettings(context: Context) {
        // Creating the channel first ensures the per-channel settings page has a channel to open.
        channel(context)
        openSettings(context, Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId))
    }

    fun openSoundSettings(context: Context) {
        openSettings(context, Intent(Settings.ACTION_SOUND_SETTINGS))
    }

    /**
     * Any running preview is stopped before leaving the app; if the specific settings screen
     * cannot be started, the general settings screen is tried and a failure there is ignored.
     */
    private fun openSettings(context: Context, intent: Intent) {
        stopPreview()
        try { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (error: Throwable) {
            runCatching { context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    /**
     * Each flag is read only when its key exists, so memoReminderPreferences receives null for
     * unset values rather than a false default.
     */
    private fun preferences(context: Context): MemoReminderPreferences =
        context.getSharedPreferences("memo_phone", 0).let {
            val preferences = memoReminderPreferences(
                it.takeIf { e -> e.contains("reminder_notifications") }?.getBoolean("reminder_notifications", false),
                it.takeIf { e -> e.contains("reminders") }?.getBoolean("reminders", false),
                it.takeIf { e -> e.contains("reminder_sound") }?.getBoolean("reminder_sound", false),
                it.takeIf { e -> e.contains("reminder_voice") }?.getBoolean("reminder_voice", false)
            )
            // Folds the legacy reminder_voice flag into reminder_sound using the resolved value
            // and removes it, so this rewrite happens at most once.
            if (it.contains("reminder_voice")) it.edit().putBoolean("reminder_sound", preferences.sound).remove("reminder_voice").apply()
            preferences
        }
    fun notifications(context: Context): Boolean = preferences(context).popup
    fun sound(context: Context): Boolean = preferences(context).sound

    /**
     * Before API 33 there is no runtime notification permission, so this is true there.
     */
    fun notificationPermissionGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * All three conditions must hold; channel(context) creates the channel when missing, and a
     * null channel still compares as not IMPORTANCE_NONE.
     */
    fun notificationsAvailable(context: Context): Boolean {
        return notificationPermissionGranted(context) &&
            context.getSystemService(NotificationManager::class.java).areNotificationsEnabled() &&
            channel(context)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Turning both options off cancels every pending alarm but keeps the account scope; turning
     * only sound off stops whatever tone is playing.
     */
    @Synchronized fun save(context: Context, notifications: Boolean, sound: Boolean) {
        context.getSharedPreferences("memo_phone", 0).edit()
            .putBoolean("reminder_notifications", notifications)
            .putBoolean("reminder_sound", sound).remove("reminder_voice").apply()
        if (!notifications && !sound) clearPending(context, resetScope = false)
        else if (!sound) main.post { stopAudio?.invoke() }
    }

    /**
     * Every reminder uses request code 0, but the key is carried in the data URI, so each key gets
     * its own PendingIntent and cancel in sync matches the one set for that key.
     */
    private fun pending(context: Context, key: String): PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent(context, MemoReminderReceiver::class.java).setData(Uri.parse("lorsaza-memo://reminder/$key")),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * The start time is the last path segment of the key, e.g. "n7/3/1800000" gives 1800000; an
     * unparseable or past time schedules nothing.
     */
    private fun set(context: Context, key: String) {
        val time = key.substringAfterLast('/').toLongOrNull() ?: return
        if (time <= System.currentTimeMillis()) return
        val alarm = context.getSystemService(AlarmManager::class.java)
        // Below API 31 exact alarms need no special access; if the exact call still throws
        // SecurityException, an inexact while-idle alarm is set instead.
        if (memoReminderUsesExactAlarm(Build.VERSION.SDK_INT, Build.VERSION.SDK_INT < 31 || alarm.canScheduleExactAlarms())) {
            try { alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending(context, key)) } catch (error: SecurityException) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending(context, key))
            }
        } else alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending(context, key))
    }

    @Synchronized fun sync(context: Context, notes: List<MemoNote>) {
        val preferences = context.getSharedPreferences(store, 0)
        observeAcknowledgements(context, notes, preferences)
        val previous = preferences.getStringSet("keys", emptySet()).orEmpty()
        val now = System.currentTimeMillis()
        // Both sets hold "id/version" strings: activeVisible only for status "active", alertable
        // for any status memoReminderVersionEligible accepts.
        val activeVisible = notes.filter { it.status == "active" }.map { "${it.id}/${it.version}" }.toSet()
        val alertable = notes.filter { memoReminderVersionEligible(it.status) }.map { "${it.id}/${it.version}" }.toSet()
        // A playing tone whose note version is no longer alertable is stopped;
        // "n7/3/1800000".substringBeforeLast('/') yields "n7/3" for the comparison.
        currentReminderKey?.takeIf { it.substringBeforeLast('/') !in alertable }?.let { key ->
            main.post { if (currentReminderKey == key) stopAudio?.invoke() }
        }
        // Written only when missing or changed; the synchronous commit makes the new set visible
        // to soundCancelled before any later poll.
        if (!preferences.contains("active_versions") || preferences.getStringSet("active_versions", emptySet()) != alertable)
            preferences.edit().putStringSet("active_versions", alertable).commit()
        // One key per future start of each eligible note version.
        val next = notes.filter { memoReminderVersionEligible(it.status) }
            .flatMap { note -> memoReminderFutureStarts(note.reminderStarts, now).map { "${note.id}/${note.version}/$it" } }
            .toMutableSet()
        // Catch-up for stored keys already due: a start at most 15 minutes old whose version is
        // still active is posted now, e.g. with now = 1,000,000 the accepted times run from
        // 100,000 to 1,000,000.
        previous.filter { key ->
            val time = key.substringAfterLast('/').toLongOrNull()
            key.substringBeforeLast('/') in activeVisible && time != null && now - 15 * 60_000 <= time && time <= now
        }.forEach { post(context, it) }
        // An unchanged set needs no AlarmManager calls and no write.
        if (next == previous) return
        val alarm = context.getSystemService(AlarmManager::class.java)
        (previous - next).forEach { alarm.cancel(pending(context, it)) }
        (next - previous).forEach { set(context, it) }
        // Stored only after the alarms are adjusted, so the next sync diffs against what was
        // actually scheduled.
        preferences.edit().putStringSet("keys", next).commit()
    }

    private fun observeAcknowledgements(context: Context, notes: List<MemoNote>, preferences: SharedPreferences) {
        // Keys are "id/version/acknowledgedFor", so a new acknowledgement value on the same
        // version counts as a new event.
        val current = notes.filter {
            it.askConfirmation && it.acknowledgedFor != null &&
                it.status != "withdrawn" && it.status != "archived"
        }.associateBy { "${it.id}/${it.version}/${it.acknowledgedFor}" }
        // A null set means history was never recorded; the helpers receive it unchanged so they
        // can tell a first run from an empty history.
        val observed = preferences.getStringSet("acknowledged_seen", null)
        val fresh = memoReminderNewAcknowledgements(current.keys, observed)
        val history = memoReminderAcknowledgementHistory(current.keys, observed.orEmpty())
        // Only write the history when it changed; stop if that write fails.
        if ((observed == null || history != observed) &&
            !preferences.edit().putStringSet("acknowledged_seen", history).commit()
        ) return
        fresh.forEach { key ->
            val note = current.getValue(key)
            // Falls back to a generic label when the memo text yields no summary.
            val summary = memoReminderMemoSummary(note.text) ?: MemoLanguage.text("Photo Memo", "图片 Memo")
            val screen = boundRoomNames[note.displayId]?.trim()?.takeIf { it.isNotEmpty() } ?: MemoLanguage.text("Your screen", "你的屏幕")
            val time = note.publishedAt ?: note.updatedAt
            // Formatted in the app language and device time zone; an unparseable time becomes null
            // and is dropped from the details line.
            val timestamp = time?.let {
                try {
                    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                        .withLocale(Locale.forLanguageTag(MemoLanguage.tag))
                        .withZone(ZoneId.systemDefault())
                        .format(Instant.parse(it))
                } catch (error: Throwable) { null }
            }
            val details = listOfNotNull(screen, timestamp).joinToString(" · ")
            // The "ack/" prefix keeps acknowledgement notification tags apart from reminder keys;
            // no activeKey is passed, so only turning sound off can cancel this tone.
            deliver(context, "ack/$key", MemoPhoneReminderEvent(
                "${MemoLanguage.text("Marked ‘Got it’", "已收到 Got it 确认")}: $summary\n$details",
                note.id, currentScope(context), note.displayId, time
            ))
        }
    }

    fun clear(context: Context) = clearPending(context, resetScope = true)

    /**
     * sync with an empty list cancels every stored alarm and stores an empty key set before the
     * acknowledgement history is removed.
     */
    private fun clearPending(context: Context, resetScope: Boolean) {
        sync(context, emptyList())
        context.getSharedPreferences(store, 0).edit().apply {
            remove("acknowledged_seen")
            if (resetScope) remove("account_scope_hash")
        }.apply()
        if (resetScope) boundRoomNames = emptyMap()
        // An event with an empty body goes to any in-app collectors; the tone is then stopped and
        // all of the app's notifications are removed.
        popupEvents.tryEmit(MemoPhoneReminderEvent(""))
        main.post { stopAudio?.invoke() }
        context.getSystemService(NotificationManager::class.java).cancelAll()
    }

    /**
     * Alarms do not survive a reboot, so stored keys are re-armed here when either option is on;
     * set skips keys whose time has passed.
     */
    fun boot(context: Context) {
        if (notifications(context) || sound(context)) {
            context.getSharedPreferences(store, 0).getStringSet("keys", emptySet()).orEmpty().forEach { set(context, it) }
        }
    }

    /**
     * onComplete is called exactly once on every path, including each early return; the deadline
     * is in uptime milliseconds, 8.5 seconds after the call by default.
     */
    fun post(
        context: Context,
        key: String,
        onComplete: () -> Unit = {},
        deadline: Long = SystemClock.uptimeMillis() + 8_500L,
    ) {
        synchronized(this) {
            val preferences = context.getSharedPreferences(store, 0)
            // A key with no numeric time becomes 0 and is therefore always treated as too late.
            val time = key.substringAfterLast('/').toLongOrNull() ?: 0L
            // Reminders more than 15 minutes late are dropped.
            if (time < System.currentTimeMillis() - 15 * 60_000) { onComplete(); return }
            val keys = preferences.getStringSet("keys", emptySet()).orEmpty()
            if (!keys.contains(key)) { onComplete(); return }
            // The key is removed and committed before delivery, so a second broadcast or a
            // catch-up in sync finds it gone and does nothing.
            preferences.edit().putStringSet("keys", keys - key).commit()
            MemoLanguage.init(context)
            // Past the deadline the key stays consumed but nothing is shown or played.
            if (SystemClock.uptimeMillis() >= deadline) { onComplete(); return }
            deliver(
                context, key,
                MemoPhoneReminderEvent(
                    MemoLanguage.text("A Memo is starting on your display."),
                    key.substringBefore('/'), currentScope(context)
                ),
                activeKey = key,
                deadlineUptimeMillis = deadline,
                onComplete = onComplete
            )
        }
    }

    /**
     * Popup and sound are independent; onComplete waits for the tone's outcome when sound is on
     * and runs at once otherwise.
     */
    private fun deliver(
        context: Context,
        key: String,
        event: MemoPhoneReminderEvent,
        activeKey: String? = null,
        deadlineUptimeMillis: Long = SystemClock.uptimeMillis() + 8_500L,
        onComplete: () -> Unit = {},
    ) {
        if (notifications(context)) showPopup(context, key, event)
        if (sound(context)) playSound(context.applicationContext, preview = false, reminderKey = activeKey, deadlineUptimeMillis = deadlineUptimeMillis) { onComplete() }
        else onComplete()
    }

    /**
     * Created once with high importance and the default notification sound; an existing channel is
     * returned as it is, so settings the user changed are kept.
     */
    private fun channel(context: Context): NotificationChannel? {
        val manager = context.getSystemService(NotificationManager::class.java)
        var channel = manager.getNotificationChannel(channelId)
        if (channel == null) {
            channel = NotificationChannel(channelId, MemoLanguage.text("Memo reminders"), NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            }
            manager.createNotificationChannel(channel)
        }
        return channel
    }

    /**
     * Collects the state memoReminderSoundBlock judges; hasUserSetSound exists only from API 30,
     * so null is passed below it.
     */
    private fun soundEnvironment(context: Context): MemoReminderSoundEnvironment {
        val manager = context.getSystemService(NotificationManager::class.java)
        val audio = context.getSystemService(AudioManager::class.java)
        val channel = channel(context)
        return MemoReminderSoundEnvironment(
            permissionGranted = notificationPermissionGranted(context),
            notificationsEnabled = manager.areNotificationsEnabled(),
            channelEnabled = channel?.importance != NotificationManager.IMPORTANCE_NONE,
            channelSoundMuted = channel != null && memoReminderChannelMuted(
                channel.importance, channel.sound != null,
                if (Build.VERSION.SDK_INT >= 30) channel.hasUserSetSound() else null
            ),
            interruptionAllowed = manager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL,
            ringerNormal = audio.ringerMode == AudioManager.RINGER_MODE_NORMAL,
            notificationVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        )
    }

    /**
     * An active in-app collector takes the event instead of a system notification; false means
     * nothing was shown, either because notifications are unavailable or because notify threw.
     */
    private fun showPopup(context: Context, key: String, event: MemoPhoneReminderEvent): Boolean {
        if (popupEvents.subscriptionCount.value > 0 && popupEvents.tryEmit(event)) return true
        if (!notificationsAvailable(context)) return false
        val openMemo = event.noteId.let {
            if (it == null) Intent(context, MainActivity::class.java) else memoReminderTargetIntent(context, it)
        }
        val content = openMemo?.let {
            PendingIntent.getActivity(context, key.hashCode(), it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return try {
            val manager = context.getSystemService(NotificationManager::class.java)
            // The notification is silent because playSound plays the tone separately; tag key with
            // id 1 means a repeated key replaces its earlier notification.
            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle("Lorsaza Memo")
                .setContentText(event.body).setStyle(NotificationCompat.BigTextStyle().bigText(event.body))
                .apply { if (content != null) setContentIntent(content) }
                .setAutoCancel(true).setSilent(true).setPriority(NotificationCompat.PRIORITY_HIGH).build()
            manager.notify(key, 1, notification)
            true
        } catch (error: Throwable) {
            false
        }
    }

    /**
     * Uses the fixed key "memo.test" and a preview tone, which the saved sound preference and
     * active versions cannot cancel; the audio result is passed through only when sound was
     * tested.
     */
    internal fun test(
        context: Context,
        notifications: Boolean,
        sound: Boolean,
        onComplete: (MemoReminderTestResult) -> Unit,
    ) {
        val delivered = notifications && showPopup(
            context, "memo.test",
            MemoPhoneReminderEvent(MemoLanguage.text("A Memo is starting on your display."), scopeHash = currentScope(context))
        )
        if (sound) playSound(context.applicationContext, preview = true) {
            onComplete(MemoReminderTestResult(notifications, delivered, true, it))
        } else {
            onComplete(MemoReminderTestResult(notifications, delivered, false))
        }
    }

    /**
     * Every poll carries the token, so finish can remove all still-pending polls with one call.
     */
    private fun postLater(token: Any, delayMillis: Long, action: () -> Unit) {
        main.postAtTime({ action() }, token, SystemClock.uptimeMillis() + delayMillis)
    }

    /**
     * Runs entirely on the main looper. It checks the deadline and cancellation, then blocking
     * conditions, then whether another tone is busy, and only then plays.
     */
    private fun playSound(
        context: Context,
        preview: Boolean,
        reminderKey: String? = null,
        deadlineUptimeMillis: Long = SystemClock.uptimeMillis() + 8_500L,
        onComplete: (MemoReminderAudioResult) -> Unit,
    ) {
        main.post {
            if (SystemClock.uptimeMillis() >= deadlineUptimeMillis ||
                soundCancelled(preview, context, reminderKey)
            ) {
                onComplete(MemoReminderAudioResult(MemoReminderAudioStatus.CANCELLED))
                return@post
            }
            soundBlocked(context)?.let { blocked ->
                onComplete(MemoReminderAudioResult(blocked))
                return@post
            }
            if (stopAudio != null) { onComplete(MemoReminderAudioResult(MemoReminderAudioStatus.BUSY)); return@post }
            var ringtone: Ringtone? = null
            var completed = false
            var playbackObserved = false
            val token = Any()
            // finish runs once; later calls return early, so stopAudio, a poll and an error path
            // can all try to end playback safely.
            fun finish(status: MemoReminderAudioStatus) {
                if (completed) return
                completed = true
                main.removeCallbacksAndMessages(token)
                stopAudio = null
                audioIsPreview = false
                currentReminderKey = null
                runCatching { ringtone?.stop() }
                Log.i("MemoReminder", "sound preview=$preview outcome=$status")
                onComplete(MemoReminderAudioResult(status))
            }
            // Polls the ringtone until it has played, failed, was cancelled or the deadline passed.
            fun observe(startedAt: Long) {
                if (completed) return
                if (soundCancelled(preview, context, reminderKey)) {
                    finish(MemoReminderAudioStatus.CANCELLED)
                    return
                }
                soundBlocked(context)?.let { finish(it); return }
                val playing = runCatching { ringtone?.isPlaying == true }.getOrDefault(false)
                playbackObserved = playbackObserved || playing
                val elapsed = SystemClock.uptimeMillis() - startedAt
                // Polls every 60 ms. If playing is seen at 120 ms and stopped by 900 ms, the
                // result is TONE_PLAYED; if no playback is seen within 1,000 ms, it is
                // PLAYBACK_FAILED. At the deadline, the result depends on whether playback was
                // ever observed.
                if ((playbackObserved && (!playing || elapsed >= 1_800)) ||
                    SystemClock.uptimeMillis() >= deadlineUptimeMillis
                ) finish(if (playbackObserved) MemoReminderAudioStatus.TONE_PLAYED else MemoReminderAudioStatus.PLAYBACK_FAILED)
                else if (!playbackObserved && elapsed >= 1_000) finish(MemoReminderAudioStatus.PLAYBACK_FAILED)
                else postLater(token, 60) { observe(startedAt) }
            }
            // Set before the tone is resolved so concurrent requests report BUSY and stop calls
            // can end this attempt.
            stopAudio = { finish(MemoReminderAudioStatus.CANCELLED) }
            audioIsPreview = preview
            currentReminderKey = reminderKey
            val channelTone = channel(context)?.sound
            val actualTone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)
            // A missing channel tone, or the generic default-notification URI, is replaced by the
            // actual default tone URI; a custom channel tone is used as it is.
            val tone = if (channelTone == null || channelTone == RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) actualTone else channelTone
            if (tone == null) { finish(MemoReminderAudioStatus.TONE_UNAVAILABLE); return@post }
            // Any exception while creating or starting the ringtone yields null and ends as
            // PLAYBACK_FAILED.
            ringtone = runCatching {
                RingtoneManager.getRingtone(context, tone)?.apply {
                    audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    isLooping = false
                    play()
                }
            }.getOrNull()
            if (ringtone == null) {
                finish(MemoReminderAudioStatus.PLAYBACK_FAILED)
                return@post
            }
            observe(SystemClock.uptimeMillis())
        }
    }

    /**
     * Null means nothing blocks playback; an exception while gathering the environment counts as
     * PLAYBACK_FAILED.
     */
    private fun soundBlocked(context: Context): MemoReminderAudioStatus? =
        runCatching { memoReminderSoundBlock(soundEnvironment(context)) }.getOrDefault(MemoReminderAudioStatus.PLAYBACK_FAILED)

    /**
     * Previews are never cancelled; a reminder tone is cancelled when sound is switched off, or
     * when memoReminderKeyActive rejects its key against the stored active_versions.
     */
    private fun soundCancelled(preview: Boolean, context: Context, reminderKey: String?): Boolean {
        if (preview) return false
        return !sound(context) || reminderKey?.let {
            !memoReminderKeyActive(it, context.getSharedPreferences(store, 0).getStringSet("active_versions", null))
        } == true
    }

}
