/*
 * Supplies configuration text by reading one bundled asset, whose name comes from a decoded
 * string, into a single String. It wraps the asset stream in an InputStreamReader and then a
 * BufferedReader. The result is null when the asset cannot be opened or reading fails.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IConfigAssist
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class AssetConfigReader : IConfigAssist {

    override fun readConfig(context: Context): String? {
        // read asset file
        var inputStream: InputStream? = null
        try {
            // A failure to open is only logged, which leaves inputStream null, so reading is
            // skipped and the method returns null.
            inputStream = context.assets.open(StringFog.decrypt(""))
        } catch (e: IOException) {
            e.printStackTrace()
        }

        var content: String? = null

        if (inputStream != null) {
            var isr: InputStreamReader? = null
            var br: BufferedReader? = null
            try {
                isr = InputStreamReader(inputStream)
                br = BufferedReader(isr)
                val sb = StringBuffer()
                // readLine strips line terminators, so an asset holding the lines "a" and "b"
                // yields "ab".
                var line = br.readLine()
                while (line != null) {
                    sb.append(line)
                    line = br.readLine()
                }
                content = sb.toString()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Each close sits in its own try, so a failing close does not stop the remaining
                // closes from running.
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                try {
                    isr?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                try {
                    br?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
        return content
    }

}
