/*
 * Shows a list of fitness trackers (Google Fit and Fitbit) and lets the user connect or disconnect
 * them, so that picking one while the other is linked first disconnects the other. The view model
 * inherited from the base class loads the list into the adapter through onConnectedAppLoaded, and
 * taps reach onAppSelected. A confirmed disconnect either just reports success or, when a target
 * type is passed along, goes on to connect that tracker. Each successful disconnect posts a
 * FitnessEvent, which this fragment receives while started and answers by reloading the list and
 * updating the profile's wearables.
 */
package com.seltafen.fitness.ui.userprofile.connectedapp

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.cell.ConnectedAppCell
import com.seltafen.fitness.modules.profile.cell.ConnectedAppReminderCell
import com.seltafen.fitness.modules.profile.view.userprofilefragments.AbstractConnectedAppFragment
import com.seltafen.fitness.support.common.BaseEventClass
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.ui.FitbitResultActivity
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.data.FitnessEvent
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.ui.userprofile.adapter.ConnectedAppAdapter
import com.seltafen.repository.fitbit.FitBitApiManager
import com.seltafen.fitness.ui.R as UiR
import com.dgates.app.R as AppR

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConnectedAppFragment : AbstractConnectedAppFragment() ,  FragmentNavigation {


    override fun getLayoutRes(): Int {
        return R.layout.fragment_connected_app
    }

    companion object {
        fun getInstance(): ConnectedAppFragment {
            return ConnectedAppFragment()
        }
    }

    /**
     * super runs first because both setup steps call requireView(). setupRecyclerView must also
     * run before the view model calls onConnectedAppLoaded, which touches the lateinit adapter.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupViews()
        setupRecyclerView()
    }

    override fun onStart() {
        super.onStart()
        // Events are received only between onStart and onStop. Any FitnessEvent posted while the
        // fragment is stopped is missed, so the list is not reloaded for it.
        FitnessEventBus.subscribe(this)
    }

    override fun onStop() {
        super.onStop()
        FitnessEventBus.unSubscribe(this)
    }

    private fun setupViews() {
        // The back arrow and title live inside the included header layout, so each is looked up
        // within R.id.header_layout rather than the fragment root.
        val backBtn = requireView().findViewById<View>(R.id.header_layout).findViewById<AppCompatImageView>(AppR.id.iv_back)
        backBtn?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                activity?.onBackPressed()
            }
        }

        val tvTitle = requireView().findViewById<View>(R.id.header_layout).findViewById<AppCompatTextView>(AppR.id.tv_title)
        tvTitle?.apply {
            visibility = View.VISIBLE
            text = getString(R.string.connectedApps)
        }
    }

    override fun statusBarColor(): Int {
        return R.color.white
    }

    /**
     * Reading this before setupRecyclerView assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAppAdapter: ConnectedAppAdapter

    private fun setupRecyclerView() {
        // Starts empty, and the list arrives later through onConnectedAppLoaded. The first lambda
        // handles taps on app rows and the second handles reminder changes.
        mAppAdapter = ConnectedAppAdapter(listOf(),{
            onAppSelected(it)
        },{
            onReminderChanged(it)
        })
        requireView().findViewById<RecyclerView>(R.id.rvConnectedApp)?.layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvConnectedApp)?.adapter = mAppAdapter
    }

    private fun onReminderChanged(item: ConnectedAppReminderCell) {
        viewModel.onReminderChanged(item)
    }

    private fun onAppSelected(item: ConnectedAppCell) {
        // The tapped tracker's own status is checked first. Example: tapping Google Fit while it
        // is not connected but Fitbit is authorized calls disconnectFitBit(GOOGLE_FIT). After the
        // user confirms and the view model succeeds, onFitbitDisconnected calls
        // connectApp(GOOGLE_FIT).
        when(item.type){
            FitnessTracker.GOOGLE_FIT->{
                if(GoogleFitApi.checkGoogleFitStatus(requireContext())){
                    disconnectGoogleFit()
                }else if(FitBitApiManager.isAuthorized()){
                    disconnectFitBit(item.type)
                }else{
                    connectGoogleFit()
                }
            }
            FitnessTracker.FITBIT->{
                if(FitBitApiManager.isAuthorized()){
                    disconnectFitBit()
                }else if(GoogleFitApi.checkGoogleFitStatus(requireContext())){
                    disconnectGoogleFit(item.type)
                }else{
                    connectFitBit()
                }
            }
        }
    }

    private fun connectApp(type: FitnessTracker){
        when(type){
            FitnessTracker.GOOGLE_FIT->{
                connectGoogleFit()
            }
            FitnessTracker.FITBIT->{
                connectFitBit()
            }
        }
    }

    private fun connectGoogleFit(){
        GoogleFitApi.initializedGoogleFit(requireActivity(), GoogleFitApi.GOOGLE_FIT_SETUP_REQUEST_CODE)
    }

    /**
     * A non-null type means "switch to this tracker after disconnecting", which uses the
     * alreadyConnected message. Null is a plain disconnect and uses disconnectDesc.
     */
    private fun disconnectGoogleFit(type: FitnessTracker?=null){
        val title=getString(UiR.string.alert)
        val description =if(type!=null) getString(UiR.string.alreadyConnected,getString(UiR.string.googleFit),getString(
            UiR.string.googleFit),getString(UiR.string.fitbit)) else getString(UiR.string.disconnectDesc,getString(UiR.string.googleFit))
        DialogPopup.setTitle(title).setMessage(description).setPositiveButtonText(getString(UiR.string.yes)){
            disconnectGoogleFitInternal(type)
        }.setNegativeButtonText(getString(UiR.string.no)).show(childFragmentManager)
    }


    private fun disconnectGoogleFitInternal(type: FitnessTracker?){
        // When a switch succeeds, no success dialog is shown: the event is posted and the target
        // tracker is connected at once. A plain disconnect shows a dialog and then posts the
        // event.
        GoogleFitApi.disconnectGoogleFit(requireActivity()).addOnCompleteListener { response ->
            if (response.isSuccessful) {
                if(type!=null){
                    FitnessEventBus.postEvent(FitnessEvent(FitnessTracker.GOOGLE_FIT))
                    connectApp(type)
                }else{
                    showDialog(getString(UiR.string.google_fit_disconnected))
                    FitnessEventBus.postEvent(FitnessEvent(FitnessTracker.GOOGLE_FIT))
                }
            } else {
                DialogPopup.setTitle(getString(UiR.string.alert)).setMessage(getString(UiR.string.google_fit_failed_disconnect))
                        .setNegativeButtonText(getString(UiR.string.okay)).show(childFragmentManager)
            }
        }
    }

    private fun showDialog(message: String){
        DialogPopup.setTitle(getString(UiR.string.alert)).setMessage(message)
            .setNegativeButtonText(getString(UiR.string.okay)).show(childFragmentManager)
    }
    private fun connectFitBit(){
        // FitbitResultActivity is started before the browser authorization flow opens.
        startActivity(Intent(requireActivity(), FitbitResultActivity::class.java))
        FitBitApiManager.startAuthorizationFlowInBrowser(requireActivity())
    }

    /**
     * Unlike Google Fit, the disconnect itself is handed to the view model, and its result comes
     * back through onFitbitDisconnected.
     */
    private fun disconnectFitBit(type: FitnessTracker?=null){
        val title=getString(UiR.string.alert)
        val description =if(type!=null) getString(UiR.string.alreadyConnected,getString(UiR.string.fitbit),getString(
            UiR.string.fitbit),getString(UiR.string.googleFit)) else getString(UiR.string.disconnectDesc,getString(UiR.string.fitbit))
        DialogPopup.setTitle(title).setMessage(description).setPositiveButtonText(getString(UiR.string.yes)){
            viewModel.disconnectFitBit(type)
        }.setNegativeButtonText(getString(UiR.string.no)).show(childFragmentManager)
    }

    override fun onConnectedAppLoaded(list: List<Cell>) {
        mAppAdapter.setItems(list)
        // The whole list is replaced, so every row is rebound rather than only the changed ones.
        mAppAdapter.notifyDataSetChanged()

    }

    override fun onFitbitDisconnected(response: Pair<Boolean, FitnessTracker?>) {
        // first tells whether the disconnect succeeded, and second is the tracker to connect next,
        // or null for a plain disconnect. The FITBIT event is posted in both success branches, but
        // not on failure.
        if(response.first){
            if(response.second!=null){
                connectApp(response.second!!)
            }else{
                showDialog( getString(R.string.fit_bit_disconnected))
            }
            FitnessEventBus.postEvent(FitnessEvent(FitnessTracker.FITBIT))
        }else{
            showDialog(getString(R.string.fit_bit_failed_disconnect))
        }
    }

    override fun onAttach(context: Context) {
        // The bottom navigation stays hidden for as long as this fragment is attached to a
        // HomeActivity, and detaching shows it again. Any other host activity is left untouched.
        super.onAttach(context)
        (activity as? HomeActivity)?.hideBottomNavigation()
    }

    override fun onDetach() {
        super.onDetach()
        (activity as? HomeActivity)?.showBottomNavigation()
    }

    /**
     * MAIN thread mode delivers the event on the main thread, so the view model calls run there.
     * Other BaseEventClass subtypes are ignored, and only FitnessEvent triggers a reload together
     * with a wearables update for event.tracker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun receiveFitnessEvent(event: BaseEventClass) {
        if (event is FitnessEvent) {
            viewModel.loadAvailableApps()
            viewModel.updateProfileWearables(event.tracker)
        }
    }
}
