/*
 * Sets up what all the started-app tests share. A class-level hook starts the loopback server,
 * subclasses get the Application cast to CalletroApplication, and every test blocks for up to ten
 * seconds on its start load. goOffline lets a test drop the network afterwards.
 */
package com.calletro

import android.content.Context
import android.net.ConnectivityManager
import com.calletro.ui.loaders.CalletroApplication
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CdnStandIn
import java.util.concurrent.TimeUnit

/**
 * A test of the started app: the CDN stand-in runs before Robolectric starts the Application, and
 * each test begins once the start's data loading is done.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StartedAppTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startCdn() {
            CdnStandIn.start()
        }
    }

    protected val app = RuntimeEnvironment.getApplication() as CalletroApplication

    @Before
    fun awaitStartLoading() {
        assertTrue(app.dataLoading.blockingAwait(10, TimeUnit.SECONDS))
    }

    protected fun goOffline() {
        // With no active network info, connectivity checks in the app see no network.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }
}
