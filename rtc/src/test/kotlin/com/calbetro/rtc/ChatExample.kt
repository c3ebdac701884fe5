package com.calbetro.rtc

import io.livekit.android.stub.LiveKitServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example: a host and an audience member join one room on the stand-in server, the
 * audience member sends a chat message and the host's handler prints it.
 */
@RunWith(RobolectricTestRunner::class)
class ChatExample {
    @Test
    fun chat() {
        // The app's backend mints the tokens; the role travels in the participant's metadata.
        val server = LiveKitServer.start("ws://localhost:7880")
        val hostToken = server.createToken("host-1", "example", "Host", """{"role":"host"}""")
        val viewerToken = server.createToken("viewer-1", "example", "Viewer", """{"role":"audience"}""", canPublish = false)

        var printed = false
        val host = AppEngine.create(RuntimeEnvironment.getApplication(), "app_example", object : AppEventHandler() {
            override fun onMessage(message: AppMessage) {
                println("${message.from?.displayName}: ${message.text}")
                printed = true
            }
        })
        val viewer = AppEngine.create(RuntimeEnvironment.getApplication(), "app_example")

        host.joinChannelAsync(hostToken, server.url, AppJoinOptions(microphone = false))
        await("the host to join") { host.isJoined }
        viewer.joinChannelAsync(viewerToken, server.url, AppJoinOptions(role = AppRole.AUDIENCE))
        viewer.sendMessage("Hello from the audience")   // queued until the viewer has joined
        await("the message") { printed }

        viewer.destroy()
        host.destroy()
    }
}
