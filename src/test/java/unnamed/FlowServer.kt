package unnamed

import android.content.Context
import org.json.JSONObject
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Test helper: the management-server stand-in pointed at by the saved preference (its departments
 * restored afterwards), and a plain SOCKS5 CONNECT relay on 127.0.0.1:10808 standing for a running
 * core's socks inbound, which the management requests take while the VPN is connected.
 */
object FlowServer {
    private var departments = ""
    private var socks: ServerSocket? = null

    fun start(context: Context) {
        ManagementServer.start()
        departments = ManagementServer.data().getJSONObject("departments").toString()
        ActivationStore(context).prefs.edit().putString("current_management_server", ManagementServer.url()).commit()
        // A reserve lookup counts as just done, so the saved server is the one asked.
        StartTmController.lastReserveCheckTime = System.currentTimeMillis()
    }

    fun department(name: String): JSONObject = ManagementServer.data().getJSONObject("departments").getJSONObject(name)

    fun stop() {
        ManagementServer.data().put("departments", JSONObject(departments))
        socks?.close()
        socks = null
        VpnStateReader.setState(VpnState.DISCONNECTED)
    }

    fun startSocks() {
        val server = ServerSocket(10808, 50, InetAddress.getByName("127.0.0.1"))
        socks = server
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { relay(client) }
            }
        }
    }

    private fun relay(client: Socket) = client.use {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        input.readByte()
        input.skipBytes(input.readByte().toInt())
        output.write(byteArrayOf(5, 0))
        input.skipBytes(3)
        val address = when (input.readByte().toInt()) {
            3 -> String(ByteArray(input.readByte().toInt() and 255).also { input.readFully(it) })
            1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
            else -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
        }
        Socket(address, input.readUnsignedShort()).use { target ->
            output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            thread(isDaemon = true) {
                try { target.getInputStream().copyTo(output) } catch (e: IOException) { }
                client.close()
            }
            try { input.copyTo(target.getOutputStream()) } catch (e: IOException) { }
        }
    }
}
