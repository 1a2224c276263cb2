/*
 * Keeps the signed-in user's bookings from the trainer's booking subcollection in a shared
 * LiveData fed by a Firestore snapshot listener, and answers questions about them.
 * getCurrentUserBookings attaches the listener once through list, which builds the query, and each
 * snapshot passes through onCollectionSnapshot, which turns documents into BookingWrap objects and
 * publishes them. Most lookups read only the cached collectionLiveData, so they give null or zero
 * until a snapshot has arrived. removeAllObservers detaches the listeners and clears isBookingInit
 * so that the next getCurrentUserBookings call attaches a new one.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.extension.CalendarExtension.addField
import com.seltafen.fitness.support.extension.CalendarExtension.setField
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.repository.components.BookingWrap
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.data.Booking
import com.seltafen.repository.data.BookingStatus
import com.google.firebase.Timestamp
import com.google.firebase.firestore.QuerySnapshot

import java.util.Calendar
import java.util.Date

object BookingRepository : BaseFireStoreRepository<BookingWrap>() {

    /**
     * Guards against attaching a second snapshot listener; it is set in getCurrentUserBookings and
     * cleared in removeAllObservers.
     */
    var isBookingInit = false

    /**
     * These getters run their function on every access, so each read reflects the current cached
     * list rather than a stored value.
     */
    val currentUserBookings @JvmName("currentUserBookings") get() = getCurrentUserBookings()
    val latestUpcomingBooking @JvmName("latestUpcomingBooking") get() = getLatestUpcomingBooking()

    fun getCurrentUserBookings(): LiveData<Resource<List<BookingWrap>>>?
    {
        // The snapshot listener is attached only once, when the trainer is known. Later calls get
        // the shared collectionLiveData until removeAllObservers clears the flag.
        if (!isBookingInit)
        {
            // With no trainer this returns null and leaves isBookingInit false, so a later call
            // tries to attach again.
            return TrainerRepository
                    .getTrainer()?.subCollection(TrainerWrap.SubCollections.BOOKING)
                    ?.let {
                        isBookingInit = true
                        list(it)
                    }
        }
        else
            return collectionLiveData
    }

    override fun list(remotePath: String): LiveData<Resource<List<BookingWrap>>> {
        // An id such as "a:b" yields "b", an id with no colon is used whole, and a null id falls
        // back to an empty string.
        val userId = (preference.userId?.split(":")?.getOrNull(1)?: preference.userId?: "")
        val activeStartDateV1 = PlanRepository.activePlan?.plan?.startDate
        var query = fireStore.collection(remotePath)
                .whereEqualTo("uid", userId)
        // With an active plan, only bookings from midnight of the plan's start date onward are
        // queried, for example 00:00:00 on the parsed yyyyMMdd day.
        activeStartDateV1?.let {
            val startCalendar = Calendar.getInstance().apply {
                time = DateHelper.getDate(it, "yyyyMMdd")
                setField(Calendar.HOUR_OF_DAY, 0)
                setField(Calendar.MINUTE, 0)
                setField(Calendar.SECOND, 0)
            }
            query = query.whereGreaterThanOrEqualTo("time",startCalendar.time)
        }
        // The listener registration is kept in collectionObserver, and results reach
        // collectionLiveData through onCollectionSnapshot.
        collectionObserver = (query
                .addSnapshotListener(QueryEventListener(remotePath)))
        return collectionLiveData
    }

    override fun onCollectionSnapshot(
            remotePath: String, snapshot: QuerySnapshot?, ld: MutableLiveData<Resource<List<BookingWrap>>>) {
        val list: MutableList<BookingWrap> = mutableListOf()
        if (snapshot?.isEmpty!!) {
            ld.value = Resource(list)
        } else {
            for (document in snapshot.documents) {
                // withId attaches the Firestore document id to the deserialized Booking.
                val itemMap = document.toObject(Booking::class.java)?.withId(document.id)
                var wrap = BookingWrap(
                        document.id,
                        document.reference.path,
                        itemMap as Booking)
                // The raw "time" field replaces the deserialized value whenever it is stored as a
                // Timestamp.
                val ts : Timestamp? = document.data?.get("time") as? Timestamp?
                ts?.run { wrap.booking.time = this }
                (document.data?.get("clientTs") as? Timestamp)?.let {
                    // Only the presence of a clientTs Timestamp matters here, and its value is
                    // ignored.
                    wrap.booking.isClientTime = true
                }
                (document.data?.get("trainerTs") as? Timestamp)?.let {
                    wrap.booking.isTrainerTime = true
                }
                list.add(wrap)
            }
        }
        ld.value = Resource(list)
    }

    /**
     * A BOOKED booking counts as upcoming until duration plus end_buffer minutes (10 when no
     * config) after its start, e.g. a 45-minute session at 10:00 with buffer 10 stays upcoming
     * until 10:55.
     */
    fun hasUpcomingBooking(booking : List<BookingWrap>) :  Boolean
    {
        return booking.any {
            val cal = Calendar.getInstance().apply {
                val duration = it.booking.duration ?: 0
                addField(Calendar.MINUTE, -(duration + (ConfigRepository.getAppConfig()?.videoInfo?.end_buffer ?: 10)))
            }
            val isComing = it.booking.status == BookingStatus.BOOKED.value && it.booking.time?.toDate()?.let {
                it.after(cal.time)
            } ?: false
            isComing
        }
    }

    /**
     * Uses the same upcoming rule as hasUpcomingBooking but counts the matches in the given list.
     */
    fun getUpcomingBookingCount(booking: List<BookingWrap>): Int
    {
        return booking.count {
            val cal = Calendar.getInstance().apply {
                val duration = it.booking.duration ?: 0
                addField(Calendar.MINUTE, -(duration + (ConfigRepository.getAppConfig()?.videoInfo?.end_buffer ?: 10)))
            }
            val isComing = it.booking.status == BookingStatus.BOOKED.value && it.booking.time?.toDate()?.let {
                it.after(cal.time)
            } ?: false
            isComing
        }
    }

    /**
     * Keeps bookings on the selected calendar day, orders them by start time, then drops those
     * that are no longer upcoming under the duration-plus-buffer rule.
     */
    fun getBookingForDay(selectedDate: Date): List<BookingWrap>? {
        val selectedCal = Calendar.getInstance().apply {
            time = selectedDate
        }
        return collectionLiveData.value?.data()
                ?.filter {
                    DateHelper.isDateSame(selectedCal.time, it.booking.time?.toDate())
                }
                ?.sortedBy { it.booking.time }
                ?.filter {
                    val cal = Calendar.getInstance().apply {
                        val duration = it.booking.duration ?: 0
                        addField(Calendar.MINUTE, -(duration + (ConfigRepository.getAppConfig()?.videoInfo?.end_buffer ?: 10)))
                    }
                    val isComingOrOnGoing =
                            it.booking.status == BookingStatus.BOOKED.value && it.booking.time?.toDate()?.let {
                                it.after(cal.time)
                            } ?: false
                    isComingOrOnGoing
                }
    }
    
    /**
     * Returns the earliest booking by start time that is still BOOKED and within its
     * duration-plus-buffer window, or null if none is cached.
     */
    fun getLatestUpcomingBooking() : BookingWrap?
    {
       return collectionLiveData.value?.data()
               ?.sortedBy { it.booking.time }
               ?.firstOrNull {
                   val cal = Calendar.getInstance().apply {
                       val duration = it.booking.duration ?: 0
                       addField(Calendar.MINUTE, -(duration + (ConfigRepository.getAppConfig()?.videoInfo?.end_buffer ?: 10)))
                   }
                   val isComingOrOnGoing =
                           it.booking.status == BookingStatus.BOOKED.value && it.booking.time?.toDate()?.let {
                               it.after(cal.time)
                           } ?: false
                   isComingOrOnGoing
               }
    }

    /**
     * Matches the id and the upcoming rule together, so a finished or cancelled booking with that
     * id yields null.
     */
    fun getUpComingSessionById(bookingId: String) : BookingWrap?
    {
        return collectionLiveData.value?.data()
                ?.sortedBy { it.booking.time }
                ?.firstOrNull {
                    val cal = Calendar.getInstance().apply {
                        val duration = it.booking.duration ?: 0
                        addField(Calendar.MINUTE, -(duration + (ConfigRepository.getAppConfig()?.videoInfo?.end_buffer ?: 10)))
                    }
                    val isComingOrOnGoing =
                            it.id == bookingId && it.booking.status == BookingStatus.BOOKED.value && it.booking.time?.toDate()?.let {
                                it.after(cal.time)
                            } ?: false
                    isComingOrOnGoing
                }
    }

    // True while the current time lies between the session start and start + duration
    fun canDirectlyJoinSession(bookingId: String): Boolean
    {
        val session = getUpComingSessionById(bookingId)
        // The join window ends at start plus duration with no buffer, e.g. a 30-minute session at
        // 10:00 is joinable from 10:00 to 10:30.
        val bookingTime = session?.booking?.time?.toDate() ?: return false
        val bookingEndTime = Calendar.getInstance().apply {
            time = bookingTime
        }
        bookingEndTime.addField(Calendar.MINUTE, session?.booking?.duration ?: 0)

        return DateHelper.isDateTimeInBetween(Calendar.getInstance().time, bookingTime, bookingEndTime.time,true )
    }

    // Counts booked, non-trainer sessions between start and start + duration days
    fun getRemainingBookingFor(start: Calendar, duration: Int): Int {
        val cal = Calendar.getInstance().apply {
            time = start.time
            add(Calendar.DATE, duration)
        }
        val sorted = collectionLiveData.value?.data()
                ?.sortedBy { it.booking.time }
        // Both bounds are strict and the status check ignores case; a null isTrainerBooking still
        // counts as a client booking.
        val total = sorted?.filter {
            it.booking.status.equals(BookingStatus.BOOKED.value, true)
                    && (it.booking.time?.toDate()?.after(start.time) == true)
                    && (it.booking.time?.toDate()?.before(cal.time) == true)
                    && it.booking.isTrainerBooking != true
        }
        return total?.size ?: 0
    }

    fun getBookingById(bookingId: String) : BookingWrap?
    {
        return collectionLiveData.value?.data()?.firstOrNull {
            it.id == bookingId
        }
    }

    /**
     * Stamps clientCallEndTs with the current time on the booking document; nothing happens when
     * no trainer is known, and the update's result is not observed.
     */
    fun addSessionEndTimestamp(bookingId: String)
    {
        val path = TrainerRepository.getTrainer()?.subCollection(TrainerWrap.SubCollections.BOOKING)?.let {
            it + "/" + bookingId
        }
        path?.run {
            BookingRepository.fireStore.document(this)
                    .update("clientCallEndTs", Timestamp.now())
        }
    }

    override fun removeAllObservers() {
        super.removeAllObservers()
        super.removeListObserver()
        // Clearing the flag lets the next getCurrentUserBookings call build a fresh query, picking
        // up a changed user id or plan start date.
        isBookingInit = false

    }
}
