// Stand-in for the AAB conversion server, which can't be had here. It takes what
// ConvertApi.convertAabToApk sends (multipart POST to /convertAabToApkUrlFamily: header "package",
// part "token", file part), checks the token's issuer, audience and expiry, converts the AAB into a
// universal APK with bundletool and Debian's aapt2, keeps it and answers FileResponse JSON whose
// fileUrl serves the APK. A bad token or a file that won't convert gets a FileResponse exception.
package converter

import com.android.tools.build.bundletool.commands.BuildApksCommand
import com.android.tools.build.bundletool.model.Aapt2Command
import com.auth0.jwt.JWT
import com.evsarel.bundle.model.FileResponse
import com.evsarel.bundle.model.TinyException
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Date
import java.util.concurrent.Executors
import java.util.zip.ZipFile

class ConverterServer(port: Int = 0) {
    private val dir = Files.createTempDirectory("converter").toFile()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/convertAabToApkUrlFamily") { exchange -> convert(exchange) }
        server.createContext("/files/") { exchange ->
            val file = File(dir, exchange.requestURI.path.substringAfterLast('/'))
            if (file.isFile) send(exchange, 200, file.readBytes(), "application/vnd.android.package-archive")
            else send(exchange, 404, ByteArray(0), "text/plain")
        }
        server.executor = Executors.newFixedThreadPool(2)
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun convert(exchange: HttpExchange) {
        val answer = try {
            val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
            val parts = multipart(exchange.requestBody.readBytes(), boundary)
            checkToken(String(parts["token"]?.second ?: throw IllegalArgumentException("No token"), Charsets.ISO_8859_1))
            val (name, bytes) = parts.values.firstOrNull { it.first != null } ?: throw IllegalArgumentException("No file")
            val aab = File(dir, "${System.nanoTime()}_${File(name!!).name}").apply { writeBytes(bytes) }
            val apk = toUniversalApk(aab)
            FileResponse("http://127.0.0.1:$port/files/${apk.name}", null)
        } catch (e: Exception) {
            FileResponse("", TinyException(400, e.message ?: "Conversion failed", e.toString()))
        }
        send(exchange, 200, Gson().toJson(answer).toByteArray(), "application/json")
    }

    /** The claims that the app's TokenGenerator writes. */
    private fun checkToken(token: String) {
        val jwt = try {
            JWT.decode(token)
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid token")
        }
        require(jwt.issuer == ISSUER) { "Invalid token issuer" }
        require(jwt.audience?.contains(AUDIENCE) == true) { "Invalid token audience" }
        require(jwt.expiresAt?.after(Date()) == true) { "Token expired" }
    }

    private fun toUniversalApk(aab: File): File {
        val apks = File(dir, aab.nameWithoutExtension + ".apks")
        try {
            BuildApksCommand.builder()
                .setBundlePath(aab.toPath())
                .setOutputFile(apks.toPath())
                .setApkBuildMode(BuildApksCommand.ApkBuildMode.UNIVERSAL)
                .setAapt2Command(Aapt2Command.createFromExecutablePath(Paths.get(System.getProperty("converter.aapt2", "/usr/bin/aapt2"))))
                .setOverwriteOutput(true)
                .build()
                .execute()
        } catch (e: Exception) {
            throw IllegalArgumentException("The file is not a valid app bundle")
        }
        val apk = File(dir, aab.nameWithoutExtension + ".apk")
        ZipFile(apks).use { zip -> zip.getInputStream(zip.getEntry("universal.apk")).use { apk.writeBytes(it.readBytes()) } }
        return apk
    }

    /** Form parts by name: the file name (null for a plain field) and the bytes. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, Pair<String?, ByteArray>> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) return@mapNotNull null
            val headers = part.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            name to (fileName to part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val ISSUER = "com.example.installer.xapk"
        const val AUDIENCE = "PUBLIC"
    }
}

/** Starts the server on the port given (8080 by default) until the process ends. */
fun main(args: Array<String>) {
    val server = ConverterServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Converter listening on http://127.0.0.1:${server.port}/")
}
