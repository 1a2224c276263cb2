/*
 * Keeps the list of group chats the user belongs to in sync with Firestore. listenGroupChats takes
 * the user's membership map and keeps only the entries marked read. It then drops chats that are
 * no longer listed and requests documents for new ones. As each document arrives,
 * onDocumentSnapshot adds, replaces or removes that chat and republishes groupChatsLiveData.
 * partOfMap and deletePartOfMap carry membership state between these steps. toggleMute and
 * updateReadCount send changed memberships through MiscRepository.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.GroupChatsWrap
import com.seltafen.repository.data.GroupChats
import com.seltafen.repository.data.GroupPart
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

object GroupChatsRepository : BaseFireStoreRepository<GroupChatsWrap>() {

    private val _groupChatsLiveData = MutableLiveData<List<GroupChatsWrap>>()
    val groupChatsLiveData: LiveData<List<GroupChatsWrap>> = _groupChatsLiveData

    /**
     * Holds the chats currently shown. Every change publishes a copy of it as a list.
     */
    private val groupChatList = hashSetOf<GroupChatsWrap>()

    //Contains all active groups for which user is the part of.
    private val partOfMap = hashMapOf<String, GroupPart>()

    //Temp map filled temporary while groupMap is
    //updated and removed when "GroupChatWrap" is received
    private val deletePartOfMap = hashMapOf<String, GroupPart>()

    private fun groupChatsDoc(groupId: String): DocumentReference =
        fireStore.collection("groupChats").document(groupId)

    override fun list(remotePath: String): LiveData<Resource<List<GroupChatsWrap>>> {
        return collectionLiveData
    }

    /**
     * list of groups that the user is part of.
     */
    fun listenGroupChats(map: HashMap<String, GroupPart>) {
        // For example, a map of a with read=true and b with read=false leaves only a in partOfMap,
        // so chat b loses its observer and is dropped below.
        partOfMap.clear()
        partOfMap.putAll(map.filter { it.value.read == true })
        // Chats whose ids left the map lose their document observer before they are removed from
        // the list.
        groupChatList.map { it.id }.minus(partOfMap.keys).forEach { groupId ->
            removeWrapObserver(groupChatsDoc(groupId).path)
            groupChatList.removeAll { it.id == groupId }
        }
        groupChatList.removeAll { partOfMap[it.id]?.read != true }
        groupChatList.forEach {
            // Existing wraps take the new membership entry, so their mute and read counts follow
            // the latest map.
            it.groupPartOf = partOfMap[it.id] ?: it.groupPartOf
        }
        // Ids in the map but not yet in the list get a document request. Their wraps are added
        // later, in onDocumentSnapshot. An exception for one id is ignored, so the remaining ids
        // are still requested.
        partOfMap.keys.minus(groupChatList.map { it.id }.toSet()).forEach { groupId ->
            try {
                if (partOfMap[groupId]?.read == true) {
                    get(groupChatsDoc(groupId).path)
                }
            } catch (ignored: Exception) {
            }
        }
        _groupChatsLiveData.value = groupChatList.toList()
    }

    fun hasGroups(): Boolean = (partOfMap.isNotEmpty())

    fun isValidGroup(id: String): Boolean {
        // The trainer id counts as a valid group even without a membership entry.
        return id == preference.trainerId || partOfMap.keys.any { it == id }
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        // The base class handles the snapshot first. A deleted or unmappable document then stops
        // here.
        super.onDocumentSnapshot(remotePath, snapshot)
        val groupChats = snapshot?.toObject(GroupChats::class.java)

        if (snapshot == null || groupChats == null)//ignore if doc deleted
            return

        // Falls back to the parked entry, so a chat that was marked deleted and later restored
        // keeps its membership.
        val partOf = partOfMap[snapshot.id] ?: deletePartOfMap[snapshot.id]

        if (partOf != null) {
            val chatWrap = GroupChatsWrap(snapshot.id, remotePath, groupChats, partOf)
            // Removes the earlier wrap for this chat before deciding whether to add the new one.
            groupChatList.remove(chatWrap)

            if (chatWrap.groupChats.deleted != true) {//If group active then add to the groupList
                groupChatList.add(chatWrap)
                // For a restored chat, the parked membership moves back into partOfMap.
                deletePartOfMap.remove(chatWrap.id)?.let {
                    partOfMap[snapshot.id] = it
                }
            } else {
                // Membership is parked only if it was active. It is then removed, so hasGroups and
                // isValidGroup stop counting the chat.
                if (partOfMap.containsKey(snapshot.id)) {
                    deletePartOfMap[chatWrap.id] = partOf
                }
                partOfMap.remove(chatWrap.id)
            }
            _groupChatsLiveData.value = groupChatList.toList()
        }
    }

    fun toggleMute(groupId: String) {
        partOfMap[groupId]?.let {
            // Flips mute on the cached GroupPart in place, treating null as false, and sends that
            // entry to MiscRepository.
            MiscRepository.updateGroupPartOf(hashMapOf(groupId to it.apply {
                mute = !(mute ?: false)
            }))
        }
    }

    fun updateReadCount(groupId: String) {
        /*
          If the group is read, get the total messages in the group and update it as read count for
          the current user
         */
        partOfMap[groupId]?.let {
            val groupData = groupChatList.find { it.id == groupId }?.groupChats
            groupData?.let { gs ->
                if (it.read_count != gs.totalMessages) {
                    MiscRepository.updateGroupPartOf(hashMapOf(groupId to it.apply {
                        read_count = gs.totalMessages
                    }))
                }

            }
        }
    }

    fun clear() {
        // Observers are removed before the state is cleared. groupChatsLiveData keeps its last
        // published list.
        removeAllObservers()
        partOfMap.clear()
        groupChatList.clear()
    }
}
