package com.seltafen.fitness.chromecast

import androidx.mediarouter.app.MediaRouteDialogFactory

/**
 * Dialogs of the cast button: the device chooser, then the controller of a connected device.
 */
class CastMediaDialogFactory : MediaRouteDialogFactory()
