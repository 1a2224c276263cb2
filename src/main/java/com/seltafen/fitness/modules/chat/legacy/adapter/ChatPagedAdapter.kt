/*
 * Turns a paged stream of UserChatMessage rows into chat bubbles in a RecyclerView.
 * getItemViewType picks an integer for each row from its message type and from whether the current
 * user wrote it. onCreateViewHolder turns that integer into a layout and a holder class, and
 * onBindViewHolder casts the holder back by the same integer before binding the row with a flag
 * for showing a day header. All three methods share this numbering, so a new message kind needs a
 * matching case in each. A separate payload bind path updates only the seen marker on the user's
 * own bubbles.
 */
package com.seltafen.fitness.modules.chat.legacy.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.chat.legacy.adapter.viewholder.ReceivedPagedAttachmentViewHolder
import com.seltafen.fitness.modules.chat.legacy.adapter.viewholder.ReceivedPagedAudioViewHolder
import com.seltafen.fitness.modules.chat.legacy.adapter.viewholder.ReceivedPagedImageViewHolder
import com.seltafen.fitness.modules.chat.legacy.adapter.viewholder.ReceivedPagedTextViewHolder
import com.seltafen.fitness.modules.chat.legacy.adapter.viewholder.ReceivedPagedUnknownViewHolder
import com.seltafen.fitness.modules.chat.legacy.adapter.viewholder.ReceivedPagedVideoViewHolder
import com.seltafen.fitness.modules.chat.legacy.adapter.viewholder.SenderPagedAttachmentViewHolder
import com.seltafen.fitness.modules.chat.legacy.adapter.viewholder.SenderPagedAudioViewHolder
import com.seltafen.fitness.modules.chat.legacy.adapter.viewholder.SenderPagedImageViewHolder
import com.seltafen.fitness.modules.chat.legacy.adapter.viewholder.SenderPagedTextViewHolder
import com.seltafen.fitness.modules.chat.legacy.adapter.viewholder.SenderPagedUnknownViewHolder
import com.seltafen.fitness.modules.chat.legacy.adapter.viewholder.SenderPagedVideoViewHolder
import com.seltafen.fitness.modules.chat.legacy.local.MessageType
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.repository.db.entities.UserChatMessage

/**
 * Reads rows by index from snapshot(), which holds null for placeholders not yet loaded. userUId
 * decides which side a bubble sits on, while companyId and interactionListener are only handed
 * through to the holders.
 */
class ChatPagedAdapter(
    callback: DiffUtil.ItemCallback<UserChatMessage>,
    val companyId: String,
    private val userUId: String,
    private val interactionListener: ChatInteractionListener
) : PagingDataAdapter<UserChatMessage, RecyclerView.ViewHolder>(callback) {

    /**
     * Callbacks the holders raise on user actions. The adapter never calls them itself; it only
     * gives the same listener to every holder it builds.
     */
    interface ChatInteractionListener {
        fun onUnknownClicked(userChatMessage: UserChatMessage)
        fun onSaveClicked(userChatMessage: UserChatMessage, position: Int)
        fun onImageRetryClicked(userChatMessage: UserChatMessage, position: Int)
        /**
         * saveToStorage defaults to false, so callers that only open an attachment can leave it
         * out.
         */
        fun onAttachmentClicked(
            userChatMessage: UserChatMessage,
            saveToStorage: Boolean = false
        )

        fun onChatLongPress(userChatMessage: UserChatMessage)
        fun onImageClicked(userChatMessage: UserChatMessage)
        fun onChatDeepLinkAction(clickedUrl: String)
    }

    /**
     * Each branch inflates a layout without attaching it to the parent, because RecyclerView
     * attaches holders itself. It wraps the view in the holder class that onBindViewHolder and
     * updateSeen later cast to for that same number, and a mismatch there throws
     * ClassCastException. Received holders also get companyId.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Even numbers from 0 to 8 are the user's own text, image, attachment, video and audio
            // bubbles; the odd number just above each is the same kind written by someone else.
            0 -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            com.seltafen.fitness.ui.R.layout.listitem_sender_text,
                            parent,
                            false
                        )
                SenderPagedTextViewHolder(view, interactionListener)
            }

            1 -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            com.seltafen.fitness.ui.R.layout.listitem_receiver_text,
                            parent,
                            false
                        )
                ReceivedPagedTextViewHolder(companyId, view, interactionListener)
            }

            2 -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            com.seltafen.fitness.ui.R.layout.listitem_sender_image,
                            parent,
                            false
                        )
                SenderPagedImageViewHolder(view, interactionListener)
            }

            3 -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            com.seltafen.fitness.ui.R.layout.listitem_receiver_image,
                            parent,
                            false
                        )
                ReceivedPagedImageViewHolder(companyId, view, interactionListener)
            }

            4 -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            com.seltafen.fitness.ui.R.layout.listitem_sender_attachment,
                            parent,
                            false
                        )
                SenderPagedAttachmentViewHolder(view, interactionListener)
            }

            5 -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            com.seltafen.fitness.ui.R.layout.listitem_receiver_attachment,
                            parent,
                            false
                        )
                ReceivedPagedAttachmentViewHolder(companyId, view, interactionListener)
            }

            6 -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            com.seltafen.fitness.ui.R.layout.listitem_sender_video,
                            parent,
                            false
                        )
                SenderPagedVideoViewHolder(view, interactionListener)
            }

            7 -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            com.seltafen.fitness.ui.R.layout.listitem_receiver_video,
                            parent,
                            false
                        )
                ReceivedPagedVideoViewHolder(companyId, view, interactionListener)
            }

            8 -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            com.seltafen.fitness.ui.R.layout.listitem_sender_audio_attachment,
                            parent,
                            false
                        )
                SenderPagedAudioViewHolder(view, interactionListener)
            }

            9 -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            com.seltafen.fitness.ui.R.layout.listitem_receiver_audio_attachment,
                            parent,
                            false
                        )
                ReceivedPagedAudioViewHolder(companyId, view, interactionListener)
            }

            -1 -> {
                // -1 is an unrecognised message type written by someone else; -2 below is the same
                // for the user's own messages.
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            com.seltafen.fitness.ui.R.layout.listitem_receiver_unknown,
                            parent,
                            false
                        )
                ReceivedPagedUnknownViewHolder(companyId, view, interactionListener)
            }

            -2 -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            com.seltafen.fitness.ui.R.layout.listitem_sender_unknown,
                            parent,
                            false
                        )
                SenderPagedUnknownViewHolder(view, interactionListener)
            }

            else -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(
                            com.seltafen.fitness.ui.R.layout.listitem_receiver_unknown,
                            parent,
                            false
                        )
                SenderPagedTextViewHolder(view, interactionListener)
            }
        }
    }

    /**
     * With no payloads the full bind runs, since the base adapter forwards to the two-argument
     * onBindViewHolder. With payloads, only the user's own bubble types (0, 2, 4, 6, 8, -2) react,
     * and only when the first payload is a Boolean, which goes to updateSeen. Other rows and other
     * payload kinds get no bind at all and keep what they already showed.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            if (getItemViewType(position) == 0 || getItemViewType(position) == 2 || getItemViewType(
                    position
                ) == 4 || getItemViewType(position) == 8 || getItemViewType(position) == 6 || getItemViewType(
                    position
                ) == -2
            ) {
                // Only payloads[0] is inspected, so when several notifications are merged into one
                // bind, the later values are ignored.
                when (val payload = payloads[0]) {
                    is Boolean -> {
                        updateSeen(payload, position, holder)
                    }
                }
            }
        }
    }

    /**
     * Forwards the seen flag to the matching own-message holder. The cases here must cover the
     * same view types that the check in the three-argument onBindViewHolder lets through, or the
     * flag is silently dropped.
     */
    private fun updateSeen(
        shouldShow: Boolean,
        position: Int,
        holder: RecyclerView.ViewHolder
    ) {
        when (getItemViewType(position)) {
            0 -> {
                (holder as SenderPagedTextViewHolder).updateSeen(shouldShow)
            }

            -2 -> {
                (holder as SenderPagedUnknownViewHolder).updateSeen(shouldShow)
            }

            2 -> {
                (holder as SenderPagedImageViewHolder).updateSeen(shouldShow)
            }

            4 -> {
                (holder as SenderPagedAttachmentViewHolder).updateSeen(shouldShow)
            }

            6 -> {
                (holder as SenderPagedVideoViewHolder).updateSeen(shouldShow)
            }

            8 -> {
                (holder as SenderPagedAudioViewHolder).updateSeen(shouldShow)
            }
        }
    }

    /**
     * Every case passes snapshot().items[position], which may be null for a placeholder, together
     * with shouldAddDate for that position. The holder class is taken on trust from
     * getItemViewType, so the cast only holds while onCreateViewHolder pairs the same numbers with
     * the same classes.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> (holder as SenderPagedTextViewHolder).bind(
                snapshot().items[position],
                shouldAddDate(position)
            )

            -2 -> (holder as SenderPagedUnknownViewHolder).bind(
                snapshot().items[position],
                shouldAddDate(position)
            )

            1 -> (holder as ReceivedPagedTextViewHolder).bind(
                snapshot().items[position], shouldAddDate(
                    position
                )
            )

            2 -> (holder as SenderPagedImageViewHolder).bind(
                snapshot().items[position],
                shouldAddDate(position)
            )

            3 -> (holder as ReceivedPagedImageViewHolder).bind(
                snapshot().items[position], shouldAddDate(
                    position
                )
            )

            4 -> (holder as SenderPagedAttachmentViewHolder).bind(
                snapshot().items[position],
                shouldAddDate(position)
            )

            5 -> (holder as ReceivedPagedAttachmentViewHolder).bind(
                snapshot().items[position], shouldAddDate(position)
            )

            6 -> (holder as SenderPagedVideoViewHolder).bind(
                snapshot().items[position],
                shouldAddDate(position)
            )

            -1 -> (holder as ReceivedPagedUnknownViewHolder).bind(
                snapshot().items[position], shouldAddDate(position)
            )

            7 -> (holder as ReceivedPagedVideoViewHolder).bind(
                snapshot().items[position], shouldAddDate(
                    position
                )
            )

            8 -> (holder as SenderPagedAudioViewHolder).bind(
                snapshot().items[position],
                shouldAddDate(position)
            )

            9 -> (holder as ReceivedPagedAudioViewHolder).bind(
                snapshot().items[position], shouldAddDate(
                    position
                )
            )
        }
    }

    /**
     * Treats the item at position + 1 as the earlier message, so the list runs newest first.
     * Returns true when the current message starts a new day compared with that earlier one.
     */
    private fun shouldAddDate(position: Int): Boolean {
        var previousMessage: UserChatMessage? = null
        // Past the last loaded item the index throws. The exception is swallowed, so
        // previousMessage stays null and the oldest message always gets a date.
        try {
            previousMessage = snapshot().items[position + 1]
        } catch (e: Exception) {
        }
        // A null placeholder at position + 1 also lands in the fallback and returns true.
        if (previousMessage != null) {
            // Both dates are reduced to day-month-year text, so any two times within one calendar
            // day give equal strings and return false. Times of 23:59 and 00:01 on consecutive
            // days give different strings and return true. If the current item is a placeholder,
            // its string is null, which differs from any real date and also returns true.
            val previousMessageDate = previousMessage.date.getTimeInFormat("dd-MMM-yyyy")
            val currentMessageDate =
                snapshot().items[position]?.date?.getTimeInFormat("dd-MMM-yyyy")
            return previousMessageDate != currentMessageDate
        }
        return true
    }

    /**
     * A loaded row maps to a number by message kind and author. For example, an image whose
     * authorId equals userUId gives 2, and one from anyone else gives 3.
     */
    override fun getItemViewType(position: Int): Int {
        val chatMessage: UserChatMessage? = snapshot().items[position]

        // A placeholder falls back to the base adapter's type, which is 0, so it is created and
        // bound as a sender text bubble with a null item.
        if (chatMessage == null) {
            return super.getItemViewType(position)
        } else {
            // Only the stored type is lowercased, so a match needs the MessageType values to be
            // lowercase too. Any type that matches none of the five kinds falls through to the
            // unknown layouts.
            val messageType = chatMessage.type.lowercase()
            return when {
                messageType == MessageType.TEXT.value -> {
                    if (userUId != chatMessage.authorId)
                        1//sender is trainer
                    else
                        0
                }
                messageType == MessageType.IMAGE.value -> {
                    when {
                        userUId != chatMessage.authorId -> {
                            3
                        }
                        else -> 2
                    }
                }
                messageType == MessageType.VIDEO.value -> {
                    when {
                        userUId != chatMessage.authorId -> {
                            7
                        }
                        else -> 6
                    }
                }
                messageType == MessageType.AUDIO.value -> {
                    when {
                        userUId != chatMessage.authorId -> {
                            9
                        }
                        else -> 8
                    }
                }
                messageType == MessageType.ATTACHMENT.value -> {
                    when {
                        userUId != chatMessage.authorId -> {
                            5
                        }
                        else -> 4
                    }
                }
                else -> {
                    // Any other type string ends here: the user's own message gives -2 and anyone
                    // else's gives -1, matching the two unknown holders.
                    if (userUId != chatMessage.authorId)
                        -1//sender is trainer
                    else
                        -2
                }
            }
        }
    }
}
