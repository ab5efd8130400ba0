package com.cleversolutions.example

import com.cleversolutions.runLoopers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric as the example's host: starts [ExampleActivity] and runs its loopers until it
 * finishes. Run: mvn -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        check(runLoopers { activity.isFinishing }) { "The example did not see all its events" }
    }
}
