/*
 * A Runnable that builds an Intent for LimePDFFActivity from the current uni activity and starts
 * it with startActivityForResult, request code 1.
 */
package uts.sdk.modules.limePdf

import android.content.Context
import android.content.Intent

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

/**
 * PDFLauncher 是一个 Runnable 任务，用于启动 LimePDFFActivity
 */
internal open class PDFLauncher:Runnable {
	override fun run() {
		// context may be null here, but the launch below reads uniActivity with !!, so a null
		// activity throws NullPointerException.
		val context: Context? = UTSAndroid.uniActivity
		val intent = Intent(context, LimePDFFActivity::class.java)
		console.log("run")
		// 使用 startActivityForResult
		UTSAndroid.uniActivity!!.startActivityForResult(intent, 1)
	}
}
