package com.seltafen.repository.components

/**
 * A document of the trainer's pages collection.
 */
abstract class BasePageWrap : Wrap
