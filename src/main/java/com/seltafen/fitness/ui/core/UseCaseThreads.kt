package com.seltafen.fitness.ui.core

/**
 * Worker threads in each UseCase's pool.
 */
const val NUMBER_OF_THREADS = 4
