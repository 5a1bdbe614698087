package com.gardavio.android.armada.http

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CMDTest {
    @After
    fun clear() {
        System.clearProperty(CMD.BASE_PROPERTY)
    }

    @Test
    fun urlsFollowTheServerSetting() {
        assertEquals("http://127.0.0.1:8080/fun_conf", CMD.FUN_CONF.url)
        System.setProperty(CMD.BASE_PROPERTY, "http://localhost:9/api/")
        assertEquals("http://localhost:9/api/mtr_conf", CMD.MTR_CONF.url)
        System.setProperty(CMD.BASE_PROPERTY, "")
        assertNull(CMD.SW_CONF.url)
    }
}
