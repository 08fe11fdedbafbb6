package rya.kotlin.commons.compress

import java.io.File

/**
 * 示例: 压缩文件与文件夹, 再解压到指定文件夹
 *
 * @param args Array<String> 压缩包, 解压目标文件夹, 需要压缩的文件与文件夹
 */
fun main(args: Array<String>) {
  val util = ZipUtil(args[0])
  println("compress: ${util.compress(args.drop(2).map(::File).toTypedArray())}")
  println("decompress: ${util.decompress(File(args[1]))}")
}
