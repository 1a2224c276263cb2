@file:JvmName("DumpKt")

package com.seltafen.fitness.support.utils

// Intentionally a no-op.
fun String.dump() {
}

// Intentionally a no-op.
fun String.dumpError() {
}
