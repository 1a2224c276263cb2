package com.seltafen.repository.components

/**
 * A document of the configs collection.
 */
abstract class ConfigWrap : Wrap
