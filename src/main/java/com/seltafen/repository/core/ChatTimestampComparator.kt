/*
 * Sorts ChatWrap items by descending chat timestamp, because the arguments are compared in swapped
 * order.
 */
package com.seltafen.repository.core

import com.seltafen.repository.components.ChatWrap

class ChatTimestampComparator : Comparator<ChatWrap> {

    override fun compare(o: ChatWrap, o1: ChatWrap) =
        compareValues(o1.chat.timestamp, o.chat.timestamp)

}
