package de.valtara.simplenextcloud.data

import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

/** An HTTP error answer of the server. */
class NextcloudException(val statusCode: Int, message: String) : Exception(message)

/** A started login flow v2: [loginUrl] is opened in the browser while the app polls. */
data class LoginFlowSession(val serverUrl: String, val loginUrl: String, val pollEndpoint: String, val token: String)

data class ShareUser(val shareWith: String, val label: String, val isGroup: Boolean)

data class Share(val id: String, val shareType: Int, val shareWith: String?, val url: String?, val expiration: String?)

/** Talks WebDAV and OCS to a Nextcloud server; every call blocks the calling thread. */
class NextcloudClient(private val http: OkHttpClient) {

    private fun dav(account: Account, path: String): String {
        val base = "${NextcloudPath.normalizeServerUrl(account.serverUrl)}/remote.php/dav/files/${encode(account.username)}"
        return base + path.split('/').filter { it.isNotEmpty() }.joinToString("") { "/" + encode(it) }
    }

    private fun encode(segment: String) = URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

    private fun execute(request: Request.Builder, account: Account?): Response {
        if (account != null) request.header("Authorization", Credentials.basic(account.username, account.appPassword))
        val response = http.newCall(request.header("OCS-APIRequest", "true").build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw NextcloudException(response.code, response.message)
        }
        return response
    }

    private fun text(request: Request.Builder, account: Account?): String = execute(request, account).use { it.body!!.string() }

    private fun xml(body: String) = body.toRequestBody("application/xml; charset=utf-8".toMediaTypeOrNull())

    private fun propfind(account: Account, path: String, depth: String): List<CloudFile> =
        parseMultistatus(account, text(Request.Builder().url(dav(account, path)).header("Depth", depth).method("PROPFIND", xml(PROPS)), account))

    /** The folder's children, without the folder itself. */
    fun list(account: Account, path: String): List<CloudFile> = propfind(account, path, "1").filter { it.path != path.trim('/') }

    fun stat(account: Account, path: String): CloudFile = propfind(account, path, "0").first()

    fun favorites(account: Account): List<CloudFile> = parseMultistatus(account, text(
        Request.Builder().url(dav(account, "")).method("REPORT", xml(
            """<?xml version="1.0"?><oc:filter-files xmlns:d="DAV:" xmlns:oc="http://owncloud.org/ns"><d:prop><d:resourcetype/><d:getcontentlength/><d:getlastmodified/><d:getcontenttype/><d:getetag/><oc:fileid/><oc:favorite/></d:prop><oc:filter-rules><oc:favorite>1</oc:favorite></oc:filter-rules></oc:filter-files>""",
        )), account))

    fun setFavorite(account: Account, path: String, favorite: Boolean) {
        text(Request.Builder().url(dav(account, path)).method("PROPPATCH", xml(
            """<?xml version="1.0"?><d:propertyupdate xmlns:d="DAV:" xmlns:oc="http://owncloud.org/ns"><d:set><d:prop><oc:favorite>${if (favorite) 1 else 0}</oc:favorite></d:prop></d:set></d:propertyupdate>""",
        )), account)
    }

    /** Finds a file by its id anywhere in the account, for files that were moved. */
    fun findByFileId(account: Account, fileId: String): CloudFile? = parseMultistatus(account, text(
        Request.Builder().url("${NextcloudPath.normalizeServerUrl(account.serverUrl)}/remote.php/dav/").method("SEARCH", xml(
            """<?xml version="1.0"?><d:searchrequest xmlns:d="DAV:" xmlns:oc="http://owncloud.org/ns"><d:basicsearch><d:select><d:prop><d:resourcetype/><d:getcontentlength/><d:getlastmodified/><d:getcontenttype/><d:getetag/><oc:fileid/><oc:favorite/></d:prop></d:select><d:from><d:scope><d:href>/files/${account.username}</d:href><d:depth>infinity</d:depth></d:scope></d:from><d:where><d:eq><d:prop><oc:fileid/></d:prop><d:literal>${fileId.filter(Char::isLetterOrDigit)}</d:literal></d:eq></d:where></d:basicsearch></d:searchrequest>""",
        )), account)).firstOrNull { it.fileId == fileId }

    fun mkdir(account: Account, path: String) {
        text(Request.Builder().url(dav(account, path)).method("MKCOL", null), account)
    }

    fun move(account: Account, from: String, to: String) = transfer("MOVE", account, from, to)

    fun copy(account: Account, from: String, to: String) = transfer("COPY", account, from, to)

    private fun transfer(method: String, account: Account, from: String, to: String) {
        text(Request.Builder().url(dav(account, from)).method(method, null)
            .header("Destination", dav(account, to)).header("Overwrite", "F"), account)
    }

    fun delete(account: Account, path: String) {
        text(Request.Builder().url(dav(account, path)).delete(), account)
    }

    /** Uploads [input] to [path], reporting the bytes sent so far to [onProgress]. */
    fun upload(account: Account, path: String, input: InputStream, size: Long, mimeType: String?, onProgress: (Long) -> Unit) {
        val body = object : RequestBody() {
            override fun contentType() = (mimeType ?: "application/octet-stream").toMediaTypeOrNull()
            override fun contentLength() = size
            override fun writeTo(sink: BufferedSink) {
                val buffer = ByteArray(64 * 1024)
                var sent = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    sink.write(buffer, 0, read)
                    sent += read
                    onProgress(sent)
                }
            }
        }
        text(Request.Builder().url(dav(account, path)).put(body), account)
    }

    fun download(account: Account, path: String, output: OutputStream) {
        execute(Request.Builder().url(dav(account, path)), account).use { it.body!!.byteStream().copyTo(output) }
    }

    fun preview(account: Account, file: CloudFile, size: Int = 1024): ByteArray = execute(Request.Builder().url(
        "${NextcloudPath.normalizeServerUrl(account.serverUrl)}/index.php/core/preview?fileId=${file.fileId}&x=$size&y=$size&a=1",
    ), account).use { it.body!!.bytes() }

    /** Starts login flow v2 on [serverUrl]. */
    fun initiateLogin(serverUrl: String): LoginFlowSession {
        val server = NextcloudPath.normalizeServerUrl(serverUrl)
        val o = JSONObject(text(Request.Builder().url("$server/index.php/login/v2").post(FormBody.Builder().build()), null))
        val poll = o.getJSONObject("poll")
        return LoginFlowSession(server, o.getString("login"), poll.getString("endpoint"), poll.getString("token"))
    }

    /** The account once the user has granted access in the browser, else null. */
    fun pollLogin(session: LoginFlowSession): Account? = try {
        val o = JSONObject(text(Request.Builder().url(session.pollEndpoint).post(FormBody.Builder().add("token", session.token).build()), null))
        Account(o.optString("server", session.serverUrl), o.getString("loginName"), o.getString("appPassword"))
    } catch (e: NextcloudException) {
        if (e.statusCode != 404) throw e
        null
    }

    private fun ocs(account: Account, path: String) = "${NextcloudPath.normalizeServerUrl(account.serverUrl)}/ocs/v2.php/$path"

    private fun ocsData(request: Request.Builder, account: Account): Any =
        JSONObject(text(request.header("Accept", "application/json"), account)).getJSONObject("ocs").get("data")

    fun searchShareUsers(account: Account, query: String, includeGroups: Boolean): List<ShareUser> {
        val url = ocs(account, "apps/files_sharing/api/v1/sharees").toHttpUrl().newBuilder()
            .addQueryParameter("search", query).addQueryParameter("itemType", if (includeGroups) "folder" else "file")
            .addQueryParameter("format", "json").addQueryParameter("shareType[]", "0")
        if (includeGroups) url.addQueryParameter("shareType[]", "1")
        val data = ocsData(Request.Builder().url(url.build()), account) as JSONObject
        val exact = data.optJSONObject("exact")
        return listOf("users", "groups").flatMap { kind ->
            listOfNotNull(exact?.optJSONArray(kind), data.optJSONArray(kind)).flatMap { array ->
                (0 until array.length()).map { array.getJSONObject(it) }.map {
                    ShareUser(it.getJSONObject("value").getString("shareWith"), it.getString("label"), kind == "groups")
                }
            }
        }.distinct()
    }

    private fun sharesUrl(account: Account) = ocs(account, "apps/files_sharing/api/v1/shares")

    fun shares(account: Account, path: String): List<Share> {
        val url = sharesUrl(account).toHttpUrl().newBuilder().addQueryParameter("path", "/$path").addQueryParameter("format", "json").build()
        val array = ocsData(Request.Builder().url(url), account) as JSONArray
        return (0 until array.length()).map { parseShare(array.getJSONObject(it)) }
    }

    private fun parseShare(o: JSONObject) = Share(
        o.getString("id"), o.getInt("share_type"), o.optString("share_with").ifEmpty { null },
        o.optString("url").ifEmpty { null }, o.optString("expiration").ifEmpty { null }?.take(10),
    )

    private fun createShare(account: Account, form: FormBody.Builder): Share =
        parseShare(ocsData(Request.Builder().url("${sharesUrl(account)}?format=json").post(form.build()), account) as JSONObject)

    fun shareWithUser(account: Account, path: String, user: ShareUser): Share = createShare(account, FormBody.Builder()
        .add("path", "/$path").add("shareType", if (user.isGroup) "1" else "0").add("shareWith", user.shareWith))

    /** Creates a public link; [expireDate] is YYYY-MM-DD or null. */
    fun createLink(account: Account, path: String, expireDate: String?): Share = createShare(account, FormBody.Builder()
        .add("path", "/$path").add("shareType", "3").apply { if (!expireDate.isNullOrBlank()) add("expireDate", expireDate) })

    /** Sets the expiry (blank clears it) and, when not blank, a new password. */
    fun updateShare(account: Account, id: String, expireDate: String, password: String): Share {
        val form = FormBody.Builder().add("expireDate", expireDate)
        if (password.isNotBlank()) form.add("password", password)
        return parseShare(ocsData(Request.Builder().url("${sharesUrl(account)}/$id?format=json").put(form.build()), account) as JSONObject)
    }

    fun deleteShare(account: Account, id: String) {
        text(Request.Builder().url("${sharesUrl(account)}/$id").delete(), account)
    }

    fun notifications(account: Account): List<ServerNotification> {
        val array = ocsData(Request.Builder().url(ocs(account, "apps/notifications/api/v2/notifications?format=json")), account) as JSONArray
        return (0 until array.length()).map { array.getJSONObject(it) }.map {
            ServerNotification(it.getLong("notification_id"), it.optString("app"), it.optString("subject"),
                it.optString("message"), it.optString("link").ifEmpty { null })
        }
    }

    private fun parseMultistatus(account: Account, body: String): List<CloudFile> {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val document = factory.newDocumentBuilder().parse(body.byteInputStream())
        val root = "/remote.php/dav/files/${account.username}/"
        val responses = document.getElementsByTagNameNS("DAV:", "response")
        return (0 until responses.length).map { responses.item(it) as Element }.map { response ->
            fun prop(ns: String, name: String) = response.getElementsByTagNameNS(ns, name).item(0)?.textContent?.ifEmpty { null }
            val href = java.net.URLDecoder.decode(prop("DAV:", "href")!!.replace("+", "%2B"), "UTF-8")
            val path = href.substringAfter(root, "").trim('/')
            val folder = response.getElementsByTagNameNS("DAV:", "collection").length > 0
            CloudFile(
                path.substringAfterLast('/'), path, folder, prop("DAV:", "getcontentlength")?.toLongOrNull() ?: 0L,
                prop("DAV:", "getlastmodified")?.let { runCatching { HTTP_DATE().parse(it)!!.time }.getOrNull() },
                if (folder) null else prop("DAV:", "getcontenttype"), prop("DAV:", "getetag"),
                prop(OC, "fileid"), prop(OC, "favorite") == "1",
            )
        }
    }

    private companion object {
        const val OC = "http://owncloud.org/ns"
        const val PROPS = """<?xml version="1.0"?><d:propfind xmlns:d="DAV:" xmlns:oc="http://owncloud.org/ns"><d:prop><d:resourcetype/><d:getcontentlength/><d:getlastmodified/><d:getcontenttype/><d:getetag/><oc:fileid/><oc:favorite/></d:prop></d:propfind>"""
        fun HTTP_DATE() = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
    }
}
