package com.seltafen.fitness

import org.junit.runners.model.FrameworkMethod
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox

/**
 * RobolectricTestRunner that runs each test in a sandbox (class loader) of its own, as a fresh app process:
 * the app's Kotlin objects (repositories with the preferences and database they injected, caches such as
 * DataSingletonHolder) don't carry one test's user into the next.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    private var fresh = false

    override fun methodBlock(method: FrameworkMethod): Statement {
        val inner = super.methodBlock(method)
        return object : Statement() {
            override fun evaluate() {
                fresh = true
                try {
                    inner.evaluate()
                } finally {
                    fresh = false
                }
            }
        }
    }

    override fun getSandbox(method: FrameworkMethod): AndroidSandbox {
        if (!fresh) return super.getSandbox(method)
        fresh = false
        previous?.shutdown()
        val cache = cache()
        cache.clear()
        return super.getSandbox(method).also { cache.clear(); previous = it }
    }

    companion object {
        private var previous: AndroidSandbox? = null
    }

    private fun cache(): MutableMap<*, *> {
        val manager = RobolectricTestRunner::class.java.getDeclaredField("sandboxManager").apply { isAccessible = true }.get(this)
        return manager.javaClass.getDeclaredField("sandboxesByKey").apply { isAccessible = true }.get(manager) as MutableMap<*, *>
    }
}
