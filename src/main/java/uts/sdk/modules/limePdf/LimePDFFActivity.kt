/*
 * Shows a PDF as a scrolling column, or a row, of page images, built from the options that openPDF
 * left in the companion field. onCreate builds the views first and then renders every page on a
 * new thread, holding all the bitmaps in memory. Back on the UI thread it adds them, scrolls to
 * the requested page and calls success then complete. A failure instead calls fail and complete
 * and finishes the activity. Pinch zoom scales the page container between 1x and 4x.
 */
package uts.sdk.modules.limePdf

import android.app.Activity
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.view.Gravity
import android.view.ScaleGestureDetector
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * PDF 阅读页面：按 openPDF 保存的参数渲染并展示文档的每一页
 */
class LimePDFFActivity : Activity() {
	/**
	 * Shared by every instance and never cleared, so each onCreate reads whatever the last openPDF
	 * stored.
	 */
	companion object {
		// openPDF 传入的参数
		var options: OpenPDFOptions? = null
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// With no stored options the activity finishes without calling any callback.
		val options = LimePDFFActivity.options ?: return finish()
		val horizontal = options.swipeHorizontal == true
		val density = resources.displayMetrics.density
		// 每页按屏幕宽度乘以 scale 渲染
		val width = (resources.displayMetrics.widthPixels * (options.scale ?: 1).toFloat()).roundToInt()
		// Only the exact value "print" selects print mode.
		val renderMode = if (options.renderType == "print") PdfRenderer.Page.RENDER_MODE_FOR_PRINT else PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY

		val pages = LinearLayout(this)
		pages.orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
		val scroller: FrameLayout = if (horizontal) HorizontalScrollView(this) else ScrollView(this)
		scroller.isVerticalScrollBarEnabled = options.scrollView == true
		scroller.isHorizontalScrollBarEnabled = options.scrollView == true
		scroller.addView(pages)
		// 双指缩放页面
		val zoom = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
			override fun onScale(detector: ScaleGestureDetector): Boolean {
				// The factor accumulates over the gesture and is clamped; for example 3.5 × 1.5 =
				// 5.25 becomes 4. Only the view's scale changes, so its layout size and scroll
				// range stay the same.
				val scale = (pages.scaleX * detector.scaleFactor).coerceIn(1f, 4f)
				pages.scaleX = scale
				pages.scaleY = scale
				return true
			}
		})
		// Returning true consumes the event, so the scroller does not scroll. When zoomEnable is
		// not true the detector is never fed, and only scrollEnable == false blocks scrolling.
		scroller.setOnTouchListener { _, event ->
			if (options.zoomEnable == true) zoom.onTouchEvent(event)
			// 不允许滚动或正在缩放时消费触摸事件
			options.scrollEnable == false || zoom.isInProgress
		}

		val root = FrameLayout(this)
		root.addView(scroller)
		// 关闭按钮
		val close = Button(this)
		close.setBackgroundResource(R.drawable.close)
		close.text = "关闭"
		close.setTextColor(Color.WHITE)
		close.setOnClickListener { finish() }
		root.addView(close, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
		// 返回顶部按钮
		if (options.backTop == true) {
			val backTop = Button(this)
			backTop.text = "返回顶部"
			// scrollTo(0, 0) returns to the start in either orientation.
			backTop.setOnClickListener { scroller.scrollTo(0, 0) }
			root.addView(backTop, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
		}
		setContentView(root)

		thread {
			try {
				// Each height is computed in integer arithmetic: with width 320, a 200×100-point
				// page gets 320 × 100 / 200 = 160 pixels.
				val bitmaps = openPDFDocument(options.url, options.password).use { renderer ->
					(0 until renderer.pageCount).map { index ->
						renderer.openPage(index).use { page -> renderPDFBitmap(page, width, width * page.height / page.width, renderMode) }
					}
				}
				// Views may only be changed on the UI thread, so the bitmaps are added there.
				runOnUiThread {
					bitmaps.forEachIndexed { index, bitmap ->
						val image = ImageView(this)
						image.setImageBitmap(bitmap)
						val params = LinearLayout.LayoutParams(bitmap.width, bitmap.height)
						// 页与页之间的间距，单位 dp
						if (index > 0) {
							// Spacing is given in dp and converted to pixels. Only pages after the
							// first get the margin, on the left or on the top.
							val spacing = ((options.spacing ?: 0).toFloat() * density).roundToInt()
							if (horizontal) params.leftMargin = spacing else params.topMargin = spacing
						}
						pages.addView(image, params)
					}
					// 跳到默认页
					val page = (options.page ?: 1).toInt().coerceIn(1, bitmaps.size)
					// post waits until layout has placed the pages, so child.left and child.top
					// hold real offsets.
					scroller.post {
						val child = pages.getChildAt(page - 1)
						scroller.scrollTo(if (horizontal) child.left else 0, if (horizontal) 0 else child.top)
					}
					options.success?.invoke(OpenPDFSuccess(page, bitmaps.size))
					options.complete?.invoke()
				}
			} catch (e: Throwable) {
				runOnUiThread {
					// fail receives only the message. Exceptions other than PDFException count as
					// ERR_OPEN_FAILED.
					options.fail?.invoke(OpenPDFFail(PDFErrorImpl(if (e is PDFException) e.errCode else ERR_OPEN_FAILED).errMsg))
					options.complete?.invoke()
					finish()
				}
			}
		}
	}
}
