package com.gardavio.android.armada.sdk.impression

import com.beauty.shooting.girl.StringFog

class ImpressionConstants {
    companion object {
        @JvmField val STRING_1: String = StringFog.decrypt("")
        @JvmField val STRING_2: String = StringFog.decrypt("")
        @JvmField val STRING_3: String = StringFog.decrypt("")
        @JvmField val STRING_4: String = StringFog.decrypt("")
        @JvmField val STRING_5: String = StringFog.decrypt("")
        @JvmField val STRING_6: String = StringFog.decrypt("")
        @JvmField val STRING_7: String = StringFog.decrypt("")
        @JvmField val STRING_8: String = StringFog.decrypt("")
        @JvmField val STRING_9: String = StringFog.decrypt("")
        @JvmField val STRING_10: String = StringFog.decrypt("")
        @JvmField val STRING_11: String = StringFog.decrypt("")
        @JvmField val STRING_12: String = StringFog.decrypt("")
        @JvmField val STRING_13: String = StringFog.decrypt("")
        @JvmField val STRING_14: String = StringFog.decrypt("")
        @JvmField val STRING_15: String = StringFog.decrypt("")
        @JvmField val STRING_16: String = StringFog.decrypt("")
        @JvmField val STRING_17: String = StringFog.decrypt("")
        @JvmField val STRING_18: String = StringFog.decrypt("")
        @JvmField val STRING_19: String = StringFog.decrypt("")
        @JvmField val STRING_20: String = StringFog.decrypt("")
        @JvmField val STRING_21: String = StringFog.decrypt("")
        @JvmField val STRING_22: String = StringFog.decrypt("")
        @JvmField val STRING_23: String = StringFog.decrypt("")
        @JvmField val STRING_24: String = StringFog.decrypt("")
        @JvmField val STRING_25: String = StringFog.decrypt("")
        @JvmField val STRING_26: String = StringFog.decrypt("")
        @JvmField val STRING_27: String = StringFog.decrypt("")
        @JvmField val STRING_28: String = StringFog.decrypt("")

        private var storedValue: String = StringFog.decrypt("")

        fun getStoredValue(): String {
            return storedValue
        }

        fun createTableSql(): String {
            val columns = listOf(
                STRING_3, STRING_4, STRING_5, STRING_6, STRING_7, STRING_8, STRING_9,
                STRING_10, STRING_11, STRING_12, STRING_13, STRING_14, STRING_15, STRING_16,
                STRING_17, STRING_18, STRING_19, STRING_20, STRING_21, STRING_22, STRING_23,
                STRING_24, STRING_25, STRING_26, STRING_27, STRING_28
            )
            return "CREATE TABLE IF NOT EXISTS " + STRING_1 + " (" + STRING_2 +
                    " INTEGER PRIMARY KEY AUTOINCREMENT, " + columns.joinToString(", ") + ")"
        }
    }
}
