/*
 * Wraps a Retrofit food-data API behind LiveData. Food details are fetched once per id and cached
 * in a map of MutableLiveData, and are fetched again only after a failure. Each search query gets
 * a fresh LiveData. Results arrive asynchronously through Retrofit callbacks as Resource values
 * holding either the body or the Throwable.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.model.fdc.FoodDetails
import com.seltafen.repository.model.fdc.FoodSearchResult

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object FDCRepository : BaseRemoteRepository<FoodDetails>() {

    private val API_KEY = "YOUR_FDC_API_KEY"
    /**
     * Joined into one comma-separated string, "Branded,Foundation", which every search sends as
     * its scope argument.
     */
    private val FDC_SCOPE = arrayOf("Branded", "Foundation").joinToString(",")

    /**
     * One LiveData per food id. Entries are never removed, so a successful result is reused for
     * the rest of the process.
     */
    private val foodsLiveData = HashMap<String, MutableLiveData<Resource<FoodDetails>>>()

    /**
     * Returns null when the id was never requested or its request is still pending.
     */
    fun getCachedData(id: String) = foodsLiveData[id]?.value
    fun getFoodDetails(id: String): LiveData<Resource<FoodDetails>> {
        // Fetch again only when nothing is cached yet or the cached result failed
        if (!foodsLiveData.containsKey(id) || foodsLiveData[id]?.value?.isSuccessful == false) {
            // A pending entry has a null value, so the failed-result check above is false. A
            // second call made while the request is in flight therefore reuses this entry instead
            // of sending another request.
            foodsLiveData[id] = MutableLiveData()
            fdcApi.getAsync(id, API_KEY).enqueue(object : Callback<FoodDetails> {
                override fun onResponse(call: Call<FoodDetails>, response: Response<FoodDetails>) {
                    response.body()?.let { foodsLiveData[id]?.value = Resource(it) }
                }

                override fun onFailure(call: Call<FoodDetails>, t: Throwable) {
                    // A stored failure makes the next getFoodDetails call for this id fetch again.
                    foodsLiveData[id]?.value = Resource(t)
                }
            })
        }
        // Never null here, because the entry either already existed or was created just above.
        return foodsLiveData[id]!!
    }

    fun query(query: String, page: Int, pageSize: Int): LiveData<Resource<FoodSearchResult>> {
        // Searches are not cached: each call creates its own LiveData and sends its own request.
        val liveData = MutableLiveData<Resource<FoodSearchResult>>()
        fdcApi.queryAsync(query, API_KEY, FDC_SCOPE, pageSize, page)
            .enqueue(object : Callback<FoodSearchResult> {
                override fun onResponse(call: Call<FoodSearchResult>, response: Response<FoodSearchResult>) {
                    response.body()?.let { liveData.value = Resource(it) }
                }

                override fun onFailure(call: Call<FoodSearchResult>, t: Throwable) {
                    liveData.value = Resource(t)
                }
            })
        return liveData
    }
}
