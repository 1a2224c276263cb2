/*
 * Marks rows of the older chat list by side and kind: sender or receiver, and text, image or link.
 * Each row is keyed by the message document id and an optional Firestore timestamp. Only the image
 * cells hold MediaData; the others carry nothing beyond the base fields.
 */
package com.seltafen.fitness.modules.chat.legacy.local.cells

import com.seltafen.fitness.modules.chat.legacy.local.MediaData
import com.seltafen.fitness.ui.cell.Cell
import com.google.firebase.Timestamp

/**
 * A chat row of the older cell-based list; referenceId is the message document id.
 */
abstract class BaseMessage(val referenceId: String, val timestamp: Timestamp?) : Cell

class SenderChatCell(referenceId: String, timestamp: Timestamp?) : BaseMessage(referenceId, timestamp)

class ReceiverChatCell(referenceId: String, timestamp: Timestamp?) : BaseMessage(referenceId, timestamp)

class SenderImageCell(referenceId: String, timestamp: Timestamp?, val media: MediaData) :
    BaseMessage(referenceId, timestamp)

class ReceiverImageCell(referenceId: String, timestamp: Timestamp?, val media: MediaData) :
    BaseMessage(referenceId, timestamp)

class SenderUrlCell(referenceId: String, timestamp: Timestamp?) : BaseMessage(referenceId, timestamp)

class ReceiverUrlCell(referenceId: String, timestamp: Timestamp?) : BaseMessage(referenceId, timestamp)
