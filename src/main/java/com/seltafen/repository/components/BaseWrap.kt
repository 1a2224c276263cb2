/*
 * Lets code name the Wrap interface BaseWrap; both are one type.
 */
package com.seltafen.repository.components

typealias BaseWrap = Wrap
