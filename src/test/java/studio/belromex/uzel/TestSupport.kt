package studio.belromex.uzel

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.net.URLStreamHandler
import java.util.Base64
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTileService
import studio.belromex.uzel.engine.ShareLink
import studio.belromex.uzel.model.Subscription

val app: Application get() = ApplicationProvider.getApplicationContext()

fun prefs() = app.getSharedPreferences("uzel", Context.MODE_PRIVATE)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun vless(port: Int, name: String) =
    "vless://3f1c2b7e-1d2a-4c3b-9e8f-0a1b2c3d4e5f@127.0.0.1:$port?security=none&type=tcp#" + URLEncoder.encode(name, "UTF-8")

fun ss(port: Int, name: String) =
    "ss://" + Base64.getEncoder().encodeToString("aes-128-gcm:secret".toByteArray()) + "@127.0.0.1:$port#" +
        URLEncoder.encode(name, "UTF-8")

/** Stores a subscription of these links, as AppViewModel does after a download. */
fun storeSubscription(vararg links: String, url: String = "http://127.0.0.1/sub") {
    val sub = Subscription.fromProfiles(url, links.map { ShareLink.parse(it)!! })
    prefs().edit().putString("subscription", Subscription.encode(sub)).commit()
}

/** A port nothing listens on. */
fun closedPort() = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }

/** Answers with each body in turn, then keeps answering the last. */
fun serve(code: Int, vararg bodies: String): HttpServer {
    var next = 0
    return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = bodies[minOf(next++, bodies.lastIndex)].toByteArray()
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
}

val HttpServer.url get() = "http://127.0.0.1:${address.port}/sub"

/**
 * Robolectric makes a new Application for each test, while AndroidViewModelFactory keeps the first
 * one it was handed: activities would get view-models of an earlier test's Application.
 */
fun forgetEarlierApplications() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run {
        isAccessible = true
        set(null, null)
    }

/** A view-model the way a screen holds one; cleared afterwards, so AppViewModel.live lets go of it. */
fun <T> withVm(block: (AppViewModel) -> T): T {
    val store = ViewModelStore()
    try {
        return block(ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java])
    } finally {
        store.clear()
    }
}

/**
 * The address service is reached over https; this routes it to the URL in the system property
 * `uzel.whoami` (a stand-in on 127.0.0.1), and leaves it out of reach while that is unset.
 */
fun routeAddressService() {
    if (System.getProperty("uzel.routed") != null) return
    System.setProperty("uzel.routed", "1")
    URL.setURLStreamHandlerFactory { protocol ->
        if (protocol != "https") null else object : URLStreamHandler() {
            override fun openConnection(u: URL): URLConnection = openConnection(u, Proxy.NO_PROXY)
            override fun openConnection(u: URL, p: Proxy): URLConnection {
                val target = System.getProperty("uzel.whoami") ?: throw IOException("out of reach")
                return URL("$target/?${u.query}").openConnection()
            }
        }
    }
}

/** The system's side of VpnService.Builder: records the disallowed apps and hands back a tunnel. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addDisallowedApplication(pkg: String): VpnService.Builder {
        app.packageManager.getPackageInfo(pkg, 0) // NameNotFoundException for an app that is not installed
        disallowed += pkg
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        val disallowed = mutableListOf<String>()
    }
}

/** The system's side of a tile's startActivityAndCollapse(PendingIntent): it sends the intent. */
@Implements(TileService::class)
class ShadowTile : ShadowTileService() {
    @Implementation
    fun startActivityAndCollapse(intent: PendingIntent) = intent.send()
}

fun installApps(vararg pkgs: String) = pkgs.forEach {
    shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = it })
}
