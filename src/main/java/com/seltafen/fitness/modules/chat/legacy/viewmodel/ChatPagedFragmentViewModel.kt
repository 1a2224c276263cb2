/*
 * Backs the chat screen by choosing the selected conversation and turning the repository's cached
 * chats into LiveData for the UI. The selected conversation is either the trainer direct message,
 * stored as the trainer id, or a group id. initChat and setActiveGroup choose it through
 * loadGroup. Each emission of the repository chat map, while observeChatMessages is observed, runs
 * postMetaUpdate. That call rebuilds the header, the group list and the details, then calls
 * postMessageUpdate to rebuild the message list. postMessageUpdate overlays the upload and
 * download progress kept in two maps keyed by media identifier. Pending writes pass through
 * observerPendingWrites, which reports unfinished media messages to the screen.
 */
package com.seltafen.fitness.modules.chat.legacy.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.seltafen.fitness.modules.chat.ChatGroupBrief
import com.seltafen.fitness.modules.chat.ChatGroupDetails
import com.seltafen.fitness.modules.chat.ChatGroupHeader
import com.seltafen.fitness.modules.chat.ChatGroupsHeaderTitle
import com.seltafen.fitness.modules.chat.legacy.local.AttachmentPreview
import com.seltafen.fitness.modules.chat.legacy.local.DownloadingStatus
import com.seltafen.fitness.modules.chat.legacy.local.ImagePreview
import com.seltafen.fitness.modules.chat.legacy.local.MessageType
import com.seltafen.fitness.modules.chat.legacy.local.VideoPreview
import com.seltafen.fitness.modules.chat.legacy.utils.AudioChatAttachment
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.modules.profile.utils.keyToString
import com.seltafen.fitness.support.common.ChatFileUploadData
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.ChatWrap
import com.seltafen.repository.components.GroupChatsWrap
import com.seltafen.repository.components.ReportWrap
import com.seltafen.repository.core.AccountRepository
import com.seltafen.repository.core.ChatRepository
import com.seltafen.repository.core.GroupChatsRepository
import com.seltafen.repository.core.ReportRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.Report
import com.seltafen.repository.db.entities.ChatMedia
import com.seltafen.repository.db.entities.UserChatMessage
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The preferences supply the stored selected group, the trainer id and the unread and permission
 * flags. The raw SharedPreferences is only used for the chat visibility flag.
 */
class ChatPagedFragmentViewModel constructor(
        val app: Application,
        private val appPreference: AppPreference,
        private val sharedPreferences: SharedPreferences,
) : BaseScopeViewModel(app) {
    /**
     * Each pair keeps a mutable LiveData private and exposes it read-only. The values are wrapped
     * in Event so that each signal is handled once.
     */
    private val _sendMessageLiveData by lazy { MutableLiveData<Event<Boolean>>() }
    val sendMessageLiveData: LiveData<Event<Boolean>> by lazy { _sendMessageLiveData }

    /**
     * Receives media messages whose upload has not finished, so the screen can start or track the
     * upload.
     */
    private val _senderMessageSentLiveData by lazy { MutableLiveData<Event<UserChatMessage>>() }
    val senderMessageSentLiveData: LiveData<Event<UserChatMessage>> by lazy { _senderMessageSentLiveData }

    private val _closeAudioChatMutableLiveData by lazy { MutableLiveData<Event<Boolean>>() }
    val closeAudioChatLiveData: LiveData<Event<Boolean>> by lazy { _closeAudioChatMutableLiveData }

    private val _audioAttachmentMutableLiveData by lazy { MutableLiveData<Event<AudioChatAttachment>>() }
    val audioAttachmentLiveData: LiveData<Event<AudioChatAttachment>> by lazy { _audioAttachmentMutableLiveData }

    /**
     * Serves only as the source that observeChatMessages switches to. The real work is the side
     * effect inside that switchMap.
     */
    private val chatMapLiveData = MutableLiveData<Map<GroupChatsWrap, List<ChatWrap>>>()

    val chatGroupBriefs: MutableLiveData<List<Cell>> = MutableLiveData()

    val chatGroupDetails: MutableLiveData<ChatGroupDetails> = MutableLiveData()

    /**
     * Null means the selected conversation has no cached chats yet. An empty list means the
     * selected id is missing from the cache.
     */
    val chatListLiveData: MutableLiveData<List<UserChatMessage>?> = MutableLiveData(null)

    val chatGroupHeader: MutableLiveData<ChatGroupHeader?> = MutableLiveData()

    /**
     * Plays the same switch-target role for observerPendingWrites that chatMapLiveData plays for
     * chats.
     */
    private val trackPendingWrite: MutableLiveData<UserChatMessage> = MutableLiveData()

    /**
     * Both maps are keyed by media identifier, and nothing here removes an entry. Each rebuild
     * therefore reapplies the last known status for the lifetime of this view model.
     */
    private val chatFileUploadDataMap = HashMap<String, ChatFileUploadData>()
    private val chatFileDownloadDataMap = HashMap<String, ChatFileUploadData>()

    /**
     * Equals trainerId while the direct message is selected, and holds a group id otherwise.
     */
    private var selectedGroup: String = appPreference.selectedGroupChat
        private set

    private val trainerId: String = appPreference.trainerId

    /**
     * The `!!` makes construction throw when no Firebase user is signed in.
     */
    val userId = FirebaseAuth.getInstance().currentUser!!.uid

    var scrollBottom = false

    var totalMessages = -1L
    var trainerReadCount = -1L
    var userlastTimeStamp = -1L
    var imageCaptureFileName: Uri? = null

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var roomName: String

    /**
     * When true, the trainer direct message stays selected, is titled as the support channel, and
     * the header toggles are turned off.
     */
    private var forceSupportChannel: Boolean = false


    fun getUserUnReadCount() = appPreference.userUnReadCount

    fun setUserUnReadCount(count: Long) {
        appPreference.userUnReadCount = count
    }

    fun isAudioRecordingPermissionAsked(): Boolean =
        appPreference.isAudioRecordingPermissionAsked

    fun setAudioRecordingPermissionAsked(value: Boolean) {
        appPreference.isAudioRecordingPermissionAsked = value
    }

    fun isWriteExternalPermissionAsked(): Boolean =
        appPreference.isWriteExternalStoragePermissionAsked

    fun setWriteExternalPermissionAsked(value: Boolean) {
        appPreference.isWriteExternalStoragePermissionAsked = value
    }

    private var imagePreview: ImagePreview? = null

    private var attachmentPreview: AttachmentPreview? = null

    private var attachmentVideoPreview: VideoPreview? = null

    fun getImagePreview(): ImagePreview? {
        return imagePreview
    }

    fun setImagePreview(preview: ImagePreview?) {
        imagePreview = preview
    }

    fun getAttachmentPreview(): AttachmentPreview? {
        return attachmentPreview
    }

    fun setAttachmentPreview(preview: AttachmentPreview?) {
        attachmentPreview = preview
    }

    fun getAttachmentVideoPreview(): VideoPreview? {
        return attachmentVideoPreview
    }

    fun setAttachmentVideoPreview(preview: VideoPreview?) {
        attachmentVideoPreview = preview
    }

    /**
     * postValue allows this to be called from a background thread.
     */
    fun sendPreviewMessage() {
        _sendMessageLiveData.postValue(Event(true))
    }

    /**
     * Setting value directly means this must be called on the main thread. sendAudioAttachment has
     * the same rule.
     */
    fun closeAudioChat() {
        _closeAudioChatMutableLiveData.value = Event(true)
    }

    fun sendAudioAttachment(audioChatAttachment: AudioChatAttachment) {
        _audioAttachmentMutableLiveData.value = Event(audioChatAttachment)
    }

    /**
     * The type match ignores case. Only image, attachment, video and audio messages whose media is
     * not marked completed are posted; all other types are ignored. Messages built by toUserChat
     * default completed to true when they have neither media nor attachment, so those are skipped.
     * Image messages keep their downloading status, while the other three are set to UPLOADING
     * first.
     */
    private fun checkMessageTypeAndUpload(chat: UserChatMessage) {
        dump("ChatPagedFragmentViewModel Checking newly added message $chat")
        when {

            chat.type.equals(MessageType.IMAGE.value, true) -> {
                if (chat.media?.completed != true) {
                    val senderMessage = chat
                    _senderMessageSentLiveData.postValue(Event(senderMessage))
                }
            }
            chat.type.equals(MessageType.ATTACHMENT.value, true) -> {
                if (chat.media?.completed != true) {
                    chat.downloadingStatus = DownloadingStatus.UPLOADING.value
                    val senderMessage = chat
                    _senderMessageSentLiveData.postValue(Event(senderMessage))
                }
            }
            chat.type.equals(MessageType.VIDEO.value, true) -> {
                if (chat.media?.completed != true) {
                    chat.downloadingStatus = DownloadingStatus.UPLOADING.value
                    val senderMessage = chat
                    _senderMessageSentLiveData.postValue(Event(senderMessage))
                }
            }
            chat.type.equals(MessageType.AUDIO.value, true) -> {
                if (chat.media?.completed != true) {
                    chat.downloadingStatus = DownloadingStatus.UPLOADING.value
                    val senderMessage = chat
                    _senderMessageSentLiveData.postValue(Event(senderMessage))
                }
            }
        }

    }

    /**
     * apply writes the flag asynchronously, so a read straight after may still see the old value.
     */
    fun isChatVisible(isVisible: Boolean) {
        sharedPreferences.edit().putBoolean("fragment_chat", isVisible).apply()
    }

    /**
     * The stored percentage is 100 for DOWNLOADING_COMPLETED and 0 for every other status.
     * postMessageUpdate rebuilds messages from the cache, so only the map entry survives the
     * rebuild, and a message without an identifier loses the change. The rebuild switches to Main
     * because it sets LiveData values directly.
     */
    suspend fun setDownloadingStatusFor(chat: UserChatMessage, downloadingStatus: DownloadingStatus) {
        chat.downloadingStatus = downloadingStatus.value

        chat.media?.identifier?.let {
            chatFileDownloadDataMap[it] = ChatFileUploadData(
                if (downloadingStatus == DownloadingStatus.DOWNLOADING_COMPLETED) 100 else 0,
                downloadingStatus.value,
                it
            )
        }

        withContext(Dispatchers.Main) {
            postMessageUpdate()
        }
    }

    /**
     * Records the progress under the DOWNLOADING status, so a later call with a completed status
     * is needed to mark the media as completed.
     */
    suspend fun updateDownloadProgress(chat: UserChatMessage, progress: Int) {
        chat.downloadingPercent = progress

        chat.media?.identifier?.let {
            chatFileDownloadDataMap[it] =
                ChatFileUploadData(progress, DownloadingStatus.DOWNLOADING.value, it)
        }
        withContext(Dispatchers.Main) {
            postMessageUpdate()
        }
    }

    fun getSelectedGroup(): String {
        return selectedGroup
    }

    fun getTrainerId(): String {
        return trainerId
    }

    /**
     * The direct message has no group id of its own; it is represented by the trainer id.
     */
    fun isDirectMessageSelected(): Boolean {
        return selectedGroup == trainerId
    }

    fun getForceSupportChannel(): Boolean {
        return forceSupportChannel
    }

    fun setForceSupportChannel(value: Boolean) {
        forceSupportChannel = value
    }

    /**
     * The forced path selects the direct message without calling loadGroup. It therefore neither
     * writes the preference nor starts a group listener, and it clears the list only when no chats
     * are cached. The normal path restores the stored selection. It then falls back to the default
     * group when the stored one is empty or invalid, and persists that choice.
     */
    fun initChat(forceSupportChannel: Boolean = false) {
        this.forceSupportChannel = forceSupportChannel
        if (forceSupportChannel) {
            if (!ChatRepository.hasChats(trainerId)) {
                this.chatListLiveData.value = null
            }
            this.selectedGroup = trainerId
            postMetaUpdate()
            updateLastSeen()
            return
        }
        val hasGroups = TrainerRepository.trainer?.isChatModeGroupOnly() == true
        selectedGroup = appPreference.selectedGroupChat
        if (hasGroups && selectedGroup == trainerId) selectedGroup = ""
        if (selectedGroup.isEmpty() || !GroupChatsRepository.isValidGroup(selectedGroup)) {
            selectedGroup = getDefaultGroupId(hasGroups)
            appPreference.selectedGroupChat = selectedGroup
        }
        loadGroup(selectedGroup)
    }


    /**
     * Picks the conversation with the newest last message; for example, group A at 10 and group B
     * at 20 gives B. Groups without a timestamp sort after those with one. With onlyGroup the
     * direct message is excluded. An empty cache, or a winner that fails isValidGroup, falls back
     * to trainerId.
     */
    private fun getDefaultGroupId(onlyGroup: Boolean = false): String {
        val compareByDescending = compareByDescending<GroupChatsWrap> { it.groupChats.lastMessageTimestamp }
        return (ChatRepository.cacheChatsMap.keys
                .distinctBy { it.id }
                .filter { !onlyGroup || it.id != getTrainerId() }
                .sortedWith(compareByDescending)
                .firstOrNull()?.id
                ?.takeIf { GroupChatsRepository.isValidGroup(it) } ?: trainerId)
    }

    /**
     * Reselecting the current id, or passing an id that fails isValidGroup, does nothing.
     */
    fun setActiveGroup(id: String) {
        if (selectedGroup != id && GroupChatsRepository.isValidGroup(id)) loadGroup(id)
    }

    /**
     * The preference is written before any check, so even the direct message choice is persisted.
     * The direct message is rebuilt at once from the cache. A group is only marked read and
     * loaded, and its UI refresh arrives later when the repository map emits through
     * observeChatMessages.
     */
    private fun loadGroup(id: String) {
        appPreference.selectedGroupChat = id
        if (!ChatRepository.hasChats(id)) chatListLiveData.value = null
        if (id.isEmpty() || id == trainerId) {
            selectedGroup = trainerId
            postMetaUpdate()
            updateLastSeen()
            return
        }
        selectedGroup = id
        GroupChatsRepository.updateReadCount(selectedGroup)
        ChatRepository.loadAndListenGroupMessages(selectedGroup)
    }

    /**
     * Muting applies to groups only, so the call does nothing while the direct message is
     * selected.
     */
    fun toggleMute() {
        if (selectedGroup != trainerId) GroupChatsRepository.toggleMute(selectedGroup)
    }

    fun getSelectedGroupId(): String? {
      return  if (selectedGroup == trainerId) null else selectedGroup
    }

    fun canReport(chat: UserChatMessage): Boolean {
        return selectedGroup != trainerId
    }

    /**
     * Returns silently for the direct message or when no current user is found. The reporter map
     * and the report both use the same timestamp. The local userId comes from UserRepository, not
     * from the userId property.
     */
    fun report(chat: UserChatMessage) {
        if (selectedGroup == trainerId) return
        val sourceChat = ChatRepository.getChatWrapById(chat.id)
        val userId = UserRepository.getCurrentUser()?.user?.uid ?: return
        val date = Date()
        val timestamp = Timestamp(date)
        ReportRepository.report(
            ReportWrap.makeWrap(
                selectedGroup,
                chat.id,
                Report(
                    trainerId,
                    sourceChat?.chat?.apply {
                        // apply stamps the ids onto the cached chat object itself, not onto a
                        // copy.
                        messageId = chat.id
                        groupId = getSelectedGroup()

                    },
                    hashMapOf(userId to timestamp),
                    timestamp,
                    "group_chat",
                )
            )
        )
    }

    /**
     * Loads the next page for the current selection only.
     */
    fun loadMoreChats() {
        ChatRepository.loadMore(selectedGroup)
    }

    /**
     * For the direct message, the completion callback refreshes the unread count; group sends pass
     * an empty callback.
     */
    fun add(chatMessage: Any) {
        if (selectedGroup == trainerId) ChatRepository.addDirectMessage(
            chatMessage
        ) { updateLastSeen() }
        else ChatRepository.addGroupMessage(
            selectedGroup,
            chatMessage
        ) { }
    }

    /**
     * In the direct-message case only a positive total_messages is stored. The write runs in
     * GlobalScope, so it is not tied to this view model's lifecycle.
     */
    fun updateLastSeen() {
        // Direct messages track the read count locally; groups update it in the repository
        if (trainerId == selectedGroup) UserRepository.getCurrentUser()?.user?.total_messages
            ?.takeIf { it > 0 }
            ?.let { GlobalScope.launch { setUserUnReadCount(it) } }
        else GroupChatsRepository.updateReadCount(selectedGroup)
    }

    /**
     * The lambda runs once per repository emission, and only while the result is observed.
     * Observing this is therefore what keeps the header, the group list and the messages in step
     * with the repository.
     */
    fun observeChatMessages(): LiveData<Map<GroupChatsWrap, List<ChatWrap>>> =
        Transformations.switchMap(ChatRepository.chatsMapLiveData) { postMetaUpdate();chatMapLiveData }

    /**
     * Each pending write is converted with toUserChat and checked for an unfinished media upload.
     */
    fun observerPendingWrites(): LiveData<UserChatMessage> =
        Transformations.switchMap(ChatRepository.pendingWritesLiveData) {
            checkMessageTypeAndUpload(it.toUserChat())
            trackPendingWrite
        }

    /**
     * Replaces any earlier upload entry for the same identifier. Must run on the main thread
     * because the rebuild sets LiveData values directly.
     */
    fun updateChatUploadData(fileUploadData: ChatFileUploadData) {
        chatFileUploadDataMap[fileUploadData.identifier] = fileUploadData
        postMessageUpdate()
    }

    /**
     * If the selection has become empty or invalid, this switches to the default group instead of
     * building a list. Deleted chats are dropped before anything else.
     */
    private fun postMessageUpdate() {
        val chatsMap = ChatRepository.cacheChatsMap
        if (selectedGroup.isEmpty() || !GroupChatsRepository.isValidGroup(selectedGroup)) {
            setActiveGroup(getDefaultGroupId())
            return
        }
        chatsMap.keys.find { it.id == getSelectedGroup() }?.let {
            var chatMessages: List<UserChatMessage>? =
                    chatsMap[it]?.mapNotNull { if (it.chat.deleted != true) it.toUserChat() else null }
            if (chatFileUploadDataMap.isNotEmpty()) {
                // The upload overlay is applied first and the download overlay second. When both
                // maps hold the same identifier, the download values therefore win. For example,
                // an entry of 40 with UPLOADING shows 40 percent; once the status becomes
                // UPLOADING_COMPLETED, the media is also marked completed.
                chatMessages?.filter { msg -> (chatFileUploadDataMap.map { e -> e.key }.contains(msg.media?.identifier)) }
                        ?.forEach { msg ->
                            msg.media?.identifier?.let { identifier ->
                                chatFileUploadDataMap[identifier]?.let {
                                    msg.downloadingStatus = it.status
                                    msg.downloadingPercent = it.uploadPercentage
                                    if (it.status == DownloadingStatus.UPLOADING_COMPLETED.value) {
                                        msg.media?.completed = true
                                    }
                                }
                            }
                        }
            }
            if (chatFileDownloadDataMap.isNotEmpty()) {
                chatMessages?.filter { msg -> (chatFileDownloadDataMap.map { e -> e.key }.contains(msg.media?.identifier)) }
                        ?.forEach { msg ->
                            msg.media?.identifier?.let { identifier ->
                                chatFileDownloadDataMap[identifier]?.let {
                                    msg.downloadingStatus = it.status
                                    msg.downloadingPercent = it.uploadPercentage
                                    if (it.status == DownloadingStatus.DOWNLOADING_COMPLETED.value) {
                                        msg.media?.completed = true
                                    }
                                }
                            }
                        }
            }
            // Requests the profiles of the distinct authors. When the callback reports true, the
            // whole rebuild runs again so that freshly cached names and images appear.
            chatMessages?.also { messages ->
                AccountRepository.fetchProfiles(messages.map { msg -> msg.authorId }
                        .toSet()) {
                    if (it) {
                        postMessageUpdate()
                    }
                }
            }
            chatListLiveData.value = chatMessages
            // For a group, each rebuild also marks its messages as read.
            if (getSelectedGroup() != getTrainerId()) updateLastSeen();
        } ?: run {
            // The selected id is not among the cached keys, so the screen gets an empty list
            // rather than null.
            chatListLiveData.value = listOf()
        }
    }


    /**
     * Applies the same validity guard as postMessageUpdate, then rebuilds the messages, the
     * header, the group list and the details in that order.
     */
    private fun postMetaUpdate() {
        val chatsMap = ChatRepository.cacheChatsMap
        if (selectedGroup.isEmpty() || !GroupChatsRepository.isValidGroup(selectedGroup)) {
            setActiveGroup(getDefaultGroupId())
            return
        }
        postMessageUpdate()
        // With 3 conversations, togglePref is true and togglePrefDisabled is 2, so a group-only
        // trainer gets the toggle. With 2 conversations, group-only gives 1 > 1, which is false.
        val togglePref = chatsMap.keys.size > 1
        val togglePrefDisabled: Int = chatsMap.keys.size - 1

        chatsMap.keys.find { it.id == getSelectedGroup() }?.let { group ->
            ChatGroupHeader(
                group.id,
                if (group.id == getTrainerId()) {
                    // The direct message is titled as the support channel when the user's direct
                    // message is the support channel or when the support channel is forced.
                    // Otherwise it is titled directMessage when there is more than one
                    // conversation, and chatTitle when there is only one.
                    if (UserRepository.getCurrentUser()?.getDmIsSupportChannel() == true) {
                        app.keyToString("supportChannel", R.string.supportChannel)
                    } else if (getForceSupportChannel()) app.keyToString("supportChannel", R.string.supportChannel) else if (togglePref) {
                        app.applicationContext.keyToString(
                            "directMessage",
                            R.string.directMessage
                        )
                    } else app.applicationContext.keyToString("chatTitle", R.string.chatTitle)
                } else group.groupChats.nameLocalized ?: "N/A",
                if (group.id == getTrainerId()) TrainerRepository.trainer?.trainer?.chatConfig?.direct_message_profile_url.let { if (it.isNullOrEmpty()) group.groupChats.thumbnail else it } else group.groupChats.thumbnail,
                group.groupChats.descLocalized,
                group.id == getTrainerId(),
                false,
                0,
                if (getForceSupportChannel()) false else if (TrainerRepository.trainer?.isChatModeGroupOnly() == true) togglePrefDisabled > 1 else togglePref,
                ChatRepository.calculateTotalBadgeCount(),
                if (getForceSupportChannel()) false else togglePref,
                getForceSupportChannel()
            )
        }
            ?.let(this.chatGroupHeader::postValue) ?: run { this.chatGroupHeader.value = null }

        // Orders the briefs newest first, using the same ordering as getDefaultGroupId.
        val compareByDescending =
                compareByDescending<GroupChatsWrap> { it.groupChats.lastMessageTimestamp }
        val chatsMapList = chatsMap.keys.distinctBy { it.id }
                .sortedWith(compareByDescending)
                .map { chatsWrap ->
                    ChatGroupBrief(
                            groupId = chatsWrap.id,
                            groupName = if (chatsWrap.id == getTrainerId()) {
                                if (UserRepository.getCurrentUser()?.getDmIsSupportChannel() == true)
                                    app.keyToString("supportChannel", R.string.supportChannel)
                                else
                                    app.keyToString("directMessage", R.string.directMessage)
                            }else
                                chatsWrap.groupChats.nameLocalized ?: "N/A",
                            groupImage = if (chatsWrap.id == getTrainerId()) TrainerRepository.trainer?.trainer?.chatConfig?.direct_message_profile_url.let {
                                if (it.isNullOrEmpty()) chatsWrap.groupChats.thumbnail else it
                            } else chatsWrap.groupChats.thumbnail,
                            groupDesc = chatsWrap.groupChats.descLocalized,
                            isMainTrainer = chatsWrap.id == getTrainerId(),
                            isMute = chatsWrap.groupPartOf.mute == true,
                            unreadCount = ChatRepository.calculateUnreadCount(chatsWrap.id),
                            lastMessage = when (chatsWrap.groupChats.lastMessageType) {
                                "image" -> app.getString(R.string.image)
                                "attachment" -> app.getString(R.string.attachment)
                                "video" -> app.getString(R.string.video)
                                "audio" -> app.getString(R.string.audio)
                                "deleted" -> ""
                                else -> chatsWrap.groupChats.lastMessageBody.takeIf { !it.isNullOrEmpty() }
                                    ?: app.getString(R.string.noMessages)
                            },
                            timestamp = if (chatsWrap.groupChats.lastMessageType == null) ""
                            else chatsWrap.groupChats.lastMessageTimestamp?.toDate()?.let { timestamp ->
                                ChatUtils.getChatBriefDate(timestamp)
                            },
                    )
                }
        // Groups with no last message come first, then groups that have one, each keeping the
        // newest-first order. The direct message is left out here and placed below.
        val chatGroupBriefList = ArrayList<Cell>()
        chatGroupBriefList.addAll(chatsMapList.filter {
            it.timestamp.isNullOrEmpty() && it.groupId != getTrainerId()
        })
        chatGroupBriefList.addAll(chatsMapList.filter {
            !it.timestamp.isNullOrEmpty() && it.groupId != getTrainerId()
        })
        // Without support mode the result is the direct message, then a groups header when there
        // are two or more conversations, then the groups. In support mode the groups header is
        // inserted at the top, and a support header and the direct message go at the end.
        // Group-only trainers get neither the direct message nor any header.
        if (TrainerRepository.trainer?.isChatModeGroupOnly() != true
        ) {
            if (UserRepository.getCurrentUser()?.getDmIsSupportChannel() == true) {
                if (chatsMapList.size > 1) {
                    val title = app.keyToString("groupsSectionHeader", R.string.groupsSectionHeader)
                    chatGroupBriefList.add(0, ChatGroupsHeaderTitle(title))
                }
                val title = app.keyToString("supportSectionHeader", R.string.supportSectionHeader)
                chatGroupBriefList.add(ChatGroupsHeaderTitle(title))
                chatsMapList.find { it.groupId == getTrainerId() }?.also(chatGroupBriefList::add)
            } else {
                chatsMapList.find { it.groupId == getTrainerId() }?.also {
                    chatGroupBriefList.add(0, it)
                }
                if (chatsMapList.size > 1) {
                    val title = app.keyToString("groupsSectionHeader", R.string.groupsSectionHeader)
                    chatGroupBriefList.add(1, ChatGroupsHeaderTitle(title))
                }
            }
        }
        chatGroupBriefs.value = chatGroupBriefList
        // Details are only replaced when the selected id is cached; otherwise the previous value
        // stays.
        chatsMap.keys.find { it.id == getSelectedGroup() }?.let { group ->
            ChatGroupDetails(
                    groupId = group.id,
                    groupName = group.groupChats.nameLocalized ?: "N/A",
                    groupImage = group.groupChats.thumbnail,
                    groupDesc = group.groupChats.descLocalized,
                    isMainTrainer = group.id == getTrainerId(),
                    isMute = group.groupPartOf.mute == true,
                    unreadCount = ChatRepository.calculateUnreadCount(group.id),
                    joinedTimestamp = group.groupChats._cat?.toDate()?.getTimeInFormat(" hh:mm aaa , dd MMM yyyy") ?: ""
            )
        }?.let { chatGroupDetails.value = it }
    }

    /**
     * For trainer-authored chats, the image comes from the staff image if it starts with "http".
     * Failing that, it uses the direct-message profile URL if that starts with "http", and
     * otherwise the trainer profile image. Author names are filled only outside the direct
     * message.
     */
    private fun ChatWrap.toUserChat(): UserChatMessage {
        val chat = this.chat
        val isDirectMessageSelected = isDirectMessageSelected()
        var trainerProfileUrl: String? = null
        var trainerImageUrl: String? = null
        if (chat.authorId == trainerId) {
            val chatConfig = TrainerRepository.trainer?.trainer?.chatConfig
            trainerProfileUrl = chatConfig?.direct_message_profile_url
            trainerImageUrl = chat.staffId?.let { staffId -> TrainerRepository.trainer?.getChatStaffImageUrl(staffId) }
            if (trainerImageUrl?.startsWith("http") != true) {
                if (trainerProfileUrl?.startsWith("http") != true)
                    TrainerRepository.trainer?.trainer?.profile?.image.let {
                        trainerImageUrl = it
                        trainerProfileUrl = it
                    }
                else trainerImageUrl = trainerProfileUrl
            }
        }
        val profile = chat.authorId?.let(AccountRepository::getCachedProfile)
        val profileImage = profile?.image_data
        // Despite its name, this holds the cached profile name and is passed on as authorName.
        val profileImageUrl = chat.authorId?.takeIf { !isDirectMessageSelected }?.let { userId ->
            AccountRepository.getCachedProfile(userId)?.name
        }
        // Media fields are read from media first and then from attachment. With neither present,
        // aspect is "0.5f", completed is true and identifier is empty. Size and duration come only
        // from attachment and default to -1 and 0. saved is false while the write is still
        // pending. A missing timestamp becomes the current time.
        return UserChatMessage(
                id = this.id,
                authorId = chat.authorId ?: "",
                text = chat.body,
                timestamp = chat.timestamp?.toDate() ?: Date(),
                type = chat.type ?: "",
                deepLink = chat.deepLink ?: "",
                saved = !this.hasPendingWrites,
                media = ChatMedia(
                        aspect = this.chat.media?.aspect?.toString() ?: this.chat.attachment?.aspect?.toString()
                        ?: "0.5f",
                        completed = this.chat.media?.completed ?: this.chat.attachment?.completed
                        ?: true,
                        basePath = this.chat.media?.base_path ?: this.chat.attachment?.base_path ?: "",
                        identifier = this.chat.media?.identifier
                                ?: this.chat.attachment?.identifier ?: "",
                        imageData = this.chat.media?.imageData ?: this.chat.attachment?.imageData
                        ?: "",
                        size = this.chat.attachment?.size ?: -1L,
                        duration = this.chat.attachment?.duration ?: 0,
                ),
                staffId = chat.staffId,
                authorName = profileImageUrl,
                authorImage = trainerImageUrl,
                profileImage = profileImage,
                isBroadCastMode = !isDirectMessageSelected,
        )
    }


}
