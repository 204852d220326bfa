// Stands in for the APK and XAPK files that the catalogue site's file host and the backend's
// custom apps serve: real packages built at start with Debian's aapt from a generated manifest
// (package name, version and label from the data files), padded with an asset to the listed size
// and v1-signed in-process with a throwaway key (made once by keytool). Built once per content into the
// temp folder and reused.
package app.privavik.stubs

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

data class ApkSpec(
    val packageName: String,
    val versionName: String,
    val versionCode: Int,
    val label: String,
    val minSdk: Int,
    val sizeKb: Int,
)

object Apks {
    const val FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

    val dir: File by lazy {
        File(System.getProperty("java.io.tmpdir"), "privavik-stubs").apply { mkdirs() }
    }

    /** "2.4.1" -> 20401; "0.9.12" -> 912. */
    fun versionCode(name: String): Int {
        val p = name.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 } + listOf(0, 0, 0)
        return p[0] * 10000 + p[1] * 100 + p[2]
    }

    private fun key(vararg parts: Any): String =
        MessageDigest.getInstance("SHA-256").digest(parts.joinToString("|").toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)

    /** The APK for [spec], built when not already in the temp folder. */
    fun apk(spec: ApkSpec): File {
        val out = File(dir, "apk-${key("v2", spec)}/${spec.packageName}-${spec.versionName}.apk")
        if (out.isFile) return out
        val work = Files.createTempDirectory(dir.toPath(), "build-").toFile()
        try {
            val manifest = File(work, "AndroidManifest.xml")
            manifest.writeText(
                """
                <?xml version="1.0" encoding="utf-8"?>
                <manifest xmlns:android="http://schemas.android.com/apk/res/android"
                    package="${spec.packageName}"
                    android:versionCode="${spec.versionCode}"
                    android:versionName="${esc(spec.versionName)}">
                  <uses-sdk android:minSdkVersion="${spec.minSdk}" android:targetSdkVersion="29"/>
                  <application android:label="${esc(spec.label)}"/>
                </manifest>
                """.trimIndent(),
            )
            val assets = File(work, "assets").apply { mkdirs() }
            // Pseudo-random filler, so the file has the listed size and compresses no smaller.
            val rnd = java.util.Random(spec.packageName.hashCode().toLong())
            File(assets, "payload.bin").writeBytes(ByteArray(spec.sizeKb * 1024).also(rnd::nextBytes))
            val apk = File(work, "out.apk")
            run(
                "aapt", "package", "-f", "-0", "bin", "-M", manifest.path, "-I", FRAMEWORK,
                "-A", assets.path, "-F", apk.path,
            )
            sign(apk)
            out.parentFile.mkdirs()
            Files.move(apk.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            work.deleteRecursively()
        }
        return out
    }

    /** An XAPK: the APK, a manifest.json and an OBB of [obbKb] under Android/obb/<package>/. */
    fun xapk(spec: ApkSpec, obbKb: Int): File {
        val out = File(dir, "xapk-${key("v2", spec, obbKb)}/${spec.packageName}-${spec.versionName}.xapk")
        if (out.isFile) return out
        val base = apk(spec)
        out.parentFile.mkdirs()
        val tmp = File.createTempFile("xapk-", ".tmp", out.parentFile)
        val obbName = "main.${spec.versionCode}.${spec.packageName}.obb"
        val obb = ByteArray(obbKb * 1024).also(java.util.Random(obbName.hashCode().toLong())::nextBytes)
        ZipOutputStream(tmp.outputStream()).use { zip ->
            fun stored(name: String, data: ByteArray) {
                val e = ZipEntry(name).apply {
                    method = ZipEntry.STORED
                    size = data.size.toLong()
                    compressedSize = data.size.toLong()
                    crc = CRC32().apply { update(data) }.value
                }
                zip.putNextEntry(e)
                zip.write(data)
                zip.closeEntry()
            }
            stored("${spec.packageName}.apk", base.readBytes())
            stored(
                "manifest.json",
                ("""{"xapk_version":2,"package_name":"${spec.packageName}","name":"${spec.label.replace("\"", "")}",""" +
                    """"version_code":"${spec.versionCode}","version_name":"${spec.versionName}","min_sdk_version":"${spec.minSdk}",""" +
                    """"split_apks":[{"file":"${spec.packageName}.apk","id":"base"}],""" +
                    """"expansions":[{"file":"Android/obb/${spec.packageName}/$obbName","install_location":"EXTERNAL_STORAGE",""" +
                    """"install_path":"Android/obb/${spec.packageName}/$obbName"}]}""").toByteArray(),
            )
            stored("Android/obb/${spec.packageName}/$obbName", obb)
        }
        Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return out
    }

    private val keystore: File by lazy {
        val ks = File(dir, "stub-signing.p12")
        if (!ks.isFile) {
            val tmp = File(dir, "stub-signing-${ProcessHandle.current().pid()}.p12")
            run(
                "keytool", "-genkeypair", "-keystore", tmp.path, "-storetype", "PKCS12", "-storepass", "stubstub",
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000",
                "-dname", "CN=PrivaVik stubs",
            )
            Files.move(tmp.toPath(), ks.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
        ks
    }

    /** The throwaway key, or null when the JDK tools to make and use it are missing (the APKs stay unsigned). */
    private val signer: jdk.security.jarsigner.JarSigner? by lazy {
        runCatching {
            if (!onPath("keytool")) return@runCatching null
            val ks = java.security.KeyStore.getInstance("PKCS12")
            keystore.inputStream().use { ks.load(it, "stubstub".toCharArray()) }
            val key = ks.getKey("stub", "stubstub".toCharArray()) as java.security.PrivateKey
            val certs = java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertPath(ks.getCertificateChain("stub").toList())
            jdk.security.jarsigner.JarSigner.Builder(key, certs)
                .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").signerName("STUB").build()
        }.getOrNull()
    }

    /** v1 (JAR) signature, made in-process. */
    private fun sign(apk: File) {
        // Only a v1 JAR signature is made, with no v2 signing block as apksigner would add, and
        // with signer null the APK stays unsigned, which Android's package installer refuses to
        // install.
        val s = signer ?: return
        val signed = File(apk.parentFile, "signed.apk")
        java.util.zip.ZipFile(apk).use { zip -> signed.outputStream().use { s.sign(zip, it) } }
        Files.move(signed.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private fun onPath(tool: String): Boolean =
        System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, tool).canExecute() }

    private fun run(vararg cmd: String) {
        if (cmd[0] == "aapt" && (!onPath("aapt") || !File(FRAMEWORK).isFile)) {
            error("stubs need aapt and $FRAMEWORK to build APKs: apt-get install -y aapt android-framework-res")
        }
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val log = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${cmd[0]} failed: $log" }
    }
}
