/*
 * Base for comparison photo screens; Koin's sharedViewModel supplies a ComparisonPhotoViewModel
 * scoped to the host activity, so sibling fragments share one instance.
 */
package com.seltafen.fitness.modules.progress.view

import com.seltafen.fitness.modules.progress.viewmodel.ComparisonPhotoViewModel
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractComparisonPhotoFragment :
    BaseFragment<ComparisonPhotoViewModel>() {
    override val viewModel: ComparisonPhotoViewModel by sharedViewModel()
}
