/*
 * Shows one goal step as a header and title text above a vertical list of tiles, filled in through
 * the overridden onGetStartedChanged and onGetStartedListUpdated hooks. A Success state stores the
 * response and writes its step title and description into the header views. A Failure state shows
 * its error message as a toast. Each list update builds a new TileAdapter, with this activity as
 * both of its listeners. The Next button opens OnBoardingActivity.
 */
package com.seltafen.fitness.ui.onboarding

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.model.GetStartedGoalResponse
import com.seltafen.fitness.modules.profile.onboarding.view.AbstractGetStartedGoalActivity
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.onboarding.adapter.TileAdapter

@Deprecated("This class is obsolete now")
class GetStartedGoalActivity : AbstractGetStartedGoalActivity(), TileAdapter.ItemButtonClick,
    TileAdapter.OnTileItemEdited {

    /**
     * Assigned only on a Success state, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GetStartedGoalResponse
    /**
     * Replaced with a new adapter on each list update rather than being updated in place.
     */
    lateinit var rvAdapter: TileAdapter

    override fun getLayoutRes(): Int = R.layout.get_started_goal_activity

    /**
     * Lifecycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<AppCompatImageButton>(R.id.btnNext).setOnClickListener {
            val intent = Intent(this, OnBoardingActivity::class.java)
            // This activity is not finished, so going back from OnBoardingActivity returns here.
            startActivity(intent)
        }
    }

    override fun onGetStartedChanged(dataState: DataState<GetStartedGoalResponse>) {
        // States that are neither Success nor Failure fall through, and nothing happens for them.
        if (dataState is DataState.Success) {
            this.response = dataState.data
            initializeHeaders()
        } else if (dataState is DataState.Failure) {
            showLongToast(dataState.errorMessage)
        }
    }

    override fun onGetStartedListUpdated(list: List<Cell>) {
        rvAdapter = TileAdapter(list, this, this)
        // The layout manager is set again on every update and is vertical and not reversed.
        findViewById<RecyclerView>(R.id.rvTileWithImage).layoutManager =
            LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvTileWithImage).adapter = rvAdapter
    }

    private fun initializeHeaders() {
        // Both header texts come from response.step, which was stored just before this call.
        findViewById<AppCompatTextView>(R.id.tvHeader).text = response.step.title
        findViewById<AppCompatTextView>(R.id.tvHeaderDesc).text = response.step.desc
    }

    override fun onItemClick(position: Int, isUserAdded: Boolean) {
    }

    override fun onItemEdited(value: String, pos: Int, oldValue: String) {
    }

    override fun onItemAdd(value: String) {
    }

    override fun onAddTextChanged(value: String) {
    }

    override fun onItemDelete(pos: Int) {
    }

    override fun onCurrentTileSelected(pos: Int) {
    }
}
