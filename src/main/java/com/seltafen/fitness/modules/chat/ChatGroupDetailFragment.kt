/*
 * Shows a chat group's details in a bottom sheet and lets the user mute or unmute it. The view
 * model comes from the shared Koin scope, so this sheet and its host read and change the same
 * group state. After the layout is inflated, an observer on chatGroupDetails fills in the image or
 * initials, name, description and mute switch on each emission. A switch tap only asks the view
 * model to toggle, and the switch shows the new state when chatGroupDetails emits again.
 */
package com.seltafen.fitness.modules.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.seltafen.fitness.modules.chat.legacy.viewmodel.ChatPagedFragmentViewModel
import com.seltafen.fitness.modules.profile.utils.keyToString
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.firstAndLastInitials
import com.seltafen.fitness.ui.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ChatGroupDetailFragment : BottomSheetDialogFragment() {

    val viewModel by sharedViewModel<ChatPagedFragmentViewModel>()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_chat_group_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is tied to viewLifecycleOwner, so it stops when the sheet's view is
        // destroyed and requireView() is not reached after that.
        viewModel.chatGroupDetails.observe(viewLifecycleOwner) { group ->
            if (group.groupImage.isNullOrEmpty()) {
                requireView().findViewById<AppCompatTextView>(R.id.placeholderInitials)
                    .setText(group.groupName.firstAndLastInitials())
            } else {
                Visibility(
                    false,
                    requireView().findViewById<AppCompatTextView>(R.id.placeholderInitials)
                )
                Visibility(true, requireView().findViewById<AppCompatImageView>(R.id.ivGroupImage))
                requireView().findViewById<AppCompatImageView>(R.id.ivGroupImage)
                    .loadImage(group.groupImage)
            }
            requireView().findViewById<AppCompatTextView>(R.id.groupNameTv).text = group.groupName
            requireView().findViewById<AppCompatTextView>(R.id.groupDescTv).text = group.groupDesc

            // The switch is checked when the group is not muted. Its label is then the
            // groupUnMuteCTA text, and it is groupMuteCTA when muted.
            requireView().findViewById<SwitchCompat>(R.id.muteSwitch).text = if (!group.isMute) {
                keyToString(requireContext(), "groupUnMuteCTA", R.string.groupUnMuteCTA)
            } else {
                keyToString(requireContext(), "groupMuteCTA", R.string.groupMuteCTA)
            }
            requireView().findViewById<SwitchCompat>(R.id.muteSwitch)
                .setChecked(!group.isMute)
        }
        // A click listener is used rather than a checked-change listener, so the setChecked call
        // in the observer does not start another toggle.
        requireView().findViewById<SwitchCompat>(R.id.muteSwitch).setOnClickListener {
            viewModel.toggleMute()
        }
    }
}
