/*
 * Fragment base for session booking. It asks the shared view model for the weekly sessions, then
 * observes the loader, the week list and the book and reschedule responses, and passes the results
 * to the subclass through showMessage and onWeeksLoaded. Observers are bound to
 * viewLifecycleOwner, so they stop when the fragment's view is destroyed.
 */
package com.seltafen.fitness.modules.home.view

import android.view.View

import com.seltafen.fitness.modules.home.cell.BookSessionWeekCell
import com.seltafen.fitness.modules.home.viewmodel.BookSessionViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.core.BaseFragment

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractBookSessionFragment : BaseFragment<BookSessionViewModel>() {

    override val viewModel: BookSessionViewModel by sharedViewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
    }

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        // Registration waits until preparation is finished, so the view already exists when the
        // observers are bound to viewLifecycleOwner.
        registerViewModelObserver()
    }

    private fun registerViewModelObserver() {
        // The fetch is started before the observers are attached. Results still reach the
        // observers once they are registered, because LiveData delivers its latest value to new
        // active observers.
        viewModel.getWeeklySessionData()
        viewModel.loader.observe(viewLifecycleOwner, EventObserver {
            showLoading(it.first)
        })

        viewModel.mWeekDataList.observe(viewLifecycleOwner, EventObserver {
            onWeeksLoaded(it)
        })

        viewModel.mBookCallResponse.observe(viewLifecycleOwner, EventObserver {
            // A successful booking forwards the server's own status_code, while a failure uses
            // errorCode and falls back to 0 when it is null.
            if(it is DataState.Success) {
                showMessage(
                    it.data.message, it.data.success, it.data.status_code
                )
            }else if (it is DataState.Failure){
                showMessage(it.errorMessage,false,it.errorCode ?: 0)
            }
        })

        viewModel.mRescheduleCallResponse.observe(viewLifecycleOwner, EventObserver {
            if(it is DataState.Success) {
                // A successful reschedule does not pass a status code, so showMessage gets the
                // default 200.
                showMessage(it.data.message, it.data.success)
            }else if (it is DataState.Failure){
                showMessage(it.errorMessage,false,it.errorCode ?: 0)
            }
        })
    }

    abstract fun showMessage(message: String, isSuccess: Boolean, statusCode: Int = 200)

    abstract fun onWeeksLoaded(sessions : List<BookSessionWeekCell>)

}
