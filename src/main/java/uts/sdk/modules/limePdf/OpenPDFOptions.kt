package uts.sdk.modules.limePdf

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * uni.openPDF的参数
 */
open class OpenPDFOptions constructor(
    /**
     * 要阅读文档的 URL 地址
     */
    @JsonNotNull
    var url: String,
    /**
     * 默认要跳转的页码
     */
    var page: Number? = null,
    /**
     * 是否添加水平滑动
     */
    var swipeHorizontal: Boolean? = null,
    /**
     * 文档所需的密码
     */
    var password: String? = null,
    /**
     * 是否支持滚动效果
     */
    var scrollView: Boolean? = null,
    /**
     * 是否支持返回顶部按钮
     */
    var backTop: Boolean? = null,
    /**
     * 是否支持手势缩放
     */
    var zoomEnable: Boolean? = null,
    /**
     * 是否支持滚动
     */
    var scrollEnable: Boolean? = null,
    /**
     * 滑动边距
     */
    var spacing: Number? = null,
    /**
     * 渲染模式
     */
    var renderType: String? = null,
    /**
     * 初始缩放比例
     */
    var scale: Number? = null,
    /**
     * 接口调用成功的回调函数
     */
    var success: ((res: OpenPDFSuccess) -> Unit)? = null,
    /**
     * 接口调用失败的回调函数
     */
    var fail: ((res: OpenPDFFail) -> Unit)? = null,
    /**
     * 接口调用结束的回调函数
     */
    var complete: (() -> Unit)? = null,
) : UTSObject()
