/*
 * Checks for, downloads, verifies and installs newer builds of the running app, keeping all
 * progress in a private SharedPreferences store so that it survives restarts. checkAndPrepare asks
 * ApiClient for a manifest; when a higher version code is offered and downloading is allowed,
 * downloadAndVerify streams the APK to a partial file, checks its length and SHA-256, runs
 * verifyApk, then renames it and records its path, version and hash. installStaged re-verifies
 * that file against the recorded values before writing it into a PackageInstaller session. The
 * system's answer comes back as a broadcast that handleInstallerResult turns into a state. Each
 * step goes through updateState, which stores state, version and detail and passes a fresh
 * snapshot to the caller's onChange.
 */
package com.zallezo.suishenhao.gateway

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class UpdateManager(private val context: Context) {
    /**
     * Shared by every method: snapshot only reads it, and updateState, downloadAndVerify and
     * clearStagedFiles write it.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val api = ApiClient()
    /**
     * Used only for the APK body, so it gets a long read timeout of 120 seconds for large files.
     */
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    init {
        // A different running version means any staged package is stale.
        if (prefs.getInt(KEY_RUNNING_VERSION_CODE, 0) != BuildConfig.VERSION_CODE) {
            clearStagedFiles()
            // The stored code defaults to 0, so this branch also runs on the first construction
            // and replaces any earlier state such as READY_TO_INSTALL.
            prefs.edit()
                .putInt(KEY_RUNNING_VERSION_CODE, BuildConfig.VERSION_CODE)
                .putString(KEY_STATE, "UP_TO_DATE")
                .putString(KEY_AVAILABLE_VERSION, BuildConfig.VERSION_NAME)
                .putString(KEY_DETAIL, "当前运行版本 ${BuildConfig.VERSION_NAME}")
                .apply()
        }
    }

    /**
     * Builds the view purely from stored values; hasStagedUpdate only checks that the recorded
     * path is still a regular file and does not re-verify it.
     */
    fun snapshot(): ClientUpdateSnapshot {
        val staged = stagedFile()
        return ClientUpdateSnapshot(
            state = prefs.getString(KEY_STATE, "NEVER_CHECKED") ?: "NEVER_CHECKED",
            availableVersion = prefs.getString(KEY_AVAILABLE_VERSION, "") ?: "",
            detail = prefs.getString(KEY_DETAIL, "尚未检查更新") ?: "",
            lastCheckAt = prefs.getString(KEY_LAST_CHECK_AT, null),
            hasStagedUpdate = staged?.isFile == true,
        )
    }

    /**
     * Throttles automatic checks to one a day, counted from the start of the last check. Example:
     * after a check at time T, a call at T plus 23 hours returns, and one at T plus 25 hours
     * checks again. A stored value of 0 makes the first call always check.
     */
    fun checkIfDue(wifiConnected: Boolean) {
        val lastMillis = prefs.getLong(KEY_LAST_CHECK_MILLIS, 0L)
        if (System.currentTimeMillis() - lastMillis < CHECK_INTERVAL_MILLIS) return
        checkAndPrepare(
            allowDownload = wifiConnected,
            autoInstall = true,
        )
    }

    /**
     * Runs synchronously: the download uses OkHttp's blocking execute(), so callers must stay off
     * the main thread. Any exception, including manifest keys that are missing, ends in the FAILED
     * state instead of propagating.
     */
    fun checkAndPrepare(
        allowDownload: Boolean,
        autoInstall: Boolean,
        onChange: (ClientUpdateSnapshot) -> Unit = {},
    ) {
        updateState("CHECKING", detail = "正在检查系统更新", onChange = onChange)
        // The time is stored before the network call, so a failed check still delays checkIfDue by
        // a full interval.
        val checkTime = Instant.now().toString()
        prefs.edit()
            .putLong(KEY_LAST_CHECK_MILLIS, System.currentTimeMillis())
            .putString(KEY_LAST_CHECK_AT, checkTime)
            .apply()

        try {
            val manifest = api.latestClientUpdate()
            if (!manifest.optBoolean("available", false)) {
                // A manifest with no update also discards any package downloaded earlier.
                clearStagedFiles()
                updateState(
                    "UP_TO_DATE",
                    availableVersion = BuildConfig.VERSION_NAME,
                    detail = "当前已是最新版本 ${BuildConfig.VERSION_NAME}",
                    onChange = onChange,
                )
                return
            }

            val versionCode = manifest.getInt("version_code")
            val versionName = manifest.getString("version_name")
            // Only a version code above the running one counts as an update. Anything else ends in
            // FAILED through the catch below.
            if (versionCode <= BuildConfig.VERSION_CODE) {
                throw IllegalStateException("更新版本号无效")
            }
            // UPDATE_AVAILABLE is reported, then at once replaced by WAITING_FOR_WIFI or
            // DOWNLOADING, so onChange sees both states in turn.
            updateState(
                "UPDATE_AVAILABLE",
                availableVersion = versionName,
                detail = "发现新版本 $versionName",
                onChange = onChange,
            )
            if (!allowDownload) {
                updateState(
                    "WAITING_FOR_WIFI",
                    availableVersion = versionName,
                    detail = "发现 $versionName，连接 Wi-Fi 后将自动下载",
                    onChange = onChange,
                )
                return
            }

            // Returns only a file that passed every check; any mismatch throws into the catch
            // below.
            val apk = downloadAndVerify(manifest, onChange)
            updateState(
                "READY_TO_INSTALL",
                availableVersion = versionName,
                detail = "更新包已通过哈希、包名、版本和签名校验",
                onChange = onChange,
            )
            // installStaged sets its own state, so its Boolean result is not needed here.
            if (autoInstall) installStaged(apk, onChange)
        } catch (error: Throwable) {
            updateState(
                "FAILED",
                detail = "更新失败：${error.message ?: error.javaClass.simpleName}",
                onChange = onChange,
            )
        }
    }

    /**
     * Returns true only once the session is committed; whether the install succeeds is reported
     * later through handleInstallerResult.
     */
    fun installStaged(
        file: File? = stagedFile(),
        onChange: (ClientUpdateSnapshot) -> Unit = {},
    ): Boolean {
        val staged = file?.takeIf { it.isFile }
            ?: run {
                updateState("NO_STAGED_UPDATE", detail = "没有已下载的更新包", onChange = onChange)
                return false
            }
        // These values were written by downloadAndVerify, so the file is checked against what was
        // verified at download time, not against a new manifest.
        val expectedCode = prefs.getInt(KEY_STAGED_VERSION_CODE, 0)
        val expectedName = prefs.getString(KEY_STAGED_VERSION_NAME, "") ?: ""
        val expectedHash = prefs.getString(KEY_STAGED_SHA256, "") ?: ""
        try {
            verifyApk(staged, expectedCode, expectedName, expectedHash)
        } catch (error: Throwable) {
            // The file is deleted but the stored path stays, so snapshot then shows
            // hasStagedUpdate false.
            staged.delete()
            updateState("FAILED", detail = "已下载更新包复核失败", onChange = onChange)
            return false
        }

        // Without the install-unknown-apps permission, the file is kept so that a later call can
        // retry, and the notification opens MainActivity for the user to grant it.
        if (!context.packageManager.canRequestPackageInstalls()) {
            updateState(
                "INSTALL_PERMISSION_REQUIRED",
                availableVersion = expectedName,
                detail = "更新已下载，请允许随身号安装未知应用",
                onChange = onChange,
            )
            postNotification(
                context,
                "随身号更新已准备好",
                "请打开随身号并授权安装更新",
                Intent(context, MainActivity::class.java),
            )
            return false
        }

        val installer = context.packageManager.packageInstaller
        // Stays 0 until createSession returns, so the catch abandons only a session that was
        // really created.
        var sessionId = 0
        try {
            // setAppPackageName restricts the session to this app's own package.
            // USER_ACTION_NOT_REQUIRED lets the system skip the confirmation dialog where it
            // allows this; otherwise STATUS_PENDING_USER_ACTION comes back.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                setSize(staged.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
                }
            }
            sessionId = installer.createSession(params)
            // The APK is copied and fsync'd before commit so that the installer reads a complete
            // file; use closes the session object once committed.
            installer.openSession(sessionId).use { session ->
                staged.inputStream().use { input ->
                    session.openWrite("base.apk", 0, staged.length()).use { output ->
                        input.copyTo(output)
                        session.fsync(output)
                    }
                }
                // FLAG_MUTABLE is needed because the installer adds its status extras to this
                // intent. FLAG_UPDATE_CURRENT with the version code as request code replaces an
                // earlier pending intent for the same version.
                val callback = PendingIntent.getBroadcast(
                    context,
                    expectedCode,
                    Intent(context, UpdateInstallReceiver::class.java)
                        .setAction(ACTION_INSTALL_RESULT),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(callback.intentSender)
            }
            // On Android 11 and below the user is told to confirm, since USER_ACTION_NOT_REQUIRED
            // is only requested on S and later.
            updateState(
                "INSTALLING",
                availableVersion = expectedName,
                detail = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    "更新已提交，请在 Android 系统界面确认安装"
                } else {
                    "更新已提交给 Android 系统"
                },
                onChange = onChange,
            )
            return true
        } catch (error: Throwable) {
            if (sessionId > 0) {
                runCatching { installer.abandonSession(sessionId) }
            }
            updateState(
                "FAILED",
                detail = "无法提交安装：${error.message ?: error.javaClass.simpleName}",
                onChange = onChange,
            )
            return false
        }
    }

    /**
     * A missing status extra defaults to STATUS_FAILURE, so an intent without one ends in FAILED.
     */
    fun handleInstallerResult(intent: Intent) {
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                updateState(
                    "WAITING_FOR_CONFIRMATION",
                    detail = "请确认安装已验证的随身号更新",
                )
                // Android 13 added the typed getParcelableExtra; older releases use the deprecated
                // untyped form.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (confirm != null) {
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Starting an activity from a broadcast can be refused, in the background even
                    // without an exception, so the confirm intent is also offered through a
                    // notification.
                    runCatching { context.startActivity(confirm) }
                    // The notification uses the same fixed ID as every update notification, so it
                    // replaces the earlier one.
                    postNotification(
                        context,
                        "确认随身号更新",
                        "点击继续安装",
                        confirm,
                    )
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                // Only the file is deleted; its stored keys remain until clearStagedFiles runs.
                stagedFile()?.delete()
                updateState("INSTALLED", detail = "系统更新安装成功")
            }
            else -> updateState(
                "FAILED",
                detail = "系统安装失败${if (message.isBlank()) "" else "：$message"}",
            )
        }
    }

    /**
     * Validates the manifest before any network use. The size must be 1 to 104,857,600 bytes, the
     * hash 64 hex digits after lowercasing, and the path must match the client-updates APK
     * pattern, so a full URL or extra segments are rejected.
     */
    private fun downloadAndVerify(
        manifest: JSONObject,
        onChange: (ClientUpdateSnapshot) -> Unit,
    ): File {
        val versionCode = manifest.getInt("version_code")
        val versionName = manifest.getString("version_name")
        val sizeBytes = manifest.getLong("size_bytes")
        val expectedSha = manifest.getString("sha256").lowercase(Locale.ROOT)
        val path = manifest.getString("download_url")
        if (sizeBytes !in 1..MAX_APK_BYTES) {
            throw IllegalStateException("更新包大小无效")
        }
        if (!expectedSha.matches(Regex("[0-9a-f]{64}"))) {
            throw IllegalStateException("更新包哈希无效")
        }
        if (!path.matches(Regex("/api/v1/client-updates/\\d+/apk"))) {
            throw IllegalStateException("更新地址不受信任")
        }
        // The path replaces the fixed base's path and the query is cleared, so only the scheme and
        // host of the base are kept.
        val requestUrl = "https://updates.example/api".toHttpUrl().newBuilder()
            .encodedPath(path)
            .query(null)
            .build()
        val directory = updateDirectory()
        val partial = File(directory, "gateway-$versionCode.apk.part")
        val final = File(directory, "gateway-$versionCode.apk")
        // A partial file left from an interrupted download is removed so that the stream starts
        // from an empty file.
        partial.delete()

        updateState("DOWNLOADING", availableVersion = versionName, detail = "正在通过 HTTPS 下载 $versionName", onChange = onChange)
        val request = Request.Builder().url(requestUrl).get().build()
        val digest = MessageDigest.getInstance("SHA-256")
        var downloaded = 0L
        downloadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("下载 HTTP ${response.code}")
            val body = response.body ?: throw IllegalStateException("更新包响应为空")
            // contentLength is -1 when the server sends no length; then only the counted total
            // below is checked.
            if (body.contentLength() >= 0 && body.contentLength() != sizeBytes) {
                throw IllegalStateException("更新包长度不符")
            }
            body.byteStream().use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Each chunk is counted, capped, hashed and written in that order, so a body
                    // over the limit stops before it is written to disk.
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        if (downloaded > MAX_APK_BYTES) throw IllegalStateException("更新包超过大小限制")
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                    // Flushes the bytes to storage before the rename below makes the file visible
                    // as staged.
                    output.fd.sync()
                }
            }
        }
        // Example: a manifest of 5,000,000 bytes and a stream ending at 4,999,000 fails here even
        // if the server sent no length.
        if (downloaded != sizeBytes) throw IllegalStateException("更新包下载不完整")
        // Produces lowercase hex, the same form as expectedSha after the lowercasing above.
        val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
        if (!MessageDigest.isEqual(actualSha.toByteArray(), expectedSha.toByteArray())) {
            throw IllegalStateException("更新包 SHA-256 不匹配")
        }
        // verifyApk hashes the file again from disk and adds the package, version and signer
        // checks.
        verifyApk(partial, versionCode, versionName, expectedSha)
        if (final.exists()) final.delete()
        if (!partial.renameTo(final)) throw IllegalStateException("无法保存已验证更新包")
        // Leaves only the new file, removing packages of other versions.
        directory.listFiles()?.forEach { if (it != final) it.delete() }
        // These keys are what installStaged later checks against.
        prefs.edit()
            .putString(KEY_STAGED_PATH, final.absolutePath)
            .putInt(KEY_STAGED_VERSION_CODE, versionCode)
            .putString(KEY_STAGED_VERSION_NAME, versionName)
            .putString(KEY_STAGED_SHA256, expectedSha)
            .putString(KEY_AVAILABLE_VERSION, versionName)
            .apply()
        return final
    }

    /**
     * Checks run from cheapest to costliest: file size, SHA-256, package name, version code and
     * name, higher than running, then signer set; the first failure throws.
     */
    private fun verifyApk(
        file: File,
        expectedVersionCode: Int,
        expectedVersionName: String,
        expectedSha256: String,
    ) {
        if (!file.isFile || file.length() !in 1..MAX_APK_BYTES) {
            throw IllegalStateException("更新包文件无效")
        }
        val actualSha = MessageDigest.getInstance("SHA-256").run {
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    update(buffer, 0, read)
                }
            }
            digest().joinToString("") { "%02x".format(it) }
        }
        if (!MessageDigest.isEqual(
                actualSha.toByteArray(),
                expectedSha256.lowercase(Locale.ROOT).toByteArray(),
            )
        ) {
            throw IllegalStateException("更新包哈希复核失败")
        }

        // getPackageArchiveInfo returns null for a file it cannot parse as an APK.
        val staged = packageInfo(file.absolutePath)
            ?: throw IllegalStateException("更新包不是有效 APK")
        if (staged.packageName != context.packageName) {
            throw IllegalStateException("更新包包名不匹配")
        }
        if (
            versionCode(staged) != expectedVersionCode.toLong() ||
            staged.versionName != expectedVersionName
        ) {
            throw IllegalStateException("更新包版本信息不匹配")
        }
        // A staged package that is not above the running version is also rejected here.
        if (expectedVersionCode <= BuildConfig.VERSION_CODE) {
            throw IllegalStateException("更新包不是更高版本")
        }

        // The package must be signed by exactly the signers of the installed app.
        val installed = installedPackageInfo()
        val stagedSigners = signerDigests(staged)
        val installedSigners = signerDigests(installed)
        // Two empty sets would compare equal, so an APK with no readable signers is rejected on
        // its own.
        if (stagedSigners.isEmpty() || stagedSigners != installedSigners) {
            throw IllegalStateException("更新包安装签名不匹配")
        }
    }

    @Suppress("DEPRECATION")
    private fun packageInfo(path: String): PackageInfo? {
        return context.packageManager.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES)
    }

    @Suppress("DEPRECATION")
    private fun installedPackageInfo(): PackageInfo {
        return context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    }

    /**
     * Hashes each signer certificate to hex; a null signingInfo gives an empty set. Comparing sets
     * ignores signer order and duplicates.
     */
    private fun signerDigests(info: PackageInfo): Set<String> {
        val signatures = info.signingInfo?.apkContentsSigners.orEmpty()
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    private fun versionCode(info: PackageInfo): Long = info.longVersionCode

    /**
     * mkdirs runs on each call, so the directory exists even if it was removed.
     */
    private fun updateDirectory(): File = File(context.filesDir, "updates").apply { mkdirs() }

    /**
     * Only turns the stored path into a File; the file itself may no longer exist.
     */
    private fun stagedFile(): File? = prefs.getString(KEY_STAGED_PATH, null)?.let(::File)

    /**
     * Removes files and staged keys but not state, which callers set next.
     */
    private fun clearStagedFiles() {
        updateDirectory().listFiles()?.forEach { it.delete() }
        prefs.edit()
            .remove(KEY_STAGED_PATH)
            .remove(KEY_STAGED_VERSION_CODE)
            .remove(KEY_STAGED_VERSION_NAME)
            .remove(KEY_STAGED_SHA256)
            .apply()
    }

    /**
     * If no availableVersion is passed, the stored one is kept. Detail is cut to 500 characters.
     * apply() updates the in-memory store at once, so the snapshot passed to onChange already
     * shows the new values.
     */
    private fun updateState(
        state: String,
        availableVersion: String = prefs.getString(KEY_AVAILABLE_VERSION, "") ?: "",
        detail: String,
        onChange: (ClientUpdateSnapshot) -> Unit = {},
    ) {
        prefs.edit()
            .putString(KEY_STATE, state)
            .putString(KEY_AVAILABLE_VERSION, availableVersion)
            .putString(KEY_DETAIL, detail.take(500))
            .apply()
        onChange(snapshot())
    }

    companion object {
        /**
         * Set on the installer callback intent sent to UpdateInstallReceiver.
         */
        const val ACTION_INSTALL_RESULT = "com.zallezo.suishenhao.gateway.action.UPDATE_INSTALL_RESULT"
        private const val PREFS_NAME = "gateway_updates"
        private const val KEY_STATE = "state"
        private const val KEY_AVAILABLE_VERSION = "available_version"
        private const val KEY_DETAIL = "detail"
        private const val KEY_STAGED_PATH = "staged_path"
        private const val KEY_STAGED_VERSION_CODE = "staged_version_code"
        private const val KEY_STAGED_VERSION_NAME = "staged_version_name"
        private const val KEY_STAGED_SHA256 = "staged_sha256"
        private const val KEY_LAST_CHECK_MILLIS = "last_check_millis"
        private const val KEY_LAST_CHECK_AT = "last_check_at"
        private const val KEY_RUNNING_VERSION_CODE = "running_version_code"
        /**
         * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val CHECK_INTERVAL_MILLIS = 24L * 60L * 60L * 1000L
        /**
         * 100 MiB = 104,857,600 bytes, the limit for both the manifest size and the streamed
         * bytes.
         */
        private const val MAX_APK_BYTES = 100L * 1024L * 1024L

        /**
         * Creating a channel that already exists leaves it as it is, so this can run on every
         * call. The fixed request code and notification ID with FLAG_UPDATE_CURRENT mean the
         * newest message and action replace any earlier one. addFlags changes the caller's intent
         * itself.
         */
        fun postNotification(context: Context, title: String, text: String, action: Intent) {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(
                    UPDATE_CHANNEL_ID,
                    "随身号系统更新",
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
            val pending = PendingIntent.getActivity(
                context,
                UPDATE_NOTIFICATION_ID,
                action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            manager.notify(
                UPDATE_NOTIFICATION_ID,
                NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build(),
            )
        }

        private const val UPDATE_CHANNEL_ID = "suishenhao_updates"
        private const val UPDATE_NOTIFICATION_ID = 4102
    }
}
