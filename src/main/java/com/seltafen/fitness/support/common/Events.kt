package com.seltafen.fitness.support.common

/**
 * Base of the events posted on FitnessEventBus, so one subscriber can receive them all.
 */
open class BaseEventClass

/**
 * A cast notification action: "playback", "rewind_10" or "forward_10".
 */
class CastEvent(val event: String) : BaseEventClass()

class DownloadFileEvent(val inProgress: Boolean) : BaseEventClass()

class HomeTabEvent(val launcherId: Int) : BaseEventClass()

class WorkoutDeleteEvent : BaseEventClass()

class ReloadData : BaseEventClass()

class UploadProfilePic(val fileName: String?) : BaseEventClass()
