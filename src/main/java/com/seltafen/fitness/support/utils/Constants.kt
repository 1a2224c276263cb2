package com.seltafen.fitness.support.utils

object Constants {
    const val OS_NAME = "Android"
}
