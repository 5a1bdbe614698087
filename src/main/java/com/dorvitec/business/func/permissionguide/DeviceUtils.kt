/*
 * Reads a system property by name through reflection and returns an empty string when the lookup
 * fails.
 */
package com.dorvitec.business.func.permissionguide

import com.beauty.shooting.girl.StringFog
import java.lang.reflect.InvocationTargetException

object DeviceUtils {

    /**
     * 获取系统属性
     */
    fun getProperty(name: String): String {
        try {
            // The class and the single-String-parameter method are resolved reflectively. The
            // method is then invoked with the Class object as the receiver and the property name
            // as its argument.
            val clz = Class.forName(StringFog.decrypt(""))
            val m = clz.getDeclaredMethod(StringFog.decrypt(""), String::class.java)
            val result = m.invoke(clz, name)

            // A null result makes this cast throw, and none of the catch clauses below handles
            // that.
            return result as String
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }

        // Reached only after one of the four caught reflection failures.
        return ""
    }
}
