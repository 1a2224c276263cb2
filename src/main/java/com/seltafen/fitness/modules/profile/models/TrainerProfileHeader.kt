/*
 * Trainer header fields, all nullable and unset until assigned after construction.
 */
package com.seltafen.fitness.modules.profile.models

class TrainerProfileHeader {
    var name: String? = null
    var title: String? = null
    var description: String? = null
    var image: String? = null
    var imageData: String? = null
}
