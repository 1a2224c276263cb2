// Stand-in for androidx.paging PagingDataAdapter: shows submitted PagingData through RecyclerView's AsyncListDiffer.
package androidx.paging

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

abstract class PagingDataAdapter<T : Any, VH : RecyclerView.ViewHolder>(
    diffCallback: DiffUtil.ItemCallback<T>
) : RecyclerView.Adapter<VH>() {

    private val differ = AsyncListDiffer(this, diffCallback)
    private var pending: CancellableContinuation<Unit>? = null

    /** Returns once the items are shown, or when a newer submission replaces them. Call on the main thread. */
    suspend fun submitData(pagingData: PagingData<T>) = suspendCancellableCoroutine<Unit> { continuation ->
        pending?.let { if (it.isActive) it.resume(Unit) }
        pending = continuation
        differ.submitList(pagingData.items) {
            if (continuation.isActive) continuation.resume(Unit)
        }
    }

    fun snapshot(): ItemSnapshotList<T> = ItemSnapshotList(differ.currentList)

    override fun getItemCount(): Int = differ.currentList.size
}
