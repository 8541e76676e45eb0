/*
 * Keeps a size-capped file cache for one host. Names are checked by file before any disk access.
 * store writes atomically through a .part file and may call trim. read refreshes the modification
 * time, so trim removes the least recently used files first. list walks the tree, matches paths
 * against a glob and hashes each match with md5. Writes only add to a byte counter, and the full
 * directory scan happens in trim.
 */
package net.drateria.bbsterm.audio

import java.io.File
import java.security.MessageDigest

/**
 * 终端本机缓存。按 host 隔离目录（{root}/{host}_{port}/），单一 LRU 上限、不分类。
 * 目录条目：相对路径(`/`)+MD5。相对路径不允许越出缓存目录。
 */
class TermCache(val dir: File, private val maxBytes: Long = 96L * 1024 * 1024) {
    init { dir.mkdirs() }

    /** 校验相对名：拒绝空名、过长、绝对路径、反斜杠、NUL 与路径遍历。
     *  非法则返回 null。 */
    fun file(name: String): File? {
        val n = name.trim()
        // Whitespace is trimmed first, so " a" and "a" name the same file.
        if (n.isEmpty() || n.length > 255) return null
        if (n.startsWith("/")) return null
        if (n.contains('\\') || n.contains('\u0000')) return null
        val parts = n.split('/')
        // Splitting on '/' rejects "a//b", "./x" and "a/../b" before any File is built.
        if (parts.any { it.isEmpty() || it == "." || it == ".." }) return null
        val f = File(dir, n)
        // The canonical path resolves symlinks, so a link pointing outside dir is rejected too.
        return if (f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) f else null   // 规范化后须仍位于 dir 内；允许子目录结构。
    }

    fun store(name: String, data: ByteArray): Boolean {   // 原子落盘：先写 .part 再 rename，避免留下半截文件
        val f = file(name) ?: return false
        return try {
            f.parentFile?.mkdirs()
            val tmp = File(f.parentFile, f.name + ".part")
            tmp.writeBytes(data)
            // If the rename fails, for example because the target exists, the old file is deleted
            // and the rename is tried once more.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
            addedSinceTrim += data.size
            // With the default 96 MiB cap, a trim runs after more than 24 MiB of writes since the
            // last trim.
            if (addedSinceTrim > maxBytes / 4) trim()   // 累计新增超过 1/4 上限才 trim，避免每次写入都遍历目录
            true
        } catch (_: Exception) { false }
    }

    fun read(name: String): ByteArray? {
        val f = file(name) ?: return null
        return try {
            // Refreshing the modification time on every read is what makes trim's oldest-first
            // order least recently used.
            if (f.isFile) { f.readBytes().also { f.setLastModified(System.currentTimeMillis()) } } else null
        } catch (_: Exception) { null }
    }

    /**
     * 列出 glob 匹配的所有对象（递归，返回相对路径）及 MD5。
     * 空白 glob 按 "*" 处理；跳过未完成的 .part 文件。
     */
    fun list(glob: String): List<Pair<String, String>> {
        val re = globToRegex(glob.ifBlank { "*" })
        val out = mutableListOf<Pair<String, String>>()
        val base = dir.canonicalFile
        base.walkTopDown().filter { it.isFile && !it.name.endsWith(".part") }.forEach { f ->
            val name = f.relativeTo(base).invariantSeparatorsPath
            // Paths use '/' on every platform, so a glob matches the same strings everywhere.
            if (re.matches(name)) out += name to md5(f)
        }
        if (out.size > 1) out.sortBy { it.first }   // walkTopDown 顺序不确定，按路径排序使结果稳定
        return out
    }

    @Volatile private var addedSinceTrim = 0L
    @Synchronized
    fun trim() {   // 总量超上限时删除最旧文件，直到降到上限的 3/4
        // The counter resets even when nothing ends up deleted.
        addedSinceTrim = 0
        val fs = dir.walkTopDown().filter { it.isFile }.toMutableList()
        var total = fs.sumOf { it.length() }
        if (total <= maxBytes) return
        fs.sortBy { it.lastModified() }   // 淘汰最旧：read 会刷新 mtime，常用的留得久
        // With the default cap, once the total passes 96 MiB the oldest files are deleted until it
        // is at most 72 MiB.
        for (f in fs) { if (total <= maxBytes * 3 / 4) break; total -= f.length(); f.delete() }
    }

    companion object {
        fun forHost(root: File, host: String, port: Int): TermCache {
            // For example, host "BBS.Example.org" on port 23 gives the directory
            // "bbs.example.org_23".
            val safe = host.lowercase().map { if (it.isLetterOrDigit() || it == '.' || it == '-') it else '_' }.joinToString("")
            return TermCache(File(root, "${safe}_$port"))
        }

        fun md5(f: File): String {
            val d = MessageDigest.getInstance("MD5")
            f.inputStream().use { ins -> val b = ByteArray(65536); var n: Int; while (ins.read(b).also { n = it } >= 0) d.update(b, 0, n) }
            return d.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * '*' and '?' never cross '/', so "*.wav" matches "a.wav" but not "sub/a.wav". Every other
         * character is literal, and the whole path must match.
         */
        fun globToRegex(g: String): Regex {
            val sb = StringBuilder()
            for (ch in g) when (ch) {
                '*' -> sb.append("[^/]*")
                '?' -> sb.append("[^/]")
                else -> sb.append(Regex.escape(ch.toString()))
            }
            return Regex(sb.toString())
        }
    }
}
