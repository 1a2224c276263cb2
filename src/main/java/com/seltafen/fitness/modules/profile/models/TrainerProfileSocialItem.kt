/*
 * A trainer profile social entry: a link and a name, either of which may be null.
 */
package com.seltafen.fitness.modules.profile.models

class TrainerProfileSocialItem(val link: String?, val name: String?)
