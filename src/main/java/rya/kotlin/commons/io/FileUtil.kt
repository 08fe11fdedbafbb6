package rya.kotlin.commons.io

import java.io.File

/**
 * 获取文件的绝对路径
 *
 * @receiver File 文件
 * @return String 绝对路径, 末尾不带分隔符
 */
fun File.getPathname(): String = absolutePath

/**
 * 创建文件夹及其缺少的父文件夹
 *
 * @receiver File 文件夹
 * @return File 该文件夹本身
 */
fun File.getMkdirs(): File {
  mkdirs()
  return this
}
