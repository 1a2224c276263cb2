/*
 * Hosts the chat screen: on first creation it puts a paged chat fragment into the chat container
 * with a cleared back stack, and on closing it plays a slide-to-the-right exit animation. Its view
 * model is injected by Koin.
 */
package com.seltafen.fitness.chat

import android.os.Bundle
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.chat.legacy.viewmodel.ChatPagedFragmentViewModel
import com.seltafen.fitness.ui.chat.ChatPagedFragment
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class ChatActivity : BaseActivity<ChatPagedFragmentViewModel>(),
    FragmentNavigation {

    override val viewModel: ChatPagedFragmentViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a recreated activity the restored chat fragment stays.
        if (savedInstanceState == null) startWithClearBackStack(this, R.id.chatContainer, ChatPagedFragment.instance(true))
    }

    override fun finish() {
        super.finish()
        // Called after super.finish() so that this transition replaces the default exit animation.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }

    override fun getLayoutRes() = R.layout.activity_chat
}
