/*
 * Holds a fixed keyword list built once in a lazily created singleton and answers exact-membership
 * checks against it.
 */
package com.gardavio.android.armada.sdk

import com.beauty.shooting.girl.StringFog

internal class KeywordFilter private constructor() {
    companion object {
        /**
         * With SYNCHRONIZED lazy init, concurrent first callers share one instance and the list is
         * filled only once.
         */
        val instance: KeywordFilter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            KeywordFilter()
        }
    }

    /**
     * The list is filled only in init and is not changed afterwards, so reads after construction
     * see a fixed list.
     */
    private val keywords: ArrayList<String> = ArrayList()

    init {
        keywords.apply {
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
            add(StringFog.decrypt(""))
        }
    }

    /**
     * Matching uses String equality, so it is exact and case-sensitive: substrings or text that
     * differs only in case do not match.
     */
    fun containsKeyword(keyword: String): Boolean {
        return keywords.contains(keyword)
    }
}
