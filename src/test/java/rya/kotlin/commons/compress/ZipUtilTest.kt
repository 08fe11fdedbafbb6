package rya.kotlin.commons.compress

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ZipUtilTest {
  private val tmp = createTempDirectory().toFile()

  @AfterTest
  fun clean() {
    tmp.deleteRecursively()
  }

  private fun names(zip: File) = ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() }

  // docs/ with a subfolder and a .log file the filter drops, and notes.txt beside it.
  private fun pack(): File {
    File(tmp, "docs/sub").mkdirs()
    File(tmp, "docs/a.txt").writeText("a")
    File(tmp, "docs/sub/b.md").writeText("b")
    File(tmp, "docs/skip.log").writeText("s")
    File(tmp, "notes.txt").writeText("n")
    val zip = File(tmp, "out.zip")
    val src = arrayOf(File(tmp, "docs"), File(tmp, "notes.txt"))
    assertTrue(ZipUtil(zip).compress(src) { it.extension != "log" })
    return zip
  }

  @Test
  fun compress() {
    val zip = pack()
    assertEquals(setOf("/docs/a.txt", "/docs/sub/b.md", "notes.txt"), names(zip))
    val util = ZipUtil(zip.path)
    val one = arrayOf(File(tmp, "docs/a.txt"))
    assertFalse(util.compress(one))
    assertTrue(util.compress(one, overwrite = true))
    assertEquals(setOf("a.txt"), names(zip))
    assertFalse(util.compress(arrayOf(File(tmp, "./out.zip")), overwrite = true))
    // An archive written inside a folder it packs leaves itself out.
    val inner = File(tmp, "docs/in.zip")
    assertTrue(ZipUtil(inner).compress(arrayOf(File(tmp, "docs"))))
    assertFalse("/docs/in.zip" in names(inner))
    // A full disk fails the write and the close alike.
    assertFalse(ZipUtil(File("/dev/full")).compress(one, overwrite = true))
    // A folder given by a bare relative name has no parentFile.
    val bare = File("zip-util-test")
    try {
      File(bare, "c.txt").apply { parentFile.mkdirs() }.writeText("c")
      assertTrue(util.compress(arrayOf(bare), overwrite = true))
      assertEquals(setOf("/zip-util-test/c.txt"), names(zip))
    } finally {
      bare.deleteRecursively()
    }
  }

  @Test
  fun decompress() {
    val zip = pack()
    val out = File(tmp, "out")
    assertTrue(ZipUtil(zip).decompress(out))
    val files = out.walk().filter { it.isFile }.associate { it.relativeTo(out).path to it.readText() }
    assertEquals(mapOf("docs/a.txt" to "a", "docs/sub/b.md" to "b", "notes.txt" to "n"), files)
    assertFalse(ZipUtil(zip).decompress(out))
    assertFalse(ZipUtil(File(tmp, "none.zip")).decompress(File(tmp, "none")))
    // An entry that climbs out of dst aborts extraction and writes nothing beside dst.
    ZipOutputStream(zip.outputStream()).use {
      it.putNextEntry(ZipEntry("../x.txt"))
      it.write("x".toByteArray())
    }
    assertFalse(ZipUtil(zip).decompress(File(tmp, "dst")))
    assertFalse(File(tmp, "x.txt").exists())
    // A cut archive fails inside its entry's data.
    ZipOutputStream(zip.outputStream()).use {
      it.putNextEntry(ZipEntry("c.txt"))
      it.write((1..1000).joinToString().toByteArray())
    }
    zip.writeBytes(zip.readBytes().copyOf(100))
    assertFalse(ZipUtil(zip).decompress(File(tmp, "cut")))
  }
}
