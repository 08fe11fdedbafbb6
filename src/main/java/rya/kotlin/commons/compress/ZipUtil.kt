package rya.kotlin.commons.compress

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import rya.kotlin.commons.io.getMkdirs
import rya.kotlin.commons.io.getPathname

/**
 * ZIP压缩/解压工具类
 *
 * @property zip File
 * @constructor
 */
class ZipUtil(private val zip: File) {
  /**
   * 使用给定的ZIP文件路径初始化
   *
   * @param zip String 压缩包
   * @constructor
   */
  constructor(zip: String) : this(File(zip))

  /**
   * 将文件集合压缩
   *
   * @param src Array<File> 需要压缩的文件集合
   * @param overwrite Boolean 是否覆盖
   * @param filter Function1<File, Boolean> 需要压缩的文件过滤器
   * @return Boolean 是否压缩成功
   */
  fun compress(src: Array<File>, overwrite: Boolean = false, filter: (File) -> Boolean = { true }): Boolean {
    // The archive may not be one of its own inputs.
    val self = zip.canonicalFile
    if (!overwrite && zip.exists() || src.any { it.canonicalFile == self }) return false
    val fos = FileOutputStream(zip)
    val zos = ZipOutputStream(fos)
    try {
      src.forEach { item ->
        if (item.exists() && filter(item)) {
          if (item.isDirectory) {
            // Entry names are cut relative to the directory's parent, so the directory's own name
            // stays in each entry path.
            val drop = item.absoluteFile.parentFile.getPathname().length
            item.walk()
              .filter {
                it != item && it.isFile && it.canonicalFile != self && filter(it)
              }
              .forEach {
                putNextEntry(zos, it, it.getPathname().drop(drop))
              }
          } else putNextEntry(zos, item, item.name)
        }
      }
    } catch (e: Exception) {
      // Any failure returns false; the partially written archive is left on disk.
      return false
    } finally {
      // A failed write can fail the close too; fos is closed all the same, and the answer is false.
      val closed = runCatching {
        zos.closeEntry()
        zos.close()
      }
      fos.close()
      if (closed.isFailure) return false
    }
    return true
  }

  private fun putNextEntry(zos: ZipOutputStream, f: File, name: String) {
    val fis = FileInputStream(f)
    fis.use {
      zos.putNextEntry(ZipEntry(name))
      zos.write(fis.readBytes())
    }
  }

  /**
   * 解压缩到指定文件夹
   *
   * @param dst File 解压缩到指定文件夹
   * @return Boolean 是否解压缩成功
   */
  fun decompress(dst: File): Boolean {
    // dst must not already exist, so extraction never merges into existing files.
    if (!zip.exists() || dst.exists() || zip.getPathname() == dst.getPathname()) return false
    val root = dst.getMkdirs()
    val base = dst.canonicalFile.toPath()
    val fis = FileInputStream(zip)
    val zis = ZipInputStream(fis)
    try {
      var entry = zis.nextEntry
      while (entry != null) {
        if (!entry.isDirectory) {
          val name = entry.name
          // A leading separator is trimmed so the name stays relative to root.
          val path = "$root${File.separatorChar}${name.trimStart(File.separatorChar)}"
          val file = File(path).canonicalFile
          // Canonical paths resolve any ".." in entry names, so an entry landing outside dst, or
          // on dst itself, aborts the whole extraction with false.
          if (!file.toPath().startsWith(base) || file.toPath() == base) return false
          file.parentFile.mkdirs()
          val bos = BufferedOutputStream(FileOutputStream(file))
          bos.use {
            bos.write(zis.readBytes())
          }
        }
        entry = zis.nextEntry
      }
    } catch (e: Exception) {
      return false
    } finally {
      // A damaged entry fails again when it is closed; the streams are closed all the same.
      runCatching {
        zis.closeEntry()
      }
      zis.close()
      fis.close()
    }
    return true
  }
}
