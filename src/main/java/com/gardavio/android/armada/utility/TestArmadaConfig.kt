/*
 * Implements ITestArmadaConfig with no members of its own.
 */
package com.gardavio.android.armada.utility

import com.gardavio.android.armada.api.ITestArmadaConfig

class TestArmadaConfig : ITestArmadaConfig
