package com.seltafen.fitness.support.model.errorresponse

/**
 * Error body of the form {"message": "..."}.
 */
class DefaultErrorResponse(val message: String? = null)
