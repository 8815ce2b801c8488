// Stand-in for the dedicated server's start (not served by Maven Central): starts the host in
// world/, reads console lines from standard input and ticks 20 times a second until `stop` or the
// end of the input.
@file:JvmName("Main")
package net.minecraft.server

import java.io.File

fun main() {
    val server = MinecraftServer(File("world"))
    server.start()
    var running = true
    Thread {
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()
            if (line == null || line.trim() == "stop") break
            if (line.isNotBlank()) server.execute { server.console(line) }
        }
        server.execute { running = false }
    }.apply { isDaemon = true }.start()
    server.output("Server started: type a command, or stop")
    while (running) {
        val start = System.nanoTime()
        server.tick()
        Thread.sleep(maxOf(0L, 50L - (System.nanoTime() - start) / 1_000_000))
    }
    server.stop()
}
