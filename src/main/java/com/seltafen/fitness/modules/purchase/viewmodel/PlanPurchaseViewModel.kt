/*
 * Drives a plan purchase screen: it loads the trainer's packs, filters them into display cells,
 * attaches Google Play product details to options sold as in-app purchases, runs a server pre-pay
 * check and reports billing states. getPackLiveData rebuilds packList and collects Play product
 * ids into skuList. Those ids are queried once the billing connection reports code 103, or at once
 * if it is already connected, and skuDetailsLiveData then writes the results into the cells and
 * republishes packLiveData. initInAppBilling must run before inAppBillingObserver and
 * skuDetailsLiveData can return non-null LiveData, and their switchMap bodies run only while those
 * results are observed.
 */
package com.seltafen.fitness.modules.purchase.viewmodel

import android.app.Activity
import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.seltafen.fitness.modules.purchase.cell.PlanOptionsCell
import com.seltafen.fitness.modules.purchase.cell.PlanPurchaseCell
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.api.repository.PaymentRepository
import com.seltafen.repository.components.PackWrap
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.core.AccountRepository
import com.seltafen.repository.core.PackRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.PackFilter
import com.seltafen.repository.data.PaymentGateway
import com.seltafen.repository.manager.InAppBillingManager
import com.seltafen.repository.model.payment.PaymentPrePayCheckRequest
import com.seltafen.repository.model.payment.PaymentPrePayCheckResponse
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Declared open so subclasses can reuse the protected prepareList filtering.
 */
open class PlanPurchaseViewModel(
    val app: Application,
    private val preference: AppPreference,
    private val paymentRepository: PaymentRepository
) : BaseScopeViewModel(app) {

    /**
     * Filled by getActivePaymentGateway. When a trainer has several accounts the later check wins,
     * so Razorpay beats PayPal, which beats Stripe; a trainer with both Stripe and PayPal accounts
     * gets PAYPAL.
     */
    var paymentGateway: PaymentGateway? = null
    val loader = MutableLiveData<Event<Boolean>>()
    /**
     * Shared by getPackLiveData, skuDetailsLiveData and setSKUs. Cells are changed in place when
     * skuDetail is assigned, so republishing the same list carries the new details.
     */
    private val packList = mutableListOf<PlanPurchaseCell>()
    /**
     * A null value here means the packs were never requested, which getPackLiveData uses to load
     * only once.
     */
    private val _packLiveData by lazy { MediatorLiveData<DataState<List<Cell>>>() }
    val packLiveData: LiveData<DataState<List<Cell>>> by lazy { _packLiveData }
    private val _packWrapLiveData by lazy { MediatorLiveData<DataState<List<PackWrap>>>() }
    val packWrapLiveData: LiveData<DataState<List<PackWrap>>> by lazy { _packWrapLiveData }
    private val trainerMediatorLiveData = MediatorLiveData<Resource<TrainerWrap>>()
    /**
     * Each result is paired with the option cell it was requested for, so the observer knows which
     * option to go on with.
     */
    private val _prePayCheckResponse: MutableLiveData<Event<Pair<DataState<PaymentPrePayCheckResponse>, Cell?>>> by lazy { MutableLiveData<Event<Pair<DataState<PaymentPrePayCheckResponse>, Cell?>>>() }
    val prePayCheckResponse by lazy { _prePayCheckResponse }
    /**
     * Assigned only after a non-null Firebase token arrives in getUserIdToken; call
     * isPlanOptionsInitialized before reading it, or the read throws.
     */
    lateinit var planOptionCell: PlanOptionsCell
    var isFromDeepLink: Boolean = false

    //In-App purchase
    private var inAppBillingManager: InAppBillingManager? = null
    val showLoadingLiveData = MutableLiveData<Boolean>()
    val showToastLiveData = MutableLiveData<String>()
    /**
     * Set when the billing state 103 arrives; it decides whether a fresh pack load can query SKUs
     * now or must wait for the connection.
     */
    private var isInAppBillingConnectionConnected = false
    private val skuList = ArrayList<String>()
    private val billingPopUpDialogLiveData = MutableLiveData<Pair<Boolean, String>>()
    private val skuDetailsLiveData = MutableLiveData<List<SkuDetails>>()
    /**
     * Latest details from Play, kept so prepareList can attach them to cells built after the query
     * returned.
     */
    private var skuDetails: List<SkuDetails>? = null

    init {
        loader.postValue(Event(false))
    }

    fun trainerLiveData(): MediatorLiveData<Resource<TrainerWrap>> {
        return trainerMediatorLiveData
    }

    fun getActivePaymentGateway() {
        // The source is removed before it is added because MediatorLiveData throws when one source
        // is added twice with different observers, and each call makes a new lambda.
        TrainerRepository.getCurrent()?.let { liveData ->
            trainerMediatorLiveData.removeSource(liveData)
            // The source only delivers while trainerLiveData() has an active observer, so
            // paymentGateway stays null until the screen observes it.
            trainerMediatorLiveData.addSource(liveData) {
                if (it.isSuccessful()) {
                    if (it.data()?.trainer != null && it.data()?.trainer?.stripeAccount != null) {
                        paymentGateway = PaymentGateway.STRIPE
                    }
                    if (it.data()?.trainer != null && it.data()?.trainer?.paypalAccount != null) {
                        paymentGateway = PaymentGateway.PAYPAL
                    }
                    if (it.data()?.trainer != null && it.data()?.trainer?.razorpayAccount != null) {
                        paymentGateway = PaymentGateway.RAZORPAY
                    }
                }
            }
        }
    }

    fun getPackLiveData() {
        // Only the first call loads; later calls leave the existing state in place.
        if (_packLiveData.value == null) {
            loader.postValue(Event(true))
            // The source is removed before it is added for the same reason as in
            // getActivePaymentGateway.
            PackRepository.getPackList()?.let { liveData ->
                _packLiveData.removeSource(liveData)
                _packLiveData.addSource(liveData) {
                    if (it.isSuccessful()) {
                        // Each successful emission rebuilds the list rather than appending to it.
                        packList.clear()
                        packList.addAll(prepareList(it.data()))
                        _packWrapLiveData.postValue(DataState.Success(it.data() ?: arrayListOf()))
                        for (up in packList) {
                            up.planOptions?.forEach {
                                if (it.planOption.playProductId().isNotEmpty()) {
                                    skuList.add(it.planOption.playProductId())
                                }
                            }
                        }
                        dump("SKUs $skuList")
                        // If no option has a Play id the list is published now. If billing is
                        // connected the SKUs are queried and skuDetailsLiveData publishes later.
                        // Otherwise the query waits for state 103 in inAppBillingObserver.
                        if (skuList.isEmpty()) {
                            _packLiveData.postValue(DataState.Success(packList))
                        } else if (isInAppBillingConnectionConnected) {
                            inAppBillingManager?.querySubsSKUs(skuList)
                        }
                    } else {
                        // A failed load is posted to both outputs so every observer leaves its
                        // loading state.
                        _packWrapLiveData.postValue(toFailureDataState(it.error()))
                        _packLiveData.postValue(toFailureDataState(it.error()))
                    }
                }
            }
        }
    }

    /**
     * Keeps active packs with at least one visible option, trims each pack to its visible options,
     * prefers in-app options, orders them and wraps them in cells sorted by pack index.
     */
    protected fun prepareList(
        packs: List<PackWrap>?
    ): List<PlanPurchaseCell> {
        val list = mutableListOf<PlanPurchaseCell>()
        packs?.let {
            // With no trainer loaded this is an empty string.
            val isVideoCallOnly: String =
                TrainerRepository.getTrainer()?.trainer?.enablePlanType ?: ""

            // Criteria for filtering packs, active status and applying pack filter
            val criteria = packs.filter { wrap ->
                wrap.pack.active == true && wrap.pack.price_opts.orEmpty().any { options ->
                    val shownForPlanType: Boolean = if (isVideoCallOnly == PackFilter.ALL.filter) {
                        options.isEnabled()
                    } else if (isVideoCallOnly == PackFilter.VID_ONLY.filter) {
                        options.active()&&null!=wrap.pack.videoCall || options.isInAppPurchaseEnabled()
                    } else options.isInAppPurchaseEnabled()
                    // When the user has noZeroCostBuy set, an option stays only if its effective
                    // price is non-zero. An option priced 50.0 with its discount enabled and
                    // discountedPrice 0.0 is dropped.
                    shownForPlanType&&(UserRepository.getCurrentUser()?.user?.noZeroCostBuy!=true||(!options.isDiscountEnabled()&&options.price()!=0.0)||(options.isDiscountEnabled()&&options.discountedPrice()!=0.0))
                }
            }

            // The same predicate runs again per option: the pack filter needs any option to pass,
            // and this keeps only those that pass, so the two copies must change together.
            list.addAll(
                criteria.map { pk ->
                    val planOptions =
                        pk.pack.price_opts.orEmpty().filter { options ->
                            val shownForPlanType: Boolean = if (isVideoCallOnly == PackFilter.ALL.filter) {
                                options.isEnabled()
                            } else if (isVideoCallOnly == PackFilter.VID_ONLY.filter) {
                                options.active()&&null!=pk.pack.videoCall || options.isInAppPurchaseEnabled()
                            } else options.isInAppPurchaseEnabled()
                            shownForPlanType&&(UserRepository.getCurrentUser()?.user?.noZeroCostBuy!=true||(!options.isDiscountEnabled()&&options.price()!=0.0)||(options.isDiscountEnabled()&&options.discountedPrice()!=0.0))
                        }.toMutableList()

                    // In-app options win when present. Options [web, IAP1, IAP2] become [IAP1,
                    // IAP2], and [web] stays unchanged.
                    if (planOptions.any { it.isInAppPurchaseEnabled() }) {
                        planOptions.retainAll { it.isInAppPurchaseEnabled() }
                    }

                    // Options are sorted by ascending day price only when the pack asks for
                    // best-value inference and there are two or more of them.
                    if (pk.shouldInferBestValue() && planOptions.size > 1) {
                        planOptions.sortBy {
                            it.dayPrice()
                        }
                    }

                    // Map the planOptions to PlanOptionsCell
                    val planOptionCells = planOptions.map {
                        // skuDetails is null until Play answers, so cells built earlier get their
                        // details from skuDetailsLiveData instead.
                        PlanOptionsCell(pk, it, skuDetails?.find { sk -> sk.sku == it.playProductId() })
                    }

                    // Create a new PlanPurchaseCell and return it
                    PlanPurchaseCell(pk, planOptionCells)
                }
            )
        }

        if (list.size > 1) {
            list.sortBy { it.packWrap.pack.index }
        }
        return list
    }

    fun isPlanOptionsInitialized() = this::planOptionCell.isInitialized

    /**
     * getIdToken(false) returns the cached token unless it has expired. The chosen cell is stored
     * only when the token is non-null, and the pre-pay check runs only when isPrePay is true.
     */
    fun getUserIdToken(planOptions: PlanOptionsCell, isPrePay: Boolean = false) {
        loader.postValue(Event(true))
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)
            ?.addOnSuccessListener { result ->
                result.token?.let { token ->
                    planOptionCell = planOptions
                    if (isPrePay) getPrePayCheck(token, planOptions)
                }
            }
            ?.addOnFailureListener {
                loader.postValue(Event(false))
                dump("PlanPurchaseViewModel getUserId $it")
            }
    }

    private fun getPrePayCheck(
        token: String,
        planOptions: PlanOptionsCell,
    ) {
        loader.postValue(Event(true))
        // Runs in the view model's own coroutine scope.
        launch {
            val deferred = paymentRepository.getPaymentPreCheckAsync(
                token,
                getPrePayCheckRequest(planOptions.packWrap.id, planOptions.planOption.id())
            )
            val result: Result<PaymentPrePayCheckResponse> = try {
                val response = deferred.await()
                if (response.isSuccessful) {
                    Result.Success(response.body(), response.code())
                } else {
                    // The error body is read once and then parsed in three formats; any parse that
                    // throws gives null, so one bad format does not stop the others.
                    val errorJson = response.errorBody()?.source()?.readUtf8()
                    Timber.e(errorJson)
                    val moshi = Moshi.Builder().build()
                    val defaultMessage = try {
                        moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorJson)?.message
                    } catch (e: Exception) {
                        null
                    }
                    val dynamicMessage = try {
                        // All field errors are flattened into one string:
                        // {"email":["taken"],"name":["blank"]} gives "taken, blank".
                        moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorJson)!!
                            .errors.values.flatten().joinToString(", ")
                    } catch (e: Exception) {
                        null
                    }
                    val jsonApiError = try {
                        moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorJson)
                    } catch (e: Exception) {
                        null
                    }
                    val errorList = jsonApiError?.errorList
                    // JSON:API errors take priority and are keyed by their source parameter, or ""
                    // when there is none; associate keeps the last detail when two share a key.
                    // Otherwise one "" entry holds the default, then the dynamic message, then "".
                    if (errorList != null) {
                        Result.Failure(
                            RequestException(
                                response.code(),
                                errorList.associate { (it.source?.parameter ?: "") to it.detail.capitalize() }
                            )
                        )
                    } else {
                        Result.Failure(
                            RequestException(
                                response.code(),
                                mapOf("" to (defaultMessage ?: dynamicMessage ?: ""))
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Connectivity problems are expected and not logged
                if (!(e is UnknownHostException || e is SocketException || e is SocketTimeoutException || e is TimeoutException || e is ConnectException)) {
                    Timber.tag("Network Request").e(e)
                }
                // Any exception, network or not, becomes a failure the observer can show.
                Result.Failure(e)
            }
            when (result) {
                is Result.Success -> {
                    loader.postValue(Event(false))
                    // A success with no body clears the loader but posts no response.
                    result.body?.let {
                        _prePayCheckResponse.postValue(Event(Pair(DataState.Success(it), planOptions)))
                    }
                }

                is Result.Failure -> {
                    loader.postValue(Event(false))
                    _prePayCheckResponse.postValue(
                        Event
                            (
                            Pair(toFailureDataState(result), planOptions)
                        )
                    )
                }

                else -> {}
            }
        }
    }

    /**
     * A user with no stored email is sent as an empty string.
     */
    private fun getPrePayCheckRequest(packId : String, pricingId : String) : PaymentPrePayCheckRequest{
        return PaymentPrePayCheckRequest(
            trainerId = preference.trainerId,
            email = UserRepository.getCurrentUser()?.user?.profile?.email ?: "",
            packId = packId,
            pricingId = pricingId
        )
    }

    /**
     * Starting the manager opens the connection; its progress arrives later as codes on
     * inAppStateLiveData.
     */
    fun initInAppBilling(activity: Activity) {
        inAppBillingManager = InAppBillingManager(activity)
        inAppBillingManager?.start()
    }

    fun isIAPOption(): Boolean {
        // An option is treated as in-app only when a cell is chosen and its Play id is non-empty.
        return isPlanOptionsInitialized() && planOptionCell.planOption.playProductId().isNotEmpty()
    }

    fun launchPurchaseFlow() {
        // Reads the lateinit cell, so a cell must be chosen first. A cell whose SKU details never
        // arrived gets the no_skus message through code 102.
        val skuDetails = planOptionCell.skuDetail

        if (skuDetails != null && inAppBillingManager != null) {
            inAppBillingManager?.launchPurchaseFlow(skuDetails)
        } else {
            billingPopUpDialogLiveData.postValue(Pair(false, msg(102)))
        }
    }

    fun inAppBillingObserver(): LiveData<Pair<Boolean, String>>? {
        dump("called inAppBillingObserver")
        // Returns null before initInAppBilling. Code 103 also queries any ids collected before the
        // connection finished, which covers packs that arrived first.
        return inAppBillingManager?.inAppStateLiveData?.switchMap { code ->
            when (code) {
                // Billing service connected
                103 -> {
                    loader.postValue(Event(false))
                    isInAppBillingConnectionConnected = true
                    if (skuList.isNotEmpty())
                        inAppBillingManager?.querySubsSKUs(skuList)
                }

                101 -> {
                    loader.postValue(Event(true))
                }

                100 -> {
                    loader.postValue(Event(false))
                }

                else -> {
                    loader.postValue(Event(false))
                    // A disconnect is not shown; every other code opens the dialog, and only OK
                    // reports success.
                    if (BillingClient.BillingResponseCode.SERVICE_DISCONNECTED != code) {
                        val status = code == BillingClient.BillingResponseCode.OK
                        val msg = msg(code)
                        billingPopUpDialogLiveData.postValue(Pair(status, msg))
                    }
                }
            }
            // Every emission maps to the same dialog LiveData, so observers keep receiving the
            // pairs posted into it.
            billingPopUpDialogLiveData
        }
    }

    fun skuDetailsLiveData(): LiveData<List<SkuDetails>>? {
        return inAppBillingManager?.skusLiveData
            ?.switchMap { skuDetails ->
                this.skuDetails = skuDetails
                skuDetails.forEach { skuDt ->
                    packList.forEach { up ->
                        up.planOptions?.firstOrNull { po ->
                            po.planOption.playProductId() == skuDt.sku
                        }?.skuDetail = skuDt
                    }
                }
                _packLiveData.postValue(DataState.Success(packList))
                skuDetailsLiveData
            }
    }

    fun setSKUs(plan: PlanPurchaseCell) {
        // Replaces the given cell's options with the enriched ones from the pack of the same id; a
        // cell with no match is left alone.
        packList.firstOrNull {
            it.packWrap.id == plan.packWrap.id
        }?.let {
            plan.planOptions = it.planOptions
        }
    }

    fun queryPurchases() {
        // Only the first purchase's token is sent for restoring. With no billing manager the run
        // branch just clears the loading flag.
        inAppBillingManager?.queryPurchases { billingResult, purchasesList ->
            showLoadingLiveData.postValue(false)
            if (BillingClient.BillingResponseCode.OK == billingResult.responseCode) {
                val listSize = purchasesList.size
                if (listSize > 0) {
                    AccountRepository.restorePurchases(
                        app.packageName,
                        purchasesList[0].purchaseToken
                    ) { _, _ ->
                        updateRestorePurchase()
                    }
                } else {
                    showToastLiveData.value = "There are no past purchases to restore."
                    UserRepository.updateRestorePurchase()
                }
            } else {
                showToastLiveData.value = "Service not available"
            }
        } ?: run {
            showLoadingLiveData.value = false
        }
    }

    fun updateRestorePurchase() {
        UserRepository.updateRestorePurchase()
    }

    /**
     * Turns Play billing response codes, plus the custom 102 for missing SKUs, into user-facing
     * strings; unknown codes get a generic message.
     */
    private fun msg(responseCode: Int): String {
        return when (responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> app.getString(R.string.user_cancelled)
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> app.getString(R.string.service_unavailable)
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> app.getString(R.string.feature_not_supported)
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> app.getString(R.string.billing_unavailable)
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> app.getString(R.string.item_unavailable)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> app.getString(R.string.item_already_owned)
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> app.getString(R.string.item_not_owned)
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> app.getString(R.string.service_disconnected)
            BillingClient.BillingResponseCode.OK -> app.getString(R.string.payment_success)
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> app.getString(R.string.service_timedout)
            102 -> app.getString(R.string.no_skus)
            else -> app.getString(R.string.something_went_wrong)
        }
    }

    /**
     * Closes the billing connection and drops the manager, so the inAppBillingManager calls made
     * after this do nothing.
     */
    override fun onCleared() {
        super.onCleared()
        inAppBillingManager?.end()
        inAppBillingManager = null
    }
}
