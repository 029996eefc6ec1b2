/*
 * End-to-end tests that first install the server as an installer would, by running PasswordTool as
 * a child process to set the admin password. The server is then started once through StartScript
 * and stopped after all tests. Each test drives the web reporting port through Browser, which
 * keeps the cookie from the most recent Set-Cookie header and sends it on later requests. console
 * builds remoting proxies to the admin console on ADMIN_PORT, used to add a host, a saved query
 * and the mail server setting. Because all tests share one server, data that one test adds stays
 * visible to tests run after it. PER_CLASS lets the non-static lifecycle methods use the instance
 * fields.
 */
package com.telteno.fspms.reporting

import com.fasterxml.jackson.databind.ObjectMapper
import com.telteno.common.http.client.ApacheHttpClientFactory
import com.telteno.fspms.StartScript
import com.telteno.fspms.api.ApiUtils
import com.telteno.fspms.api.domain.DomainTree
import com.telteno.fspms.api.domain.Host
import com.telteno.fspms.api.domain.operation.AddDomains
import com.telteno.fspms.api.mail.MailServerConfigData
import com.telteno.fspms.api.mail.MailServerConfigurationService
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.QueryBuilder
import com.telteno.fspms.api.search.SAVED_QUERIES
import com.telteno.fspms.api.search.SearchQueryService
import com.telteno.fspms.service.alerting.SmtpSink
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.mail.internet.MimeMultipart
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.commons.io.FileUtils
import org.apache.http.conn.ssl.TrustAllStrategy
import org.apache.http.message.BasicHeader
import org.apache.http.ssl.SSLContexts
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor

/**
 * Web reporting as its web UI uses it: the server is started with the README's start script and
 * -DwebReportingEnabled=true on a data directory where PasswordTool has set the admin password; the UI logs in on the
 * web reporting port with the JSON login and calls the API with the session cookie.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WebReportingServerTest {

    private val root = Path.of(System.getProperty("user.dir"))
    private val data = root.resolve("target/webreporting-test-data")
    /**
     * Browser calls webReportingPort 24081 and console calls ADMIN_PORT 24088. The Solr commit
     * window of 500 ms and the host-audit polling interval of 1000 ms govern when new data reaches
     * the search index that the awaitTrue loops poll.
     */
    private val settings = mapOf("FSPMS_DATA" to data.toString(), "IPC_PORT" to "24079", "IPC_KEY" to "webreporting-test",
        "HOST_PORT" to "24080", "HOST_HTTPS_PORT" to "24043", "ADMIN_PORT" to "24088", "AUS_PORT" to "24082",
        "JAVA_OPTS" to "-DwebReportingEnabled=true -DwebReportingPort=24081 -DlegacyWebReportingPort=24085 -Dsolr.commitWithinMs=500 -DsearchIndex.hostAudit.pollingInterval=1000")
    /**
     * Set through PasswordTool, then used both for the JSON login and for console's Basic
     * credentials.
     */
    private val adminPassword = "Admin-pass-1"
    /**
     * stop checks isInitialized, so a failure during install does not cause a second error at
     * teardown.
     */
    private lateinit var server: Process

    @BeforeAll
    fun installAndStart() {
        FileUtils.deleteDirectory(data.toFile())
        Files.createDirectories(data)
        // the installer sets the admin password with PasswordTool (customer id, data directory; password on stdin)
        val classPath = "${root.resolve("target/classes")}${File.pathSeparator}${Files.readString(root.resolve("target/cp.txt")).trim()}"
        // The arguments are the customer id and the data directory; stdout and stderr both go to
        // password-tool.log, which the exit-code assertion prints on failure.
        val passwordTool = ProcessBuilder("java", "-cp", classPath, "com.telteno.fspms.password.PasswordTool", "C-24080", "$data")
            .redirectErrorStream(true).redirectOutput(data.resolve("password-tool.log").toFile()).start()
        // use closes stdin after the single password line, so the tool sees the end of its input.
        passwordTool.outputStream.use { it.write("$adminPassword\n".toByteArray()) }
        // Waits up to 60 s and fails here on timeout, before exitValue, which throws while the
        // process is still running.
        assertTrue(passwordTool.waitFor(60, TimeUnit.SECONDS))
        assertEquals(0, passwordTool.exitValue(), Files.readString(data.resolve("password-tool.log")))

        server = StartScript.start(settings)
    }

    @AfterAll
    fun stop() {
        // Nothing to stop if installAndStart failed before server was assigned.
        if (!::server.isInitialized) return
        try {
            // Neither the --stop output nor the wait result is asserted; destroyForcibly in
            // finally ends the process either way.
            StartScript.run(settings, "--stop")
            server.waitFor(60, TimeUnit.SECONDS)
        } finally {
            server.destroyForcibly()
        }
    }

    @Test
    fun theAdminSeesTheDomainTreeAndTheReportsOfItsHosts() {
        // a host in the root domain, added through the admin console's API
        val tree = console(DomainTree::class.java)
        val rootId = tree.rootDomainId
        // Adds the host directly under the root domain; its name, report-host, is what the
        // registered_hosts report must show later.
        tree.add(AddDomains.Builder.newDomains().host(Host.host().identity("report-host-uid").name("report-host").build())
            .childOf(rootId).build())

        val ui = Browser()
        val login = ui.login(adminPassword)
        assertEquals(200, login.statusCode())
        // Comparing the whole map also fails if the login answer holds extra keys.
        assertEquals(mapOf("user" to "admin", "locale" to "en", "roles" to listOf("ROLE_ADMIN")), objectMapper.readValue(login.body(), Map::class.java))

        // the scope tree counts the hosts of each domain once the search index has them
        awaitTrue(20) { ui.json("/api/v1/domains") == mapOf("id" to rootId.toInt(), "name" to "Root", "count" to 1) }
        val catalog = ui.json("/api/v1/reports?domainId=$rootId") as List<*>
        // The root domain's report catalog must include alerts_summary, which the page checks
        // below also use.
        assertTrue(catalog.any { (it as Map<*, *>)["id"] == "alerts_summary" }, "$catalog")
        // Checked on the raw body text, polling like the domain count, until report-host appears
        // with a total of one.
        awaitTrue(20) {
            val hosts = ui.send("/api/v1/reports/registered_hosts?domainId=$rootId&period=week&rowCount=10").body()
            hosts.contains("\"displayName\":\"report-host\"") && hosts.contains("\"totalCount\":1")
        }

        // a custom report (a query published through the admin console's API) names its table columns in words
        val queries = console(SearchQueryService::class.java)
        // A saved query named host-list that matches host documents, returns all fields and is
        // capped at 10 documents; after it is published, the report is requested by that id.
        queries.save(rootId, SAVED_QUERIES, QueryBuilder("host-list", "Host list").apply {
            filters.add(CommonField.TYPE to "host")
            documentsLimit = 10
            returnAllFields()
        })
        queries.publish(SAVED_QUERIES, "host-list")
        val custom = (ui.json("/api/v1/reports/host-list?domainId=$rootId&period=week&rowCount=10") as Map<*, *>)["datasets"] as List<*>
        // single() fails unless exactly one dataset comes back; columnNames maps field names such
        // as host_name_s to their header text.
        val columnNames = ((custom.single() as Map<*, *>)["table"] as Map<*, *>)["columnNames"] as Map<*, *>
        assertEquals("Host name", columnNames["host_name_s"], "$columnNames")

        // any other page is the single page application's index.html: its script calls the API, and /print, opened as
        // ChromePdfReportExporter opens it, is printed once the page-not-rendered marker is gone; /login serves it without
        // a session
        val print = "/print?domainId=$rootId&scheduleType=weekly&locale=en&period=week&rowsLimit=500&reportIds=alerts_summary"
        // The third page is fetched by a fresh Browser with no cookie, which checks that /login is
        // served without a session.
        for (page in listOf(ui.send("/reports/alerts_summary"), ui.send(print), Browser().send("/login"))) {
            // The pair compares the status and all three markers at once, with the page body as
            // the failure message.
            assertEquals(200 to true, page.statusCode() to listOf("<script>", "'/api/v1/'", "page-not-rendered").all(page.body()::contains), page.body())
        }
        // The report that the print page shows must also answer through the API, with rowCount 500
        // matching the page's rowsLimit.
        assertEquals(200, ui.send("/api/v1/reports/alerts_summary?domainId=$rootId&period=week&rowCount=500&locale=en").statusCode())
    }

    @Test
    fun aScheduledReportIsAddedListedChangedAndDeleted() {
        val ui = Browser()
        assertEquals(200, ui.login(adminPassword).statusCode())
        // No mail server has been configured yet at this point.
        assertEquals(mapOf("status" to "mail_server_not_configured"), ui.json("/api/v1/reports/schedule/health"))

        // An empty prefix leaves out the id for POST, while a prefix such as "id":5, adds it for
        // PUT; both calls otherwise send the same weekly Monday schedule.
        fun config(id: String, recipients: String) = """{$id"domainId":1,"recipients":"$recipients","schedule":{"scheduleType":"weekly",
            "monthday":"first","weekdays":["MONDAY"],"time":"12:00","offsetSeconds":0},"period":"week","reports":["alerts_summary"],
            "language":"en","comment":"weekly"}"""
        val added = ui.send("/api/v1/reports/schedule", "POST", config("", "first@example.test")).body()
        // The answer is a sentence containing the new id; keeping only its digits extracts that
        // id, because the sentence has no other digits.
        assertTrue(added.matches(Regex("The scheduled report configuration \\d+ was added")), added)
        val id = added.filter(Char::isDigit)
        // Exactly one configuration is listed, and it carries the first recipient.
        assertEquals(listOf("first@example.test"), (ui.json("/api/v1/reports/schedule") as List<*>).map { (it as Map<*, *>)["recipients"] })

        // delivered now, it mails the reports' page as Chromium prints it to PDF
        SmtpSink().use { smtp ->
            console(MailServerConfigurationService::class.java).saveConfig(MailServerConfigData(smtp.address(), "pm@example.test", "", null), null)
            assertEquals(mapOf("status" to "ok"), ui.json("/api/v1/reports/schedule/health"))
            val delivered = ui.send("/api/v1/reports/schedule/deliver?configId=$id", "POST")
            assertEquals(200, delivered.statusCode(), delivered.body())
            // Reads the second body part, index 1, as the PDF bytes.
            val pdf = (smtp.next().message.content as MimeMultipart).getBodyPart(1).inputStream.readBytes()
            val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
            // Checks the %PDF- magic bytes and, through PDFBox's extracted text, the heading for
            // the Root domain over a week.
            assertTrue(String(pdf, 0, 5) == "%PDF-" && text.contains("Root (week)"), text)
        }

        // PUT with the id in the JSON replaces the recipient, and the list then shows only the new
        // address.
        assertEquals("The scheduled report configuration $id was updated",
            ui.send("/api/v1/reports/schedule", "PUT", config("\"id\":$id,", "second@example.test")).body())
        assertEquals(listOf("second@example.test"), (ui.json("/api/v1/reports/schedule") as List<*>).map { (it as Map<*, *>)["recipients"] })

        // DELETE takes the id as a query parameter; afterwards the list is empty.
        assertEquals("The scheduled report configuration was deleted", ui.send("/api/v1/reports/schedule?id=$id", "DELETE").body())
        assertEquals(emptyList<Any>(), ui.json("/api/v1/reports/schedule"))
    }

    @Test
    fun aWrongPasswordACallWithoutLoginAndACallAfterLogoutAreRefused() {
        val ui = Browser()
        // A wrong password gets 403, while API calls made without a session get 401.
        assertEquals(403, ui.login("wrong-password").statusCode())
        for (api in listOf("/api/v1/domains", "/api/v1/reports?domainId=1", "/api/v1/reports/registered_hosts?domainId=1",
                "/api/v1/reports/schedule", "/api/v1/reports/schedule/health")) {
            assertEquals(401, ui.send(api).statusCode(), api)
        }
        assertEquals(200, ui.login(adminPassword).statusCode())
        // The cookie is saved before logout because send overwrites session with any Set-Cookie on
        // the logout response; restoring it replays the old session.
        val session = ui.session
        assertEquals(200, ui.send("/api/v1/logout", "POST").statusCode())
        // the server ends the session, so its cookie no longer opens the API
        ui.session = session
        assertEquals(401, ui.send("/api/v1/domains").statusCode())
    }

    /** The web UI: posts the login form as Base64 of its UTF-16LE JSON, then sends the session cookie. */
    private inner class Browser {
        /**
         * The TLS context loads TrustAllStrategy as its trust material for the HTTPS web reporting
         * port.
         */
        private val client = HttpClient.newBuilder()
            .sslContext(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build()).build()
        /**
         * The name=value pair from the latest Set-Cookie header, or null before any; tests may
         * also set it directly.
         */
        var session: String? = null

        /**
         * The JSON becomes UTF-16LE bytes, two per character here, and the Base64 text of those
         * bytes is posted as the body.
         */
        fun login(password: String) = send("/api/v1/login", "POST", Base64.getEncoder()
            .encodeToString("""{"username":"admin","password":"$password"}""".toByteArray(Charsets.UTF_16LE)))

        /**
         * Fails unless the status is 200, then parses the body with Jackson into plain maps,
         * lists, strings and numbers.
         */
        fun json(path: String): Any = send(path).let {
            assertEquals(200, it.statusCode(), "$path: ${it.body()}")
            objectMapper.readValue(it.body(), Any::class.java)
        }

        fun send(path: String, method: String = "GET", body: String? = null): HttpResponse<String> {
            // Every request goes to port 24081 with a JSON content type, even when it carries no
            // body.
            val request = HttpRequest.newBuilder(URI.create("https://localhost:24081$path")).header("Content-Type", "application/json")
                .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            session?.let { request.header("Cookie", it) }
            // Only the first Set-Cookie header is kept, cut at its first semicolon to drop
            // attributes, so a response that sets a cookie replaces the stored session.
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).also { response ->
                response.headers().firstValue("Set-Cookie").ifPresent { session = it.substringBefore(';') }
            }
        }
    }

    private val objectMapper = ObjectMapper()

    /** A service of the admin console's API, called with the admin's HTTP Basic credentials. */
    private fun <T> console(type: Class<T>): T = ApiUtils.createServiceRemotingProxy("https://localhost:24088", type,
        HttpComponentsHttpInvokerRequestExecutor(ApacheHttpClientFactory.createTrustAllHttpClient().setDefaultHeaders(listOf(
            BasicHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:$adminPassword".toByteArray())))).build()))

    private fun awaitTrue(seconds: Int, condition: () -> Boolean) {
        // Deadline in milliseconds; 20 seconds gives now plus 20 000.
        val end = System.currentTimeMillis() + seconds * 1000
        // The condition is checked before each sleep, so one already true returns at once; after
        // the deadline the next failed check fails the test.
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time")
            TimeUnit.SECONDS.sleep(1)
        }
    }
}
