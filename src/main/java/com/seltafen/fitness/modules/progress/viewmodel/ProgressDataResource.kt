package com.seltafen.fitness.modules.progress.viewmodel

import com.seltafen.fitness.support.common.Resource

/**
 * The latest result of one source of a measurement comparison.
 */
class ProgressDataResource(val type: ReferenceIdType, val resource: Resource<*>)
