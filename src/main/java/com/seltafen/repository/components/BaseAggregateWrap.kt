package com.seltafen.repository.components

/**
 * A document of the user's aggregates collection.
 */
abstract class BaseAggregateWrap : Wrap
