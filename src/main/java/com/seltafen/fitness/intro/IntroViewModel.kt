/*
 * Builds the intro home screen as one list of ordered cells, drawn from the home template, trainer
 * and user repositories, explore programs, Vimeo links, packs and bookings. getCells stores the
 * first home template in templatesWrap and runs makeCells to fill cellLD. getBookings, userName,
 * the Vimeo observer and the packs observer then edit cellLD by swapping, adding or removing
 * single cells, and each result is sorted by IntroCardOrder order. makeCells reads
 * exploreDataItem, so the programs rail appears only if fetchIntroPrograms finished before the
 * build. The FAQ, testimonial and transformation lists read the same templatesWrap, so they stay
 * empty until templates arrive.
 */
package com.seltafen.fitness.intro

import android.app.Application
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.home.cell.homeActivity.SessionHomeCell
import com.seltafen.fitness.modules.profile.utils.DurationType
import com.seltafen.fitness.modules.purchase.viewmodel.PlanPurchaseViewModel
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OrderedCell
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.api.repository.PaymentRepository
import com.seltafen.repository.components.BookingWrap
import com.seltafen.repository.components.PackWrap
import com.seltafen.repository.components.TemplatesWrap
import com.seltafen.repository.core.BookingRepository
import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.core.PackRepository
import com.seltafen.repository.core.TemplatesRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.core.VimeoRepository
import com.seltafen.repository.data.BookingStatus
import com.seltafen.repository.data.ExploreDataItem
import com.seltafen.repository.data.ExploreSetting
import com.seltafen.repository.data.HomeRail
import com.seltafen.repository.data.UserStateType
import com.seltafen.repository.data.vimeo.VimeoConfig
import com.seltafen.repository.model.explorehome.ExploreProgramListResponse
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * loader, app and the coroutine launch are used without being declared here, so they come from
 * PlanPurchaseViewModel; preference and paymentRepository go to that base class and are also kept
 * for this class's own use.
 */
class IntroViewModel(
    app: Application,
    private val preference: AppPreference,
    private val paymentRepository: PaymentRepository,
    private val exploreRepository: HomeExploreRepository
) : PlanPurchaseViewModel(app, preference, paymentRepository) {
    /**
     * Backing list for getCells and getBookings; makeCells, addLiveSessionCell and packsObserver
     * assign its value directly, so those paths must run on the main thread, while userName and
     * VimeoObserver use postValue.
     */
    private val cellLD = MutableLiveData<List<OrderedCell>>()
    val userNameLD = MutableLiveData<String>()
    /**
     * Once set, fetchIntroPrograms returns at once without a request; makeCells reads its items
     * for the programs rail.
     */
    var exploreDataItem: ExploreDataItem? = null
    /**
     * Last effective explore setting; checkExploreSettingsAndReload compares against it to skip
     * rebuilds when nothing changed.
     */
    var mExploreSettings: ExploreSetting? = null
    /**
     * Copied into every SessionHomeCell built by addLiveSessionCell; stays 0 until a caller sets
     * it.
     */
    var screenWidth: Int = 0

    /**
     * Gains a Vimeo config source only when a video link is not cached; as a MediatorLiveData it
     * feeds vimeoObserver only while it is itself observed.
     */
    val vimeoMediator = MediatorLiveData<Resource<VimeoConfig>>()
    /**
     * Gains the pack list source in makeCells; packsObserver runs only while this mediator is
     * observed.
     */
    val packsMediator = MediatorLiveData<Resource<List<PackWrap?>>>()

    val faqCells = MutableLiveData<List<Cell>>()
    val testimonialCells = MutableLiveData<List<Cell>>()
    val transformationCells = MutableLiveData<List<Cell>>()

    /**
     * Receives indexOf results, so -1 when the cell is absent and null when faqCells has no value.
     */
    val updateCellIndex = MutableLiveData<Int>()

    val introVideoReadMoreLD = MutableLiveData<Pair<String, String?>>()

    /**
     * First element of the home templates list; null until getCells gets a successful emission,
     * and every template-based builder adds nothing while it is null.
     */
    private var templatesWrap: TemplatesWrap? = null

    val vimeoObserver = VimeoObserver()

    fun getExploreRepository(): HomeExploreRepository {
        return this.exploreRepository
    }

    /**
     * Shows the loader, gets a Firebase ID token without forcing a refresh, and hands it to the
     * private overload; a missing user, a null token or a failed task each hide the loader.
     */
    fun fetchIntroPrograms() {
        if (exploreDataItem != null) {
            loader.postValue(Event(false))
            return
        }

        loader.postValue(Event(true))
        FirebaseAuth.getInstance()
            .currentUser?.getIdToken(false)?.addOnSuccessListener { res ->
                res.token?.let {
                    fetchIntroPrograms(it)
                } ?: loader.postValue(Event(false))
            }?.addOnFailureListener {
                loader.postValue(Event(false))
            } ?: loader.postValue(Event(false))
    }

    /**
     * Requests the program list in a coroutine filtered by trainer id, user type and explore
     * queries, turns the response into a Result, and on success stores the data in
     * exploreDataItem. Both outcomes only hide the loader. The cell list picks up the new data
     * only the next time makeCells runs.
     */
    private fun fetchIntroPrograms(token: String) {
        this.launch {
            val result = try {
                // With no current user the type falls back to LEAD and both explore queries are
                // passed as null.
                val userType = UserRepository.currentUser?.userType() ?: UserStateType.LEAD
                val (exploreQuery, priceRangeQuery) = UserRepository.currentUser?.getExploreApiQueries() ?: Pair(null, null)
                val request = exploreRepository.getScheduleProgramList(token, preference.trainerId, userType.value, exploreQuery, priceRangeQuery)
                val data = request.await()
                if (data.isSuccessful) {
                    Result.Success(data.body(), data.code())
                } else {
                    // The error body is read once and then tried against three error shapes; any
                    // parse failure yields null for that shape.
                    val errorData = data.errorBody()?.source()?.readUtf8()
                    Timber.e(errorData)
                    val moshi = Moshi.Builder().build()
                    val backupErr = try {
                        moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorData)?.message
                    } catch (ex: Exception) {
                        null
                    }

                    val dynamicError = try {
                        // Flattens every field's messages into one string, e.g. errors
                        // {email:[taken], name:[short, bad]} become "taken, short, bad".
                        moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorData)?.errors?.values?.flatten()?.joinToString(", ")
                    } catch (ex: Exception) {
                        null
                    }

                    val err = try {
                        moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorData)
                    } catch (ex: Exception) {
                        null
                    }

                    // A JSON:API error list wins and becomes parameter to capitalised detail, with
                    // a blank key when an error has no source parameter; associate keeps the last
                    // detail for a repeated parameter. Otherwise a single blank-key entry holds
                    // the default message, then the dynamic message, then an empty string.
                    if (err?.errorList != null) {
                        Result.Failure(RequestException(data.code(), err.errorList!!.associate { e ->
                            (e.source?.parameter
                                ?: "") to e.detail.capitalize()
                        }))
                    } else {
                        Result.Failure(
                            RequestException(
                                data.code(), mapOf(
                                    "" to (backupErr ?: dynamicError
                                    ?: "")
                                )
                            )
                        )
                    }
                }
            } catch (ex: Exception) {
                // Connection and timeout failures become a Failure without logging; any other
                // exception is logged under the "Network Request" tag first.
                when (ex) {
                    is UnknownHostException,
                    is SocketException,
                    is SocketTimeoutException,
                    is TimeoutException,
                    is ConnectException -> Result.Failure(ex)

                    else -> {
                        Timber.tag("Network Request").e(ex)
                        Result.Failure(ex)
                    }
                }
            }
            when (result) {
                is Result.Success<ExploreProgramListResponse> -> {
                    loader.postValue(Event(false))
                    exploreDataItem = result.body?.data
                }

                is Result.Failure -> {
                    loader.postValue(Event(false))
                }
            }
        }
    }

    fun getCells(): LiveData<List<OrderedCell>> {
        // Every successful emission with data rebuilds the cells; an empty template list sets
        // templatesWrap to null, so makeCells then adds only the non-template cells. A failed
        // emission leaves cellLD unchanged, and every call builds a new switchMap.
        return Transformations.switchMap(TemplatesRepository.getHomeTemplates()) {
            if (it.isSuccessful) {
                it.data()?.let { data ->
                    templatesWrap = data.firstOrNull()
                    makeCells()
                }
            }
            cellLD
        }
    }

    fun getBookings(): LiveData<List<OrderedCell>>? {
        return Transformations.switchMap(
            BookingRepository.getCurrentUserBookings() ?: return null
        ) { resource ->
            if (resource.isSuccessful) {
                resource.data()?.let {
                    addLiveSessionCell(it)
                }
            }
            cellLD
        }
    }

    fun faqCells() {
        val list = mutableListOf<Cell>()
        // Only the first FAQ layout is read; an item needs enabled true plus a non-empty question
        // and answer. With no template or no FAQ layout an empty list is posted.
        templatesWrap?.template?.templateLayouts?.firstOrNull { it.type == IntroType.FAQ.value }?.templateItems?.let {
            it.forEach { item ->
                if (item.enabled == true && item.question.isNullOrEmpty().not() && item.answer.isNullOrEmpty().not()) {
                    val cell = FAQItemCell(item.question, item.answer, false)
                    list.add(cell)
                }
            }
        }
        faqCells.postValue(list)
    }

    fun updateFaqItem(cell: Cell) {
        // indexOf matches by equals, so the cell passed in must be equal to one held in faqCells.
        updateCellIndex.postValue(faqCells.value?.indexOf(cell))
    }

    private fun buildTestimonialCells(): List<Cell> {
        val list = mutableListOf<Cell>()
        // Keeps enabled items only; the layout's own enabled flag is not checked here, while
        // makeCells checks it before calling.
        templatesWrap?.template?.templateLayouts?.firstOrNull { it.type == IntroType.TESTIMONIALS.value }?.templateItems?.let {
            it.forEach { item ->
                if (item.enabled == true) {
                    val cell = TestimonialItemCell(
                        item.testimonial,
                        item.userProfile?.url,
                        item.user_name,
                        item.instagramHandle,
                        item.userTitle
                    )
                    list.add(cell)
                }
            }
        }

        // A single testimonial is flagged to fill the width; with two or more none is.
        if (list.size == 1) (list.firstOrNull() as? TestimonialItemCell)?.fillWidth = true

        return list
    }

    fun testimonialCells() {
        testimonialCells.postValue(buildTestimonialCells())
    }

    private fun buildTransformationCells(): List<Cell> {
        val list = mutableListOf<Cell>()
        // Same rules as the testimonial builder: only enabled items, and the layout flag is left
        // to makeCells.
        templatesWrap?.template?.templateLayouts?.firstOrNull { it.type == IntroType.TRANSFORMATION.value }?.templateItems?.let {
            it.forEach { item ->
                if (item.enabled == true) {
                    val cell = TransformationItemCell(
                        item.description,
                        item.title,
                        item.userProfilePic?.url,
                        item.userName,
                        item.instagramLink,
                        item.userTitle, item.images
                    )
                    list.add(cell)
                }
            }
        }

        // A lone transformation cell is flagged to fill the width.
        if (list.size == 1) (list.firstOrNull() as? TransformationItemCell)?.fillWidth = true

        return list
    }

    fun transformationCells() {
        transformationCells.postValue(buildTransformationCells())
    }

    fun userName(): LiveData<String> {
        // Posts the profile name, or the email when the name is null or empty. Once onboarding is
        // complete it removes the first COMPLETE_ONBOARDING item cell from cellLD by posting an
        // edited copy.
        return Transformations.switchMap(UserRepository.getCurrent()) {
            if (it.isSuccessful) {
                val user = it.data()?.user?.profile?.name.run {
                    if (this.isNullOrEmpty()) it.data()?.user?.profile?.email else this
                }
                userNameLD.postValue(user)

                if (it.data()?.user?.isOnboardingComplete == true) {
                    val profileCell =
                        cellLD.value?.filterIsInstance<IntroItemCell>()
                            ?.filter {
                                it.type == IntroType.COMPLETE_ONBOARDING
                            }?.getOrNull(0)

                    if (profileCell != null) {
                        cellLD.postValue(cellLD.value?.toMutableList()?.apply {
                            removeAt(indexOf(profileCell))
                        })
                    }
                }
            }
            userNameLD
        }
    }

    fun introVideoReadMore(): Unit? {
        // Returns null when there is no template or video layout and Unit otherwise; the pair is
        // posted only when the layout is enabled, with null heading or subheading replaced by
        // empty strings.
        return templatesWrap?.template?.templateLayouts?.firstOrNull { it.type == IntroType.VIDEO.value }?.let {
            if (it.enabled == true) {
                introVideoReadMoreLD.postValue(Pair(it.heading ?: "", it.subHeading ?: ""))
            }
        }
    }

    private fun makeCells() {
        // Builds a fresh list on each call, so adding order does not matter, because the final
        // sortedBy on order decides placement. Only the first session cell from the previous value
        // is carried over.
        val list = arrayListOf<OrderedCell>()

        // The header comes from the first enabled hero item with a heading, subheading or any
        // non-empty image URL, plus the banner CTA. An enabled layout with no such item, or a
        // disabled layout, falls back to the trainer splash text. With no hero layout at all there
        // is no header.
        templatesWrap?.template?.templateLayouts?.firstOrNull { it.type == IntroType.HERO_SLIDER.value }?.let {
            if (it.enabled == true) {
                val images = it.imageUrls?.filter { it.url.isNullOrEmpty().not() }
                val data = it.templateItems?.firstOrNull { item ->
                    item.enabled == true && (item.heading.isNullOrEmpty().not() || item.subHeading.isNullOrEmpty().not()
                            || images.isNullOrEmpty().not())
                }

                if (data != null) {
                    val cta = templatesWrap?.template?.introHomeConfig?.bannerCta
                    list.add(
                        IntroHeaderCell(
                            IntroCardOrder.HEADER.order,
                            data.heading,
                            data.subHeading,
                            images,
                            cta?.buttonTitle,
                            cta?.link
                        )
                    )
                } else {
                    trainerTitleAndSubtitle(list)
                }
            }else {
                trainerTitleAndSubtitle(list)
            }
        }

        // Type "video" uses the template's first media entry. Other types treat the last path
        // segment of videoUrl as a Vimeo id: a path ending in /12345 gives "12345". A cached link
        // is used at once; otherwise the raw URL is shown and the config fetch is attached so
        // vimeoObserver can replace it.
        templatesWrap?.template?.templateLayouts?.firstOrNull { it.type == IntroType.VIDEO.value }?.let {
            if (it.enabled == true) {
                if (it.videoType == "video") {
                 val videoUrl =  templatesWrap?.template?.media?.firstOrNull()
                    if(videoUrl != null) {
                        // The layout thumbnail wins when its URL is non-empty; otherwise the media
                        // entry's thumbnail is used.
                        val thumbnailUrl = if(it.thumbnail.run { this?.url.isNullOrEmpty() } ) videoUrl.thumbnailUrl else it.thumbnail?.url
                        IntroVideoCell(IntroCardOrder.VIDEO_CARD.order, it, videoUrl.url, thumbnailUrl)
                    } else {
                        IntroVideoCell(IntroCardOrder.VIDEO_CARD.order, it, null, null)
                    }
                } else {
                    val videoId = it.videoUrl?.let { url -> Uri.parse(url) }?.lastPathSegment
                    if (videoId != null) {
                        val link = VimeoRepository.getCachedLink(videoId)
                        if (link != null) {
                            IntroVideoCell(IntroCardOrder.VIDEO_CARD.order, it, link)
                        } else {
                            vimeoMediator.addSource(
                                VimeoRepository.getVimeoConfig(videoId),
                                vimeoObserver
                            )
                            IntroVideoCell(
                                IntroCardOrder.VIDEO_CARD.order,
                                it,
                                it.videoUrl,
                                it.thumbnail?.url
                            )
                        }
                    } else {
                        IntroVideoCell(
                            IntroCardOrder.VIDEO_CARD.order,
                            it,
                            it.videoUrl,
                            it.thumbnail?.url
                        )
                    }
                }
            }else null
        }?.let {
            list.add(it)
        }

        templatesWrap?.template?.templateLayouts?.firstOrNull { it.type == IntroType.ABOUT_ME.value }?.let {
            if (it.enabled == true) {
                // Adds nothing while the trainer is not loaded. The title prefers name, then
                // heading, then the trainer profile name; the description prefers subHeading over
                // the trainer's about text.
                TrainerRepository.trainer?.trainer?.let { trainer ->
                    list.add(
                        IntroTitleCell(
                            IntroCardOrder.ABOUT_ME_TITLE.order,
                            app.applicationContext.keyToString(
                                "aboutMe",
                                R.string.aboutMe
                            )
                        )
                    )
                    val title = if (it.name.isNullOrEmpty()) it.heading ?: trainer.profile?.name else it.name
                    val description = if (it.subHeading.isNullOrEmpty()) trainer.profile?.about else it.subHeading
                    val url = it.templateItems?.getOrNull(0)?.url
                    val cell = IntroAboutMeCell(
                        order = IntroCardOrder.ABOUT_ME.order,
                        title = title,
                        description = description,
                        url = url
                    )
                    list.add(cell)
                }
            }
        }

        // Set once the template-driven plans item is added, so the fallback plans item below is
        // not added twice.
        var shouldShowPlan = false

        TrainerRepository.trainer?.trainer?.let{
            val paySettings = UserRepository.currentUser?.getExploreHomeRailType()
            // Plans need Android payments on, a homePlanType other than "none", a rail setting
            // that is null or BOTH, and an enabled EXPLORE_PLAN layout. The packs title appears
            // only if a pack list LiveData exists, and the packs rail itself is added later by
            // packsObserver.
            if(it.payment_enabled_android_v2 == true && it.homePlanType != "none"
                && (paySettings == null || paySettings == HomeRail.BOTH.value) ){
                templatesWrap?.template?.templateLayouts?.firstOrNull { layout ->
                    layout.type == IntroType.EXPLORE_PLAN.value && layout.enabled == true
                }?.let {
                    PackRepository.getPackList()?.let { pl ->
                        list.add(
                            IntroTitleCell(
                                IntroCardOrder.PLAN_PACKS_TITLE.order,
                                it.heading ?: "",
                                )
                            )
                        packsMediator.addSource(pl, packsObserver)
                    }
                    list.add(
                        IntroItemCell(
                            IntroCardOrder.EXPLORE_PLANS.order,
                            IntroType.EXPLORE_PLAN,
                            null,
                            title = app.getString(R.string.explorePlansTitle)
                        )
                    )
                    shouldShowPlan = true
                }
            }

            exploreDataItem?.items?.let {
                // Programs need a non-empty item list and a rail setting of PROGRAMS or BOTH, so a
                // null setting shows plans but not programs.
                if (it.isNotEmpty() && (paySettings == HomeRail.PROGRAMS.value || paySettings == HomeRail.BOTH.value)) {
                    val programs = templatesWrap?.template?.introHomeConfig?.programs

                    list.add(
                        IntroTitleCell(
                            IntroCardOrder.PROGRAMS_TITLE.order,
                            programs?.headingText ?: app.getString(R.string.browsePrograms)
                        )
                    )
                    val browsePrograms =
                        UserRepository.currentUser?.getExploreHomeTrialWoCtaConfig()
                    // Missing duration values become 0 and an empty type; the empty type matches
                    // no branch in getDuration, so the duration text is empty. Every item gets the
                    // single-item flag when the rail holds one program.
                    list.add(
                        IntroProgramsCell(
                            IntroCardOrder.PROGRAMS_RAIL.order,
                            it.map { item ->
                                IntroProgramsItemCell(
                                    item.id,
                                    item.title,
                                    getDuration(item.duration ?: 0, item.durationType ?: ""),
                                    item.desc,
                                    item.thumbnail,
                                    item,
                                    it.size == 1
                                )
                            },
                            browsePrograms?.link,
                            browsePrograms?.ctaTitleLocalized
                        )
                    )
                }
            }
        }

        // With payments on but the template section skipped for any reason, a plain plans entry is
        // still added.
        if (TrainerRepository.trainer?.trainer?.payment_enabled_android_v2 == true && !shouldShowPlan) {
            list.add(
                IntroItemCell(
                    IntroCardOrder.EXPLORE_PLANS.order,
                    IntroType.EXPLORE_PLAN,
                    null,
                    title = app.keyToString(
                        "explorePlans",
                        R.string.explorePlansTitle
                    )
                )
            )
        }


        // Also added when there is no current user, because the comparison is against true.
        if (UserRepository.currentUser?.user?.isOnboardingComplete != true) {
            list.add(
                IntroItemCell(
                    IntroCardOrder.COMPLETE_PROFILE.order,
                    IntroType.COMPLETE_ONBOARDING,
                    null,
                    title = app.keyToString(
                        "completeOnboarding",
                        R.string.completeProfile
                    )
                )
            )
        }

        // Keeps the first session cell so a rebuild does not drop an already booked session;
        // otherwise the connect cell takes that slot.
        val savedCell = cellLD.value?.firstOrNull { it is SessionHomeCell }
        if (savedCell != null) {
            list.add(savedCell)
        } else list.add(connectTrainerCell())


        // Title and rail are added only when the layout is enabled and at least one item survives
        // the builder's filter.
        templatesWrap?.template?.templateLayouts?.firstOrNull { it.type == IntroType.TRANSFORMATION.value }?.let {
            if (it.enabled == true) {
                val cells = buildTransformationCells()
                if (cells.isNotEmpty()) {
                    list.add(
                        IntroTitleCell(
                            IntroCardOrder.TRANSFORMATIONS_TITLE.order,
                            app.getString(R.string.transformationStories),
                            true
                        )
                    )
                    list.add(
                        TransformationRailCell(
                            IntroCardOrder.TRANSFORMATIONS_RAIL.order,
                            cells,
                            cells.size == 1
                        )
                    )
                }
            }
        }

        templatesWrap?.template?.templateLayouts?.firstOrNull { it.type == IntroType.TESTIMONIALS.value }?.let {
            if (it.enabled == true) {
                val cells = buildTestimonialCells()
                if (cells.isNotEmpty()) {
                    list.add(
                        IntroTitleCell(
                            IntroCardOrder.TESTIMONIALS_TITLE.order,
                            app.getString(R.string.testimonials),
                            true
                        )
                    )
                    list.add(
                        TestimonialRailCell(
                            IntroCardOrder.TESTIMONIALS_RAIL.order,
                            cells,
                            cells.size == 1
                        )
                    )
                }
            }
        }

        templatesWrap?.template?.templateLayouts?.firstOrNull { it.type == IntroType.FAQ.value }?.let {
            if (it.enabled == true) {
                list.add(
                    IntroItemCell(
                        IntroCardOrder.FAQ.order,
                        IntroType.FAQ,
                        null,
                        title = app.getString(R.string.faqs)
                    )
                )
            }
        }

        // The "More" heading appears when the FAQ item or the complete-profile item is present.
        if (list.any {
                it is IntroItemCell && (it.order == IntroCardOrder.FAQ.order || it.order== IntroCardOrder.COMPLETE_PROFILE.order)
            }){
            val title = app.getString(R.string.moreSectionTitle)
            list.add(
                IntroTitleCell(
                    IntroCardOrder.MORE_TITLE.order,
                    title.capitalize()
                )
            )
        }

        // Both branches sort by order and assign; with an earlier list, a connect cell is dropped
        // when a session cell is present.
        if (!cellLD.value.isNullOrEmpty()) {

            if(list.any { it is SessionHomeCell }) {
                val idx = list.indexOfFirst { it is IntroConnectCell }
                if (idx > -1) {
                    list.removeAt(idx)
                }
            }
            cellLD.value = list.sortedBy { it.order }
        } else {
            cellLD.value = list.sortedBy { it.order }
        }

    }

    private fun trainerTitleAndSubtitle(list: ArrayList<OrderedCell>) {
        // Adds a header only when the trainer's localized splash title or subtitle is non-empty;
        // no trainer means no header.
        TrainerRepository.trainer?.trainer?.let {
            if (it.landingPageInfo?.splashTitleLocalized.isNullOrEmpty()
                    .not() || it.landingPageInfo?.splashSubTitleLocalized.isNullOrEmpty().not()
            ) {
                list.add(
                    IntroHeaderCell(
                        order = IntroCardOrder.HEADER.order,
                        title = it.landingPageInfo?.splashTitleLocalized,
                        description = it.landingPageInfo?.splashSubTitleLocalized
                    )
                )
            }
        }
    }

    /**
     * Days keep their number; weeks divide by 7 and months by 30 with integer division, e.g. WEEK
     * 10 gives 1 and MONTH 90 gives 3. A month count divisible by 12 shows years: MONTH 360 gives
     * 12, then 1 year. MONTH 20 gives 0, which also passes the modulo check, so 0 years. Unknown
     * types return an empty string.
     */
    private fun getDuration(duration: Int, durationType: String): String {
        var durationText = ""
        if (durationType == DurationType.DAYS.value) {
            durationText =
                app.resources.getQuantityString(
                    R.plurals.day_data_plurals,
                    duration,
                    duration.toString()
                )
        } else if (durationType == DurationType.WEEK.value) {
            val mDuration = (duration / 7)
            durationText =
                app.resources.getQuantityString(
                    R.plurals.week_data_plurals,
                    mDuration,
                    mDuration.toString()
                )
        } else if (durationType == DurationType.MONTH.value) {
            val mDuration = (duration / 30)
            durationText =
                if (mDuration % 12 == 0) {
                    app.resources.getQuantityString(
                        R.plurals.year_data_plurals,
                        (mDuration / 12),
                        (mDuration / 12).toString()
                    )
                } else {
                    app.resources.getQuantityString(
                        R.plurals.month_data_plurals,
                        mDuration,
                        mDuration.toString()
                    )
                }
        }
        return durationText
    }

    fun getSessionCell(): SessionHomeCell? {
        // Returns the first session cell in the current list, or null when there is none or cellLD
        // has no value.
        return cellLD.value?.filterIsInstance<SessionHomeCell>()?.firstOrNull()
    }

    fun isBookingFree(): Boolean {
        // True when the trainer's intro-free feature is on or the user finished onboarding.
        return TrainerRepository.trainer?.trainer?.features?.introFree == true || UserRepository.currentUser?.user?.isOnboardingComplete == true
    }

    private fun connectTrainerCell(): IntroConnectCell {
        // The second argument is true only when video calling is enabled and the intro call count
        // is above 0.
        TrainerRepository.trainer?.trainer?.let {
            if (it.features?.video_calling == true) {
                val ex = (it.features?.introCall ?: 0) > 0
                return IntroConnectCell(IntroCardOrder.CONNECT_TO_TRAINER.order, ex)
            }
        }
        return IntroConnectCell(IntroCardOrder.CONNECT_TO_TRAINER.order, false)
    }

    /**
     * For each booking whose status is not cancelled (case-insensitive), the end is the start plus
     * duration plus the config end buffer (default 10 minutes). A booking is kept when the current
     * time is before that end, or when DateHelper.isToday rejects it. E.g. start 18:00, duration
     * 45 min, buffer 10 min ends at 18:55: kept at 18:50, dropped at 19:00.
     */
    private fun addLiveSessionCell(bookingWraps: List<BookingWrap>) {
        val list = mutableListOf<SessionHomeCell>()
        bookingWraps.forEach {
            if (it.booking.status?.lowercase() != BookingStatus.CANCELLED.value.lowercase()) {
                val calendar = Calendar.getInstance().apply {
                    // A booking without a time is treated as starting now.
                    time = it.booking.time?.toDate() ?: Date()
                }

                // Uses a fresh instance whose hour, minute and second are set through
                // CalendarExtension from further fresh instances.
                val currentTimeInstance = Calendar.getInstance().apply {
                    with(CalendarExtension) {
                        setField(
                            Calendar.HOUR_OF_DAY,
                            Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                        )
                        setField(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE))
                        setField(Calendar.SECOND, Calendar.getInstance().get(Calendar.SECOND))
                    }
                }

                with(CalendarExtension) {
                    calendar.addField(
                        Calendar.MINUTE,
                        (it.booking.duration ?: 0) + (ConfigRepository.getAppConfig()?.videoInfo?.end_buffer
                            ?: 10)
                    )
                }

                if (!DateHelper.isToday(currentTimeInstance.timeInMillis) || currentTimeInstance.time.before(
                        calendar.time
                    )
                ) {
                    list.add(
                        SessionHomeCell(
                            it.id,
                            it.booking.time ?: Timestamp.now(),
                            it.booking.duration ?: -1,
                            true, IntroCardOrder.CONNECT_TO_TRAINER.order,
                            screenWidth,
                            showsHomeCardPattern = TrainerRepository.trainer?.trainer?.appConfig?.showsHomeCardPattern ?: true
                        )
                    )
                }
            }
        }

        // Every session cell shares the CONNECT_TO_TRAINER order, and sortedBy is stable, so
        // bookings keep their incoming order. Old session cells are swapped for the new ones. When
        // any session exists the first connect cell is removed; when none does, a connect cell is
        // added if one is missing.
        val data = if (list.size > 1) list.sortedBy { it.order } else list
        val oldCells = (cellLD.value ?: mutableListOf()).toMutableList()
        oldCells.removeAll { it is SessionHomeCell }
        oldCells.addAll(data)
        if(data.isNotEmpty()) {
            val idx = oldCells.indexOfFirst { it is IntroConnectCell }
            if (idx > -1) {
                oldCells.removeAt(idx)
            }
        } else {
            if(oldCells.none { it is IntroConnectCell}) {
                oldCells.add(connectTrainerCell())
            }
        }
        cellLD.value = oldCells.sortedBy { it.order }
    }

    fun onUserUpdate() {
        // User and trainer updates share one path, so both rebuild only when the effective explore
        // setting changes.
        checkExploreSettingsAndReload()
    }

    fun onTrainerUpdate() {
        checkExploreSettingsAndReload()
    }

    private fun checkExploreSettingsAndReload() {

        // A user override beats the trainer setting; the comparison below uses the type's equals.
        val userExploreSettings = UserRepository.currentUser?.user?.overrides?.explore_settings
        val trainerExploreSettings = TrainerRepository.trainer?.trainer?.explore_settings

        val exploreSettings = userExploreSettings ?: trainerExploreSettings

        if(mExploreSettings == exploreSettings) return

        // The new setting is stored even when no cells exist yet, so a later call with the same
        // setting will not rebuild.
        this.mExploreSettings = exploreSettings

        if(cellLD.value.isNullOrEmpty()) return

        makeCells()
    }

    /**
     * Set and read by callers; nothing in this class reads them.
     */
    var selectedTestimonialItem: TestimonialItemCell? = null
    var selectedTransformationItem: TransformationItemCell? = null

    inner class VimeoObserver : Observer<Resource<VimeoConfig>> {
        /**
         * Changes the first video cell in place, setting its url to the playable link on success
         * and null otherwise, then reposts the same list so observers redraw.
         */
        override fun onChanged(t: Resource<VimeoConfig>?) {
            if (cellLD.value != null) {
                (cellLD.value?.filterIsInstance<IntroVideoCell>()?.firstOrNull())?.let {
                    it.url = if (t?.isSuccessful == true) t.data()?.playableLink else null
                }
                cellLD.postValue(cellLD.value)
            }
        }
    }

    private val packsObserver = Observer<Resource<List<PackWrap?>>>{
        // Only a successful, non-empty pack list acts. It works on a copy of the current cells,
        // replaces any earlier packs cell, and keeps only featured packs when homePlanType is
        // "featured". prepareList is not declared here and comes from the base class.
        if(it.isSuccessful) {
            if(!it.data().isNullOrEmpty()) {
                val list = arrayListOf<OrderedCell>()
                cellLD.value?.let {
                    list.addAll(it)
                }
                list.find { it is IntroPacksCell }?.let {
                    list.remove(it)
                }
                val homePlanType = TrainerRepository.trainer?.trainer?.homePlanType
                val cell = IntroPacksCell(
                    IntroCardOrder.PLAN_PACKS_RAIL.order,
                    prepareList(it.data()!!.filterNotNull())
                        .filter { p -> if (homePlanType == "featured") p.packWrap.pack.featured == true else true },
                )
                // A single remaining pack is flagged to fill the width; an empty filtered list
                // still adds the rail cell.
                if (cell.packs.size == 1) {
                    cell.packs.first().fillWidth = true
                }
                list.add(cell)
                if(list.size>1) list.sortBy { it.order }
                cellLD.value = list
            }
        }
    }

}
