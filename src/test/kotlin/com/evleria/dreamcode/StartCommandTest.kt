/*
 * Runs RoboMain in a separate JVM on the test class path and checks that it exits with code 0
 * within five minutes, having written a PNG that is not empty to the given path.
 */
package com.evleria.dreamcode

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The README's start command: RoboMain starts the app in its own JVM and writes a screenshot. */
class StartCommandTest {
    @Test
    fun startWritesTheFirstScreen() {
        // The old file is deleted first, so a leftover from an earlier run cannot pass the length
        // check.
        val out = File("target/start-command-test.png").absoluteFile.apply { delete() }
        // surefire.test.class.path is read first, with java.class.path used when that property is
        // absent.
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The -D option reaches Robolectric because RoboMain binds the system properties into its
        // injector.
        val process = ProcessBuilder(java, "-cp", classPath, "-Drobolectric.usePreinstrumentedJars=false",
            RoboMain::class.java.name, out.path).inheritIO().start()
        assertTrue(process.waitFor(5, TimeUnit.MINUTES))
        assertEquals(0, process.exitValue())
        assertTrue(out.length() > 0)
    }
}
