/*
 * Keeps the app's Android notification channels matched to a map from ChannelIntent to
 * ChannelInfo. Callers change that map only through edit, which gathers updates and removals in a
 * ChannelEditorImpl and then syncs with the system. The sync deletes system channels that are
 * neither managed nor persistent, creates missing ones and re-registers those whose shown name
 * differs. When the shared strings are reset, names are refreshed again on the main looper.
 */
package cz.dorvezo.softphone.notification.channel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.softphone.util.Utils
import java.nio.charset.StandardCharsets
import java.util.function.Consumer

@RequiresApi(ChannelManager.SDK_MIN)
class ChannelManager(private val context: Context) {
    private val notificationManager: NotificationManager
    /**
     * Keyed by intent, but the system ID comes from the ChannelInfo, so two intents whose info
     * describes the same contents share one system channel.
     */
    private val channelStates: MutableMap<ChannelIntent<*>, ChannelInfo> = mutableMapOf()
    /**
     * IDs listed here survive sync even when no managed channel produces them.
     */
    private val persistentChannels: MutableSet<String> = mutableSetOf()
    private val handler: Handler = Handler(Looper.getMainLooper())

    init {
        notificationManager = context.getSystemService(NotificationManager::class.java)!!

        AndroidUtil.stringsHolder.addOnResetListener {
            if (Build.VERSION.SDK_INT < SDK_MIN) {
                return@addOnResetListener
            }
            // The set of channels is read when the posted task runs, not when the reset fires.
            handler.post { renameChannels(channelStates.values.toSet()) }
        }
    }

    fun <T : ChannelInfo> getChannelFor(intent: ChannelIntent<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return channelStates[intent] as T?
    }

    /**
     * Gives an empty string below SDK_MIN or when the intent has no managed channel.
     */
    fun getChannelIdFor(intent: ChannelIntent<*>): String {
        if (Build.VERSION.SDK_INT < SDK_MIN) {
            return ""
        }

        return channelStates[intent]?.let { getChannelId(it) } ?: ""
    }

    fun edit(action: Consumer<ChannelEditor>) {
        val editorImpl = ChannelEditorImpl()
        action.accept(editorImpl)

        // Only sync changes channelStates, and it returns early below SDK_MIN, so edits made on
        // older devices are dropped.
        sync(editorImpl)
    }

    fun addPersistentChannel(channelId: String) {
        persistentChannels.add(channelId)
    }

    fun removePersistentChannel(channelId: String) {
        persistentChannels.remove(channelId)
    }

    private fun sync(editorImpl: ChannelEditorImpl) {
        if (Build.VERSION.SDK_INT < SDK_MIN) {
            return
        }
        val channelIds = notificationManager.notificationChannels.map { it.id }.toMutableSet()
        LOG.debug("Current channels: ${channelIds.joinToString(", ")}")

        // Apply changes
        val newStates = LinkedHashMap(channelStates)
        // Working on a copy leaves channelStates at the previous state until the system calls
        // finish; updates go in before removals, so an intent that is both updated and removed
        // ends up removed.
        newStates.putAll(editorImpl.updatedChannels)
        for (oldChannel in editorImpl.removedChannels) {
            newStates.remove(oldChannel)
        }
        LOG.debug("Managed channels: ${newStates.values.joinToString(", ") { getChannelId(it) }}")
        LOG.debug("Managed persistent channels: ${persistentChannels.joinToString(", ")}")

        // Determine which system channels to keep
        val channelsToAdd = newStates.values.filter { !channelIds.remove(getChannelId(it)) }
        val channelsToDelete: List<String> = channelIds
            .filter { !persistentChannels.contains(it) }
            .filter { it != NotificationChannel.DEFAULT_CHANNEL_ID }  // Reserved channel that cannot be deleted
        if (channelsToDelete.isNotEmpty()) {
            LOG.info("Deleting channels ${channelsToDelete.joinToString(", ")}")
        }
        for (channelId in channelsToDelete) {
            notificationManager.deleteNotificationChannel(channelId)
        }

        // Create channels missing in the system
        val channelsToCreate = channelsToAdd.map { buildNotificationChannel(it) }
        if (channelsToCreate.isNotEmpty()) {
            LOG.info("Creating channels ${channelsToCreate.joinToString(", ") { it.id }}")
        }
        notificationManager.createNotificationChannels(channelsToCreate)

        // Rename channels with changed names
        renameChannels(newStates.values.toSet())

        channelStates.clear()
        channelStates.putAll(newStates)
    }

    private fun renameChannels(channels: Set<ChannelInfo>) {
        val systemChannels = notificationManager.notificationChannels.associate { it.id to it.name }
        val targetNames = channels.associateWith { getChannelName(it) }
        // Only channels whose system name differs from the current resource string are sent again;
        // registering an existing ID updates its name.
        val channelsToRename = targetNames.filter { systemChannels[getChannelId(it.key)] != it.value }.keys
        val renamedChannelObjects = channelsToRename.map { buildNotificationChannel(it) }
        if (renamedChannelObjects.isNotEmpty()) {
            LOG.info("Renaming channels ${renamedChannelObjects.joinToString(", ") { "${it.id} -> ${it.name}" }}")
        }
        notificationManager.createNotificationChannels(renamedChannelObjects)
    }

    private fun buildNotificationChannel(channelInfo: ChannelInfo): NotificationChannel {
        val channel = NotificationChannel(
            getChannelId(channelInfo),
            getChannelName(channelInfo),
            channelInfo.importance
        )
        channel.enableLights(channelInfo.useLights)
        channel.enableVibration(channelInfo.useVibration)
        channel.setShowBadge(channelInfo.showBadge)
        channel.lockscreenVisibility = channelInfo.lockScreenVisibility
        // A null sound makes the channel silent instead of leaving the system default sound.
        if (channelInfo.sound == null) {
            channel.setSound(null, null)
        } else {
            channel.setSound(
                channelInfo.sound, AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
        }
        return channel
    }

    private fun getChannelId(info: ChannelInfo): String {
        // Any change to what describeContents returns yields a new ID, so the next sync deletes
        // the old channel and creates a fresh one.
        return Utils.getSHA1(info.describeContents().toByteArray(StandardCharsets.UTF_8))
    }

    private fun getChannelName(info: ChannelInfo): String {
        return context.resources.getString(info.nameResId)
    }

    companion object {
        const val SDK_MIN = 26

        val LOG: Log = Log(ChannelManager::class.java)
    }
}
