/*
 * Booking states: value is stored in Booking.status, and displayValue is shown.
 */
package com.seltafen.repository.data

enum class BookingStatus(val value: String, val displayValue: String) {
    BOOKED("booked", "Booked"),
    CANCELLED("cancelled", "Cancelled"),
    MISSED("missed", "Missed"),
    COMPLETED("completed", "Completed")
}
