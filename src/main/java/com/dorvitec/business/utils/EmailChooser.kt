/*
 * Lets the user send feedback by email through an installed mail app. Construction queries the
 * package manager for activities matching a fixed intent, records their applications and prepares
 * a bottom sheet grid of them. show() then picks a path by how many apps were found. Each path
 * ends in sendEmail, which builds the subject and a body of device and app details, then starts
 * the chosen package directly. The setters must be called before sendEmail, because it reads
 * mVersionName, mSubject and mAdditionalInfo at that moment and may overwrite the first two.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.beauty.shooting.girl.StringFog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.safedk.android.utils.Logger
import com.dorvitec.business.R
import com.dorvitec.business.wwkk

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.Locale

/**
 * 意见反馈时,帮助用户选择邮件 App
 * 方便用户
 */
class EmailChooser(private val mContext: Context, val mEmail: String) {
    /**
     * Filled once in init and never refreshed; show() and the adapter both index into this same
     * list.
     */
    private lateinit var mApplicationInfo: List<ApplicationInfo>
    private var mBottomSheetDialog: BottomSheetDialog? = null
    private var mVersionName: String? = null
    private var mSubject: String? = DEFAULT_SUBJECT
    private var mAdditionalInfo: String? = null
    private fun init() {
        val action = StringFog.decrypt("")
        val data = Uri.parse(StringFog.decrypt(""))
        val intent = Intent(action, data)
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit intent could launch; one entry is added per activity, so an app with
        // two matching activities is listed twice.
        val activities = mContext.packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        mApplicationInfo = ArrayList()
        for (resolveInfo in activities) {
            val applicationInfo = resolveInfo.activityInfo.applicationInfo
            (mApplicationInfo as ArrayList<ApplicationInfo>).add(applicationInfo)
        }
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.email_chooser_layout, null, false)
        val linearLayout = view as LinearLayout
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // Four app icons per row in the sheet.
        recyclerView.layoutManager = GridLayoutManager(mContext, 4)
        recyclerView.adapter = AppAdapter(mContext, mApplicationInfo)
        mBottomSheetDialog = BottomSheetDialog(mContext)
        mBottomSheetDialog!!.setContentView(linearLayout)
    }

    fun setVersionName(versionName: String) {
        mVersionName = versionName
    }

    fun setSubject(subject: String) {
        mSubject = subject
    }

    fun setAdditionalInfo(additionalInfo: String) {
        mAdditionalInfo = additionalInfo
    }

    fun sendEmail(context: Context, packageName: String, email: String) {
        val packageManager = context.packageManager
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) {
                // A version given through setVersionName wins; the installed versionName only
                // fills an empty one.
                if (TextUtils.isEmpty(mVersionName) && !TextUtils.isEmpty(packageInfo.versionName)) {
                    mVersionName = packageInfo.versionName
                }
                // DEFAULT_SUBJECT acts as a marker: only an untouched subject gets the app name
                // formatted in, and because mSubject changes afterwards, a second send does not
                // apply it again.
                if (DEFAULT_SUBJECT == mSubject) {
                    // An app without a label resource has labelRes 0, and getString then throws
                    // Resources.NotFoundException, which is caught below and leaves the subject
                    // unchanged.
                    val labelRes = packageInfo.applicationInfo.labelRes
                    val appName = context.getString(labelRes)
                    if (!TextUtils.isEmpty(appName)) {
                        mSubject = String.format(
                            StringFog.decrypt(""),
                            appName,
                            DEFAULT_SUBJECT
                        )
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A failed package lookup leaves packageInfo null, so the date lines further down are
            // skipped, but the email is still sent.
            e.printStackTrace()
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        val abi: String
        // SUPPORTED_ABIS exists from API 21, and Arrays.toString renders it as a bracketed list
        // such as [arm64-v8a, armeabi-v7a]; older devices only expose the two single ABI fields.
        abi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Arrays.toString(Build.SUPPORTED_ABIS)
        } else {
            Build.CPU_ABI + StringFog.decrypt("") + Build.CPU_ABI2
        }
        // The body holds one labelled detail per line and ends with any text the caller supplied.
        val additionalInfo = StringBuilder()
        additionalInfo.append(StringFog.decrypt("")).append(wwkk.app().packageName).append("\n")
        additionalInfo.append(wwkk.getToken()).append("\n")
        additionalInfo.append(StringFog.decrypt("")).append(Build.MANUFACTURER).append("\n")
        additionalInfo.append(StringFog.decrypt("")).append(Build.MODEL).append("\n")
        additionalInfo.append(StringFog.decrypt("")).append(Build.VERSION.RELEASE).append("\n")
        additionalInfo.append(StringFog.decrypt("")).append(abi).append("\n")
        additionalInfo.append(StringFog.decrypt("")).append(wwkk.channel().channel)
            .append("\n")
        additionalInfo.append(StringFog.decrypt("")).append(mVersionName)
            .append(StringFog.decrypt("")).append(wwkk.ibc().targetAppBuildTime())
            .append("\n")
        // Install and update times come from PackageInfo, so they appear only when the lookup
        // above succeeded.
        if (packageInfo != null) {
            val format = SimpleDateFormat(StringFog.decrypt(""), Locale.ENGLISH)
            additionalInfo.append(StringFog.decrypt("")).append(format.format(Date(packageInfo.firstInstallTime))).append("\n")
            additionalInfo.append(StringFog.decrypt("")).append(format.format(Date(packageInfo.lastUpdateTime))).append("\n")
        }
        if (!TextUtils.isEmpty(mAdditionalInfo)) {
            additionalInfo.append(mAdditionalInfo).append("\n")
        }
        val intent = Intent(
            StringFog.decrypt(""), Uri.parse(
                StringFog.decrypt("") + email
            )
        )
        intent.type = StringFog.decrypt("")
        intent.putExtra(StringFog.decrypt(""), arrayOf(email))
        intent.putExtra(StringFog.decrypt(""), mSubject)
        intent.putExtra(StringFog.decrypt(""), additionalInfo.toString())
        // The context may not be an Activity, and starting an activity from another kind of
        // context requires a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Binds the intent to the selected app, so no further system chooser appears.
        intent.setPackage(packageName)
        // If the app cannot be started, the error is only printed and the user gets no message.
        try {
            safedkStartActivity(context, intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun show() {
        // With no mail app, a toast shows the feedback address so the user can write manually.
        // With one app, it is used without asking. With several, the sheet is shown, and if
        // showing it throws, the first app is used instead.
        if (mApplicationInfo.size == 0) {
            Toast.makeText(
                mContext,
                mContext.getString(R.string.feedback_error) + " " + mEmail,
                Toast.LENGTH_LONG
            ).show()
        } else if (mApplicationInfo.size == 1) {
            sendEmail(mContext, mApplicationInfo[0].packageName, mEmail)
        } else {
            try {
                mBottomSheetDialog?.show()
            } catch (e: Exception) {
                e.printStackTrace()
                sendEmail(mContext, mApplicationInfo[0].packageName, mEmail)
            }
        }
    }

    private class AppViewHolder(internal var view: View) : RecyclerView.ViewHolder(
        view
    ) {
        internal var mIcon: ImageView = view.findViewById(R.id.icon)
        internal var mAppName: TextView = view.findViewById(R.id.appName)

    }

    private inner class AppAdapter(
        val mContext: Context,
        val mApplicationInfos: List<ApplicationInfo>
    ) : RecyclerView.Adapter<AppViewHolder>() {
        private val mPackageManager: PackageManager
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            val view = LayoutInflater.from(mContext)
                .inflate(R.layout.item_email_layout, parent, false)
            return AppViewHolder(view)
        }

        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
            val icon = mApplicationInfos[position].loadIcon(mPackageManager)
            holder.mIcon.setImageDrawable(icon)
            holder.mAppName.text = mApplicationInfos[position].loadLabel(mPackageManager)

            // The position is read at click time rather than captured at bind time, so a recycled
            // holder maps to its current row; the sheet closes once the send has been started.
            holder.view.setOnClickListener {
                sendEmail(mContext,
                    mApplicationInfos[holder.adapterPosition].packageName,
                    mEmail)
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog!!.dismiss()
                }
            }
        }

        override fun getItemCount(): Int {
            return mApplicationInfos.size
        }

        init {
            mPackageManager = mContext.packageManager
        }
    }

    companion object {
        /**
         * sendEmail compares this against mSubject to tell whether the caller replaced the
         * subject.
         */
        private var DEFAULT_SUBJECT = StringFog.decrypt("")

        // Logs the call through SafeDK before starting the activity
        @JvmStatic
        fun safedkStartActivity(context: Context, intent: Intent?) {
            // A null intent is logged the same way but not started.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

    /**
     * Placed after the property declarations, so every property above is initialized before init()
     * runs; the app list is therefore fixed at construction.
     */
    init {
        init()
    }
}
