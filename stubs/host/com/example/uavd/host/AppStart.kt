// The start: Robolectric stands in for the phone. It starts the local stand-in server with the
// snapshot and version from stubs/server, points Config at it, launches MainActivity and saves a
// screenshot of the first screen to target/screenshots/start.png.
package com.example.uavd.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import com.example.uavd.Config
import com.example.uavd.MainActivity
import com.example.uavd.stubserver.LocalServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h780dp")
class AppStart {
    @Test
    fun start() {
        val server = LocalServer().start()
        try {
            pointConfigAt(server)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Let registration, the WebSocket snapshot and the map's first draw arrive.
            repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
            println("start: ${screenshot(activity, "start")}")
        } finally {
            server.shutdown()
        }
    }
}

/** Points every server address of the app at [server]. */
fun pointConfigAt(server: LocalServer) {
    Config.API_URL = server.url
    Config.PUSH_API_URL = server.url
    Config.WS_URL = server.wsUrl
    Config.PHOTON_URL = server.url
    Config.IP_URL = server.url
}

/** Draws every window of the process (activity, sheets, dialogs) into target/screenshots/[name].png. */
fun screenshot(activity: Activity, name: String): File {
    val decor = activity.window.decorView
    val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    bmp.eraseColor(Color.BLACK)
    val canvas = Canvas(bmp)
    val wmg = WindowManagerGlobal.getInstance()
    val roots: List<View> = wmg.viewRootNames.map { wmg.getRootView(it) }
    for (v in roots) {
        val loc = IntArray(2)
        v.getLocationOnScreen(loc)
        canvas.save()
        canvas.translate(loc[0].toFloat(), loc[1].toFloat())
        v.draw(canvas)
        canvas.restore()
    }
    val out = File("target/screenshots/$name.png")
    out.parentFile!!.mkdirs()
    FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}
