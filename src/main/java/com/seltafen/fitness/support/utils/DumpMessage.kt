package com.seltafen.fitness.support.utils

// Intentionally a no-op, like String.dump().
fun dump(message: String) {
}

// Intentionally a no-op, like String.dumpError().
fun dumpError(message: String) {
}
