/*
 * Keeps the newest messages of each chat group from Firestore snapshot listeners and publishes the
 * whole group-to-messages map through LiveData. The group list comes from GroupChatsRepository:
 * onGroups drops groups that left the list and keeps the loaded messages of the rest.
 * listenMessages registers one listener per group id, and its snapshots pass through onMessages
 * into chatsMap and then postChats. The direct-message thread is stored under a group keyed by the
 * trainer id, which is built from the user document rather than from the group list. Sent messages
 * stay in pendingIds until their write succeeds, and clear resets every per-group map at logout.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.ChatWrap
import com.seltafen.repository.components.GroupChatsWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.data.Chat
import com.seltafen.repository.data.GroupChats
import com.seltafen.repository.data.GroupPart
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

/**
 * Chat messages, newest first, per group. The direct messages with the trainer live under
 * user_profiles/{uid}/messages and are keyed by the trainer id; group messages live under
 * groupChats/{gid}/messages. Listening starts with the first observer of chatsMapLiveData.
 */
object ChatRepository : BaseFireStoreRepository<ChatWrap>() {

    /**
     * Messages per page. The first listener loads 30, and each loadMore adds 30 more, giving 60,
     * then 90.
     */
    private const val PAGE_SIZE = 30L

    private val chatsMap = HashMap<GroupChatsWrap, List<ChatWrap>>()
    /**
     * A read-only view of the live map, not a copy, so it changes as listeners deliver messages.
     */
    val cacheChatsMap: Map<GroupChatsWrap, List<ChatWrap>> get() = chatsMap

    private val _chatsMapLiveData = MutableLiveData<Map<GroupChatsWrap, List<ChatWrap>>>()
    val chatsMapLiveData: LiveData<Map<GroupChatsWrap, List<ChatWrap>>>
        get() {
            listen()
            return _chatsMapLiveData
        }

    /**
     * The user's own messages that are not yet written to the server, once each.
     */
    val pendingWritesLiveData = MutableLiveData<ChatWrap>()

    /**
     * Keyed by group id: the active registration, the current message limit, and the latest
     * snapshot that onMessages rebuilds from.
     */
    private val listeners = HashMap<String, ListenerRegistration>()
    private val limits = HashMap<String, Long>()
    private val snapshots = HashMap<String, QuerySnapshot>()
    /**
     * Ids of own messages that are written but not yet confirmed. postedPendingIds stops any of
     * them from being emitted twice.
     */
    private val pendingIds = HashSet<String>()
    private val postedPendingIds = HashSet<String>()
    private var groupsObserver: Observer<List<GroupChatsWrap>>? = null

    /**
     * Ignores remotePath and returns the base class's collection LiveData.
     */
    override fun list(remotePath: String): LiveData<Resource<List<ChatWrap>>> = collectionLiveData

    private fun trainerId() = preference.trainerId

    /**
     * Gives null for the trainer id while there is no current user, and callers then skip that
     * group.
     */
    private fun messagesPath(groupId: String) =
        if (groupId == trainerId()) UserRepository.getCurrentUser()?.subCollection(UserWrap.SubCollections.MESSAGES)
        else "groupChats/$groupId/messages"

    private fun listen() {
        // The observer is registered once and kept even through clear.
        if (groupsObserver == null) {
            groupsObserver = Observer<List<GroupChatsWrap>> { onGroups(it) }
                .also { GroupChatsRepository.groupChatsLiveData.observeForever(it) }
        }
        // When messagesPath gives null no listener is stored, so the next read of chatsMapLiveData
        // tries again.
        if (!listeners.containsKey(trainerId())) listenMessages(trainerId())
    }

    fun loadAndListenGroupMessages(groupId: String) {
        if (!listeners.containsKey(groupId)) listenMessages(groupId)
    }

    fun loadMore(groupId: String) {
        // Grows the limit by one page: with no entry yet it becomes 60. The old registration is
        // removed and a new one starts with the larger limit.
        limits[groupId] = (limits[groupId] ?: PAGE_SIZE) + PAGE_SIZE
        listeners.remove(groupId)?.remove()
        listenMessages(groupId)
    }

    private fun listenMessages(groupId: String) {
        val path = messagesPath(groupId) ?: return
        // Ordered newest first, so the first document is the latest message, which
        // directMessagesGroup reads.
        listeners[groupId] = fireStore.collection(path)
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(limits[groupId] ?: PAGE_SIZE)
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null) {
                    // The snapshot is kept so that add can rebuild the list after a write without
                    // waiting for a new snapshot.
                    snapshots[groupId] = snapshot
                    onMessages(groupId)
                }
            }
    }

    private fun onGroups(groups: List<GroupChatsWrap>) {
        val ids = groups.map { it.id }
        // The trainer-id entry never appears in the group list, so it is left out of pruning.
        chatsMap.keys.filter { it.id != trainerId() && it.id !in ids }.forEach {
            chatsMap.remove(it)
            listeners.remove(it.id)?.remove()
        }
        // Groups still present keep their loaded messages. New groups start empty until
        // listenMessages runs for them.
        groups.forEach { putGroup(it, chatsMap[it].orEmpty()) }
        postChats()
    }

    private fun onMessages(groupId: String) {
        val chats = snapshots[groupId]?.documents.orEmpty().mapNotNull { doc ->
            doc.toObject(Chat::class.java)?.let { ChatWrap(doc.id, doc.reference.path, it, doc.id in pendingIds) }
        }
        // postedPendingIds.add returns true only the first time it sees an id, so each pending
        // message is posted once.
        chats.filter { it.hasPendingWrites && postedPendingIds.add(it.id) }.forEach { pendingWritesLiveData.value = it }
        // A group not yet delivered by the group list is skipped here, and its snapshot stays
        // stored.
        val group = if (groupId == trainerId()) directMessagesGroup(chats)
        else chatsMap.keys.find { it.id == groupId } ?: return
        putGroup(group, chats)
        postChats()
    }

    /**
     * The direct messages shown as a group: its last message and total come from the user
     * document and the newest message.
     */
    private fun directMessagesGroup(chats: List<ChatWrap>): GroupChatsWrap {
        val user = UserRepository.getCurrentUser()
        val last = chats.firstOrNull()?.chat
        val groupChats = GroupChats().apply {
            lastMessageBody = last?.body
            lastMessageType = last?.type
            lastMessageTimestamp = last?.timestamp
            totalMessages = user?.user?.total_messages
        }
        val groupPart = GroupPart().apply {
            // Marked as read. Its unread count is total_messages minus readCount of the user
            // document.
            read = true
            read_count = user?.user?.readCount
        }
        return GroupChatsWrap(trainerId(), messagesPath(trainerId()) ?: "", groupChats, groupPart)
    }

    private fun putGroup(group: GroupChatsWrap, chats: List<ChatWrap>) {
        // HashMap.put keeps an existing equal key object, so removing first makes the map hold
        // this group object with its current fields.
        chatsMap.remove(group)
        chatsMap[group] = chats
    }

    private fun postChats() {
        // Posts a copy so observers do not see later changes. setValue must run on the main
        // thread.
        _chatsMapLiveData.value = HashMap(chatsMap)
    }

    /**
     * True only when the group has at least one loaded message.
     */
    fun hasChats(groupId: String): Boolean = chatsMap.entries.any { it.key.id == groupId && it.value.isNotEmpty() }

    /**
     * Searches the loaded messages of every group lazily and returns the first match.
     */
    fun getChatWrapById(id: String): ChatWrap? = chatsMap.values.asSequence().flatten().find { it.id == id }

    fun addDirectMessage(message: Any, block: () -> Unit) {
        add(trainerId(), message, block)
    }

    fun addGroupMessage(groupId: String, message: Any, block: () -> Unit) {
        add(groupId, message, block)
    }

    /**
     * The message counts as pending until the server has it; block runs then.
     */
    private fun add(groupId: String, message: Any, block: () -> Unit) {
        // Without a path nothing is written and block is not called.
        val path = messagesPath(groupId) ?: return
        // document() creates the id on the client, so it can be marked pending before set is sent.
        val reference = fireStore.collection(path).document()
        pendingIds.add(reference.id)
        reference.set(message).addOnSuccessListener {
            pendingIds.remove(reference.id)
            // Rebuilds from the stored snapshot, so the message drops its pending flag even when
            // no new snapshot arrives.
            onMessages(groupId)
            // Runs only after a successful write.
            block()
        }
    }

    /**
     * map holds "{uid}.last_seen" and "{uid}.read_count" of the user document.
     */
    fun updateLastSeen(map: Map<String, Any>) {
        userDoc().update(map)
    }

    fun calculateUnreadCount(groupId: String): Int {
        // An unknown group counts as 0 unread.
        val group = chatsMap.keys.find { it.id == groupId } ?: return 0
        // Missing counts are taken as 0, and a negative result is raised to 0. Total 12 with read
        // 9 gives 3; total 5 with read 7 gives 0.
        val unread = (group.groupChats.totalMessages ?: 0L) - (group.groupPartOf.read_count ?: 0L)
        return unread.coerceAtLeast(0L).toInt()
    }

    /**
     * The direct-message thread is keyed by the trainer id.
     */
    fun calculatePrivateBadgeCount(): Int = calculateUnreadCount(trainerId())

    /**
     * Muted groups are left out.
     */
    fun calculateTotalBadgeCount(): Int =
        chatsMap.keys.filter { it.groupPartOf.mute != true }.sumOf { calculateUnreadCount(it.id) }

    /**
     * Stops listening at logout; the groups observer stays, since the group list empties too.
     */
    fun clear() {
        // Each registration is removed before the maps are emptied.
        listeners.values.forEach { it.remove() }
        listeners.clear()
        limits.clear()
        snapshots.clear()
        pendingIds.clear()
        postedPendingIds.clear()
        chatsMap.clear()
        // postValue lets clear run off the main thread. Observers receive an empty map.
        _chatsMapLiveData.postValue(emptyMap())
    }
}
