package com.seltafen.fitness.ui.genericDelegates

/**
 * Partial update for a form row: only its unit text (inputType) changes.
 */
class MyPayload(val inputType: String)
