/*
 * Base for the app's activities: each intent that creates or reuses the activity is passed to the
 * OPA manager's processFCMMixData.
 */
package com.dorvitec.business.base

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dorvitec.business.wwkk

open class WKBaseActivity : AppCompatActivity() {

    /** Extra values recorded with this page's trace. */
    open val additionalPageInfo: Map<String, Any>?
        get() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wwkk.opa().processFCMMixData(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Uses the new intent directly, since without setIntent the activity's intent property
        // still returns the one it was created with.
        intent?.let { wwkk.opa().processFCMMixData(it) }
    }
}
