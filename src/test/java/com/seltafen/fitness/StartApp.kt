package com.seltafen.fitness

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README), not a test: mvn -B -q test -Dtest=StartApp [-Dstart.link=URL]. Prints the screen reached and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun start() {
        AppRun.stubs()
        val screen = AppRun.start(System.getProperty("start.link")?.takeIf { it.isNotBlank() })
        val png = File("target/start-screen.png").absoluteFile
        AppRun.screenshot(screen, png)
        println("Reached: " + AppRun.describe(screen))
        println("Screenshot: $png")
    }
}
