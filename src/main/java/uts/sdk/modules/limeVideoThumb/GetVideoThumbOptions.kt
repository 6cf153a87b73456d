package uts.sdk.modules.limeVideoThumb

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * getVideoThumb的参数
 */
open class GetVideoThumbOptions constructor(
    /**
     * 视频地址：本地路径、应用资源路径或 content:// 地址
     */
    @JsonNotNull
    var path: String,
    /**
     * 截取封面的时间点，单位毫秒
     */
    var time: Number? = null,
    /**
     * 接口调用成功的回调函数，返回封面图片路径
     */
    var success: ((path: String) -> Unit)? = null,
    /**
     * 接口调用失败的回调函数
     */
    var fail: ((error: Any?) -> Unit)? = null,
    /**
     * 接口调用结束的回调函数
     */
    var complete: ((res: Any?) -> Unit)? = null,
) : UTSObject()
