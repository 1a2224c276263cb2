/*
 * Renders one batch of chat messages: the batch goes to the paged adapter, and its state decides
 * what else shows. Null means still loading, so the loader shows while the list, placeholder, top
 * date and FAB stay hidden. An empty batch shows the placeholder instead of the list, and a
 * non-empty batch shows the list with a floating date.
 */
package com.seltafen.fitness.modules.chat.legacy.view

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.paging.PagingData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.utils.keyToString
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.db.entities.UserChatMessage
import com.google.android.material.floatingactionbutton.FloatingActionButton

suspend fun AbstractChatPagedFragment.setupChatViewBlock(messages: List<UserChatMessage>?) {
    chatPagedAdapter.submitData(PagingData.from(messages ?: emptyList()))
    Visibility(!messages.isNullOrEmpty(), requireView().findViewById<RecyclerView>(R.id.rvChat))
    if (!messages.isNullOrEmpty()) {
        setFloatingDate(chatPagedAdapter)
    } else {
        requireView().findViewById<AppCompatTextView>(R.id.tv_top_time).setVisibility(View.GONE)
    }
    showLoading(messages == null)
    Visibility(
        messages != null && messages.isEmpty(),
        requireView().findViewById<AppCompatTextView>(R.id.placeholderTv),
        requireView().findViewById<AppCompatImageView>(R.id.placeholderIv)
    )
    if (messages == null || messages.isEmpty()) {
        requireView().findViewById<FloatingActionButton>(R.id.fab)?.hide()
    }
    // A null current user gets the generic no-messages text, the same as a non-support channel.
    if(UserRepository.getCurrentUser()?.getDmIsSupportChannel() == true){
        requireView().findViewById<AppCompatTextView>(R.id.placeholderTv)
            ?.setText(context?.keyToString("noMessageInSupportChannel", R.string.noMessageInSupportChannel))
    }else{
        requireView().findViewById<AppCompatTextView>(R.id.placeholderTv)
            ?.setText(getString(R.string.noMessagesToShowError))
    }
    // When item 0 is the first visible one, scrollBottom is set to true; a layout manager that is
    // not a LinearLayoutManager leaves the flag unchanged.
    if ((requireView().findViewById<RecyclerView>(R.id.rvChat)
            ?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() == 0
    ) {
        viewModel.scrollBottom = true
    }
}
