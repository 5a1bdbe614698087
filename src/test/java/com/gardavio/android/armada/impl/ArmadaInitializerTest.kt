package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArmadaInitializerTest {
    @Test
    fun initializeHandsAMutableListOfEveryPlatformToTheManager() {
        val context = RuntimeEnvironment.getApplication()
        var platforms: Any? = null
        val armada = fake<IArmada> { m, args -> if (m.name == "initArmadaManager") platforms = args!![2]; null }
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        ArmadaInitializer.initialize(armada, context, context, fake<IArmadaDataCollector>(), fake<IUtility>())
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf("cms", "fb", "alv", "vg", "unt"), (platforms as ArrayList<*>).map { (it as IPlatform).getPlatformName() })
        assertSame(armada, ArmadaInitializer.sArmada)
        assertSame(context, ArmadaInitializer.getHostContext())
    }
}
