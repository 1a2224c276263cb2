package com.seltafen.repository.components

/**
 * A document of the trainer's misc collection.
 */
abstract class BaseMiscWrap : Wrap
