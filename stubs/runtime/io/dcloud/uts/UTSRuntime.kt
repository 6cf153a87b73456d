/*
 * uni-app 运行时（io.dcloud.uts）的替身：真正的实现由宿主 App 提供，不在任何仓库中发布。
 * 这里只写了插件代码用到的成员：JsonNotNull、UTSObject、UTSJSONObject、UTSArray、
 * UTSCallback、console 与 JS 语义的 String.replace。
 */
package io.dcloud.uts

// 标记 UTS 类型中不可为空的字段
annotation class JsonNotNull

// UTS 对象类型的基类
open class UTSObject

// JS 传入的 JSON 对象参数的基类
open class UTSJSONObject : UTSObject()

// UTS 数组
open class UTSArray<E> : ArrayList<E>()

// JS 函数的包装：这里由一个 Kotlin 函数代替 JS 函数
open class UTSCallback(private val function: (args: Array<out Any?>) -> Any?) {
    // …ByJs 函数把为它生成的 Kotlin 包装函数缓存在这里
    var fnJS: Any? = null

    // 调用 JS 函数
    open fun invoke(vararg args: Any?): Any? = function(args)
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

// JS 的 String.prototype.replace：只替换第一处
fun String.replace(search: String, replacement: String): String = replaceFirst(search, replacement)
