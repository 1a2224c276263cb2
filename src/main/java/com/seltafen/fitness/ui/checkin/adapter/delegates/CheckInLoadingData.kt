package com.seltafen.fitness.ui.checkin.adapter.delegates

/**
 * Payload that only switches a photo's upload spinner.
 */
class CheckInLoadingData(val isLoading: Boolean)
