package io.github.lordezo.pandora

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import io.github.lordezo.pandora.host.DeviceHost
import android.os.Looper
import io.github.lordezo.pandora.host.DownloadManagerHost
import io.github.lordezo.pandora.host.GitHubStandIn
import io.github.lordezo.pandora.host.PackageArchiveHost
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Signed APKs of this package, made with Debian's aapt and the JDK's keytool and jarsigner, and delta patches between them. */
object UpdateApks {
    /**
     * One temporary folder for the whole JVM; each APK and keystore built there is reused by later
     * calls that ask for the same name.
     */
    private val dir: File = Files.createTempDirectory("update-apks").toFile()
    /**
     * Seeded, so the default payload is the same 32768 bytes on every run and in every test.
     */
    private val library = Random(7).nextBytes(32768)

    /**
     * Runs in dir so relative file names resolve there; stderr is merged so a failing tool's
     * message ends up in the thrown error, and the output is read before waitFor so a full pipe
     * cannot stall the process.
     */
    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
    }

    /**
     * Made only once per signer, then reused, so every APK from one signer carries the same
     * certificate.
     */
    private fun keystore(signer: String) = File(dir, "$signer.p12").also {
        if (!it.exists()) run("keytool", "-genkeypair", "-keystore", it.name, "-storepass", "secret", "-alias", "key",
            "-keyalg", "RSA", "-dname", "CN=$signer", "-validity", "3650")
    }

    /**
     * The DER encoding of the signer's certificate, which start hands to PackageArchiveHost as the
     * installed app's signer.
     */
    fun certificate(signer: String): ByteArray = KeyStore.getInstance("PKCS12")
        .apply { keystore(signer).inputStream().use { load(it, "secret".toCharArray()) } }.getCertificate("key").encoded

    /** An APK of [version] and [code] signed by [signer], carrying [payload] (the installed APK's bytes, for a delta) as a stored asset. */
    @Synchronized fun apk(version: String, code: Int, signer: String = "release", payload: ByteArray = library): ByteArray {
        // The cache key, for example "0.4.37-76-release-32768"; the payload enters it only through
        // its size.
        val name = "$version-$code-$signer-${payload.size}"
        val apk = File(dir, "$name.apk")
        if (!apk.exists()) {
            // versionCode and versionName go into the manifest, so the app can compare the
            // update's version with the installed one.
            File(dir, "$name/AndroidManifest.xml").apply { parentFile!!.mkdirs() }.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="io.github.lordezo.pandora" android:versionCode="$code" android:versionName="$version"><uses-sdk android:minSdkVersion="29"/><application/></manifest>""")
            File(dir, "$name/assets/library.bin").apply { parentFile!!.mkdirs() }.writeBytes(payload)
            // "-0 bin" stores .bin assets uncompressed, so the payload appears verbatim inside the
            // APK, which is what lets delta find long matching runs.
            run("aapt", "package", "-f", "-0", "bin", "-M", "$name/AndroidManifest.xml", "-A", "$name/assets", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.name)
            // Signs the APK in place, after aapt has written it.
            run("jarsigner", "-keystore", keystore(signer).name, "-storepass", "secret", apk.name, "key")
        }
        // Each call returns a fresh array, so a caller may alter it (as the tampering test does)
        // without touching the cached file.
        return apk.readBytes()
    }

    /** A PNDRDLT1 patch: runs of 16 bytes or more found in [base] are copied from it, the rest is literal. */
    fun delta(base: ByteArray, target: ByteArray): ByteArray {
        // Maps the content hash of each 16-byte block of base at offsets 0, 16, 32, … to the first
        // offset that has it; a base shorter than 16 bytes yields an empty index and an
        // all-literal patch.
        val index = HashMap<Int, Int>()
        for (at in 0..base.size - 16 step 16) index.putIfAbsent(base.copyOfRange(at, at + 16).contentHashCode(), at)
        val commands = ByteArrayOutputStream()
        val out = DataOutputStream(commands)
        val literal = ByteArrayOutputStream()
        // The number of commands written, needed in the header before the commands themselves.
        var count = 0
        // Writes pending literal bytes as one command: op 2, the length as a long, then the bytes;
        // it does nothing when none are pending.
        fun flush() {
            if (literal.size() == 0) return
            out.writeByte(2); out.writeLong(literal.size().toLong()); literal.writeTo(out); literal.reset(); count++
        }
        var position = 0
        while (position < target.size) {
            // Any target position may match, but only 16-byte-aligned base blocks are indexed;
            // fewer than 16 bytes left means no lookup.
            val from = if (position + 16 <= target.size) index[target.copyOfRange(position, position + 16).contentHashCode()] else null
            var length = 0
            // A hash hit is only a hint: the run is measured byte by byte, bounded by the ends of
            // both arrays, so a colliding hash yields a short length.
            if (from != null) while (position + length < target.size && from + length < base.size && base[from + length] == target[position + length]) length++
            if (length < 16) { literal.write(target[position++].toInt()); continue }
            // Pending literals are written before the copy so the commands stay in target order.
            flush()
            // Copy command: op 1, source offset in base, length.
            out.writeByte(1); out.writeLong(from!!.toLong()); out.writeLong(length.toLong()); count++
            position += length
        }
        flush()
        val patch = ByteArrayOutputStream()
        DataOutputStream(GZIPOutputStream(patch)).use {
            // Header, all inside the gzip stream: magic, both sizes, the 32-byte SHA-256 of base
            // and of target, the command count, then the buffered commands.
            it.write("PNDRDLT1".toByteArray()); it.writeLong(base.size.toLong()); it.writeLong(target.size.toLong())
            it.write(sha256(base)); it.write(sha256(target)); it.writeInt(count); commands.writeTo(it)
        }
        return patch.toByteArray()
    }

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PackageArchiveHost::class, DownloadManagerHost::class])
class UpdateTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val repo = "example-dev/youtube-pandora-android"

    private fun apkName(version: String) = "YoutubePandora-Android-v$version.apk"

    /**
     * By default a release carries one asset, the version's APK with versionCode 76, signed by the
     * installed signer.
     */
    private fun publish(version: String, assets: Map<String, ByteArray> = mapOf(apkName(version) to UpdateApks.apk(version, 76)), beta: Boolean = false) =
        GitHubStandIn.publish(repo, GitHubStandIn.Release("v$version", assets, prerelease = beta, body = "修正 $version"))

    /** Runs the main looper, its clock included, until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // A wall-clock limit of 20 seconds; idleFor advances the looper's clock 50 ms a turn, so
        // delayed posts run as well.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Starts a check and returns the state once it is no longer checking.
     */
    private fun check(manual: Boolean = true, beta: Boolean = false, offer: Boolean = false): UpdateState {
        AppUpdates.check(manual, beta, offer)
        waitFor("the check") { !AppUpdates.state.value.checking }
        return AppUpdates.state.value
    }

    @After fun close() {
        // What these tests published or left on show must not reach later classes' screens.
        GitHubStandIn.clear()
        AppUpdates.dismiss()
        ExtractorUpdates.owner(context).dismiss()
        TestHost.end()
    }

    /**
     * TestHost.begin must come first, so the Compose dispatcher posts again before any screen is
     * built.
     */
    @Before fun start() {
        TestHost.begin()
        GitHubStandIn.clear()
        AppUpdates.dismiss()
        // ApkUpdates keeps the first Application that the JVM made, with its package manager and
        // folders: each test's app starts it afresh, as a new process on a device does.
        listOf("context", "initialization").forEach { ApkUpdates::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        // After its fields are nulled, ApkUpdates is initialized afresh with this test's
        // Application.
        ApkUpdates.initialize(context)
        // Drops any download a previous test left behind.
        runBlocking { ApkUpdates.clear() }
        // The installed app counts as signed by "release", so APKs from that signer match and
        // those from "stranger" do not.
        PackageArchiveHost.signInstalled(context, UpdateApks.certificate("release"))
    }

    @Test fun checkFindsTheNewerReleaseOrSaysUpToDate() {
        publish("0.4.35")
        // A release older than the installed 0.4.36 is not offered.
        assertEquals("利用可能な新しいバージョンはありません。現在 0.4.36", check().message)
        publish("0.4.37")
        val release = check().release!!
        assertEquals("0.4.37", release.version)
        // The download URL is formed from the repository, the "v"-prefixed tag and the asset name.
        assertEquals("https://github.com/$repo/releases/download/v0.4.37/${apkName("0.4.37")}", release.downloadUrl)
    }

    @Test fun aFailedCheckSaysSoOnlyWhenAskedAndRetriesAfterHalfAMinute() {
        GitHubStandIn.unavailable = true
        // A manual check that fails shows a message and sets failed.
        assertEquals(UpdateState(message = "更新を確認できませんでした。通信状態を確認して再度お試しください。", failed = true), check())
        AppUpdates.dismiss()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        // An automatic check that fails sets failed but shows no message.
        assertEquals(UpdateState(failed = true), check(manual = false))
        GitHubStandIn.unavailable = false
        publish("0.4.37")
        AppUpdates.retryFailedCheck()
        // The failure holds automatic checks back for 30 seconds; the retry waits as well.
        assertTrue(AppUpdates.state.value.failed && !AppUpdates.state.value.checking)
        // 31 seconds lets the 30-second hold lapse, so the second retry starts a check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        AppUpdates.retryFailedCheck()
        waitFor("the retry") { AppUpdates.state.value.release != null }
    }

    @Test fun betaAndReleaseOffersFollowTheirChannels() {
        publish("0.4.36")
        publish("0.4.37-beta.1", beta = true)
        // A release equal to the installed version is not offered by a plain check, yet offer =
        // true does offer it.
        assertEquals("利用可能な新しいバージョンはありません。現在 0.4.36", check().message)
        assertEquals("0.4.36", check(offer = true).release?.version)
        assertEquals("0.4.37-beta.1", check(beta = true, offer = true).release?.version)
        GitHubStandIn.clear()
        publish("0.4.36-beta.3", beta = true)
        // A beta older than the installed version leaves the beta channel with nothing to offer.
        assertEquals("ダウンロード可能なベータ版が見つかりませんでした。", check(beta = true, offer = true).message)
    }

    private fun download(release: AppRelease): ApkUpdateState {
        // start returns a job that is joined, then refresh is called on each looper turn until the
        // work ends.
        runBlocking { ApkUpdates.start(release).join() }
        waitFor("the update") { runBlocking { ApkUpdates.refresh() }; !ApkUpdates.state.value.working }
        return ApkUpdates.state.value
    }

    @Test fun theUpdateScreenDownloadsVerifiesAndOpensTheInstaller() {
        publish("0.4.37")
        val release = check().release!!
        // Without this permission the screen would not move on to the installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val intent = Intent(context, AppUpdateActivity::class.java).putExtra("release", release.updateJson())
        val screen = Robolectric.buildActivity(AppUpdateActivity::class.java, intent).setup().get()
        waitFor("the installer") { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val installer = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        // The downloaded APK is served through a content URI under the app's updates authority.
        assertEquals("content://io.github.lordezo.pandora.updates/updates/update.apk", installer.data.toString())
        assertTrue(UpdateApks.apk("0.4.37", 76).contentEquals(context.contentResolver.openInputStream(installer.data!!)!!.readBytes()))
        assertTrue(ScreenNodes.texts(screen).contains("更新する"))
        // The installer reports success; the screen then finishes, clears the update state and
        // opens MainActivity.
        shadowOf(screen).receiveResult(installer, Activity.RESULT_OK, null)
        waitFor("the screen to close") { screen.isFinishing }
        assertEquals(ApkUpdateState(), ApkUpdates.state.value)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

    @Test fun discardClearsTheReadyUpdate() {
        publish("0.4.37")
        assertEquals(ApkStage.READY, download(check().release!!).stage)
        // Built without a release extra, the screen shows the update that is already READY.
        val screen = Robolectric.buildActivity(AppUpdateActivity::class.java).setup().get()
        ScreenNodes.click(screen, "破棄")
        waitFor("the discard") { screen.isFinishing }
        assertEquals(ApkUpdateState(), ApkUpdates.state.value)
        assertFalse(File(context.getExternalFilesDir(null), "updates/update.apk").exists())
        // A newer APK at the same path is read as itself, not as the one before.
        publish("0.4.38", mapOf(apkName("0.4.38") to UpdateApks.apk("0.4.38", 77)))
        assertEquals(ApkStage.READY, download(check().release!!).stage)
    }

    @Test fun aWrongDigestOrSignerEndsInError() {
        publish("0.4.37")
        val release = check().release!!
        // Changing the last byte alters the digest, while release still holds the digest from
        // before the tampering.
        val tampered = UpdateApks.apk("0.4.37", 76).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        publish("0.4.37", mapOf(apkName("0.4.37") to tampered))
        // Byte counts are zeroed so the comparison ignores how far the download got.
        assertEquals(ApkUpdateState(release, ApkStage.ERROR, message = "APKの検証に失敗しました。再ダウンロードしてください。"), download(release).copy(bytesSoFar = 0, totalBytes = 0))
        GitHubStandIn.clear()
        // Signed by another key than the one given to signInstalled.
        publish("0.4.37", mapOf(apkName("0.4.37") to UpdateApks.apk("0.4.37", 76, signer = "stranger")))
        val failed = download(check().release!!)
        assertEquals(ApkStage.ERROR, failed.stage)
        assertEquals("このAPKは現在のアプリに上書き更新できません。署名またはバージョンが一致しません。", failed.message)
    }

    @Test fun aDeltaIsAppliedToTheInstalledApkAndABrokenOneFallsBackToTheFullApk() {
        // The installed APK's bytes become the new APK's stored payload, so the patch is mostly
        // copy commands.
        val installed = File(context.applicationInfo.sourceDir).readBytes()
        val apk = UpdateApks.apk("0.4.37", 76, payload = installed)
        val patch = UpdateApks.delta(installed, apk)
        val patchName = deltaAssetName("0.4.37", "0.4.36")
        publish("0.4.37", mapOf(apkName("0.4.37") to apk, patchName to patch))
        val release = check().release!!
        // The checked release carries the patch's size as its delta.
        assertEquals(patch.size.toLong(), release.delta?.size)
        // Only the patch can be had now, so READY means it was applied to the installed APK.
        publish("0.4.37", mapOf(patchName to patch))
        val patched = download(release)
        assertEquals(listOf(ApkStage.READY, false), listOf(patched.stage, patched.recovered))
        assertTrue(apk.contentEquals(File(context.getExternalFilesDir(null), "updates/update.apk").readBytes()))
        runBlocking { ApkUpdates.clear() }
        // Cutting 8 bytes removes the gzip trailer, so the patch cannot be read.
        val broken = patch.copyOf(patch.size - 8)
        publish("0.4.37", mapOf(apkName("0.4.37") to apk, patchName to broken))
        val recovered = download(check().release!!)
        // The full APK is used instead: READY, marked recovered, and the release's delta is
        // dropped.
        assertEquals(listOf(ApkStage.READY, true, null), listOf(recovered.stage, recovered.recovered, recovered.release?.delta))
    }

    private val notifications get() = context.getSystemService(NotificationManager::class.java)!!

    /**
     * Cancelling first makes singleOrNull see only a notification from this broadcast; the result
     * is its title plus the activity started, or null with no notification.
     */
    private fun replaced(): String? {
        notifications.cancelAll()
        context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(context).nextStartedActivity?.component?.className
        return shadowOf(notifications).allNotifications.singleOrNull()?.extras?.getString(Notification.EXTRA_TITLE)?.let { "$it $opened" }
    }

    @Test fun afterThePackageIsReplacedTheAppSaysSoAndReopensOnce() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val store = UpdateRelaunchStore(context.getSharedPreferences("update_relaunch", Context.MODE_PRIVATE))
        val now = System.currentTimeMillis()
        // The build before this one (74) armed the relaunch just before it opened the installer.
        store.arm(UpdateRelaunchRequest("0.4.36", 74, now - 60_000))
        // The first broadcast within the window notifies and opens MainActivity.
        assertEquals("更新が完了しました ${MainActivity::class.java.name}", replaced())
        // A second broadcast does nothing: the relaunch happens once.
        assertNull(replaced())
        store.arm(UpdateRelaunchRequest("0.4.36", 74, now - 3 * 60 * 60 * 1000))
        // Armed three hours ago, the request no longer leads to a relaunch.
        assertNull(replaced())
        // Armed by this very build: its package has not been replaced by the update yet.
        UpdateRelaunch.arm(context, "0.4.36")
        assertNull(replaced())
    }

    /** A yt-dlp zipapp of [version], like the bundled one: it hands on to Debian's yt-dlp. */
    private fun ytDlp(version: String): ByteArray {
        // A shebang line followed by a zip; zip readers locate entries from the archive's end, so
        // the prefix is allowed.
        val out = ByteArrayOutputStream()
        out.write("#!/usr/bin/env python3\n".toByteArray())
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("__main__.py")); zip.write(File("stubs/ytdlp/__main__.py").readBytes())
            zip.putNextEntry(ZipEntry("yt_dlp/version.py")); zip.write("__version__ = '$version'\n".toByteArray())
        }
        return out.toByteArray()
    }

    @Test fun ytDlpUpdatesThroughTheDownloadServiceAndReportsTheNewVersion() {
        DeviceHost.start()
        Store.state.value = ScreenState()
        GitHubStandIn.publish("yt-dlp/yt-dlp", GitHubStandIn.Release("2026.12.01", mapOf("yt-dlp" to ytDlp("2026.12.01"))))
        val updates = ExtractorUpdates.owner(context)
        updates.check(manual = true)
        waitFor("the yt-dlp check") { !updates.state.value.checking }
        assertEquals("2026.12.01", updates.state.value.latest)
        // "後で" closes the yt-dlp dialog, which shows while a newer version is known.
        updates.dismiss()
        assertNull(updates.state.value.latest)
        updates.check(manual = true)
        waitFor("the yt-dlp check") { !updates.state.value.checking }
        // "今すぐ更新" in the yt-dlp dialog.
        ExtractorUpdates.start(context)
        // start only asks for the service; the test builds and runs it itself.
        val intent = shadowOf(context).nextStartedService
        assertEquals(listOf(DownloadService::class.java.name, "UPDATE"), listOf(intent.component?.className, intent.action))
        val service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        waitFor("the yt-dlp update") { !updates.state.value.updating }
        assertEquals("yt-dlpを更新しました。現在 2026.12.01", updates.state.value.message)
        service.destroy()
        // A busy app refuses the update; a service that is asked anyway says so.
        Store.state.value = ScreenState(busy = true, operation = "DOWNLOAD")
        ExtractorUpdates.start(context)
        // While the app is busy, no service is started.
        assertNull(shadowOf(context).nextStartedService)
        val before = updates.state.value.message
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        // Called directly anyway, the service reports failure through the update state's message.
        waitFor("the refusal") { updates.state.value.message != before }
        assertTrue(updates.state.value.message, updates.state.value.message.startsWith("yt-dlpの更新を完了できませんでした。"))
    }
}
