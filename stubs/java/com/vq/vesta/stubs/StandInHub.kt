/*
 * STAND-IN, not the product: plays the home-automation hub and its cloud for the app, which the
 * app reaches only through its real Retrofit and MQTT clients. An HTTP server and an MQTT broker
 * (Moquette) on loopback ports, with in-memory state seeded from stubs/hub.json; it carries out
 * the hub commands on that state and publishes what the hub announces on MQTT.
 */
package com.vq.vesta.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptSubscribeMessage
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Properties
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Each HTTP exchange is routed by method and path segments while holding a lock on this instance,
 * so routing never interleaves with the synchronized readers such as devices() and itemState(). A
 * Refused becomes HTTP 400, any other exception 500, and every answer is written as JSON. A
 * command posted to hubs/<hash>/commands/<type> is logged in commands first. It then either runs
 * as a network action on the controller and the device list, or is matched by item name to a
 * device's switch, basic, association or configuration item. The include action keeps a random DSK
 * in pendingDsk and publishes its tail on scan/<hash> through the broker, and only a later dsk
 * command carrying that whole DSK adds a new node. Association groups are read from the seed once
 * per device and written back to the device only on a GET command. Call start() before the app
 * connects and stop() when done.
 */
class StandInHub(seed: String = File("stubs/hub.json").readText()) {

    /** A command the hub refuses; the answer is HTTP 400 with the message. */
    class Refused(message: String) : Exception(message)

    private val gson = GsonBuilder().serializeNulls().create()
    private val state: JsonObject = JsonParser.parseString(seed).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val broker = Server()
    private val brokerPort = ServerSocket(0).use { it.localPort }
    private val random = Random()

    /** The topics that clients of the broker listen to. */
    val subscribedTopics: MutableSet<String> = CopyOnWriteArraySet()

    /** The DSK of the device that asked to be included, until it is confirmed. */
    var pendingDsk: String? = null
        private set

    /** Every command the hub received, as (command type, value), oldest first. */
    val commands: MutableList<Pair<String, String>> = CopyOnWriteArrayList()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"
    val mqttUrl: String get() = "tcp://127.0.0.1:$brokerPort"
    val hub: JsonObject get() = state["hub"].asJsonObject
    val user: JsonObject get() = state["user"].asJsonObject
    val hashSerialNumber: String get() = hub["hashSerialNumber"].asString

    fun start(): StandInHub {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        broker.startServer(MemoryConfig(Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", brokerPort.toString())
            setProperty("allow_anonymous", "true")
        }), listOf(object : AbstractInterceptHandler() {
            override fun getID() = "stand-in-hub"
            override fun onSubscribe(message: InterceptSubscribeMessage) {
                subscribedTopics.add(message.topicFilter)
            }
        }))
        return this
    }

    fun stop() {
        server.stop(0)
        broker.stopServer()
    }

    @Synchronized
    fun devices(): List<JsonObject> = state["devices"].asJsonArray.map { it.asJsonObject }

    @Synchronized
    fun device(uid: String): JsonObject? = devices().firstOrNull { it["uid"].asString == uid }

    /** The state of the device's item of [type], or null when it has none. */
    @Synchronized
    fun itemState(uid: String, type: String): String? = device(uid)?.let { item(it, type) }?.get("state")?.asString

    private fun item(device: JsonObject, type: String): JsonObject? =
        device["items"]?.asJsonArray?.map { it.asJsonObject }?.firstOrNull { it["type"].asString == type }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, answer) = try {
            200 to synchronized(this) { route(exchange.requestMethod, path, body) }
        } catch (refused: Refused) {
            400 to JsonObject().apply { addProperty("message", refused.message) }
        } catch (error: Exception) {
            500 to JsonObject().apply { addProperty("message", "Hub error: $error") }
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(method: String, path: List<String>, body: String): JsonElement {
        val hubPath = path.size >= 3 && path[0] == "hubs"
        if (hubPath && path[1] != hashSerialNumber) throw Refused("Unknown hub")
        return when {
            method == "GET" && path == listOf("hub") -> state["hub"]
            method == "GET" && path == listOf("users", "me") -> state["user"]
            method == "GET" && hubPath && path[2] == "devices" -> state["devices"]
            method == "GET" && hubPath && path[2] == "dsk" ->
                answer(JsonObject().apply { addProperty("type", "dsk"); add("state", hub["dsk"]) })
            // stored as they come: the hub's Wi-Fi network, and the phones' diagnostics
            method == "POST" && hubPath && path[2] == "wifi" -> answer(JsonParser.parseString(body).also { hub.add("wifi", it) })
            method == "POST" && path == listOf("users", "me", "diagnostics") ->
                answer(JsonParser.parseString(body).also { user.add("diagnostics", it) })
            method == "POST" && hubPath && path[2] == "commands" && path.size == 4 -> {
                answer(command(path[3], JsonParser.parseString(body).asJsonObject["value"].asString))
            }
            else -> throw Refused("Not found: $method /${path.joinToString("/")}")
        }
    }

    private fun answer(data: JsonElement) = JsonObject().apply {
        add("data", data)
        addProperty("message", "OK")
    }

    /** Carries out a hub command: [commandType] names a device's item. */
    private fun command(commandType: String, value: String): JsonElement {
        commands.add(commandType to value)
        if (commandType.startsWith("network_action_") || commandType == "hub_arming") return hubAction(commandType, value)
        val (device, item) = devices().flatMap { device ->
            device["items"]?.asJsonArray?.map { device to it.asJsonObject } ?: listOf()
        }.firstOrNull { it.second["name"].asString == commandType } ?: throw Refused("Unknown command $commandType")
        when (item["type"].asString) {
            "switch", "basic" -> {
                if (value != "ON" && value != "OFF") throw Refused("Bad value $value")
                setState(item, value)
            }
            "association" -> association(device, value.split('_'))
            "configuration" -> configuration(device, item, value.split('_'))
            else -> throw Refused("Command not supported: $commandType")
        }
        return item
    }

    private fun controller() = devices().first { it["netId"].asString == "Controller" }

    private fun hubAction(action: String, value: String): JsonElement {
        val controller = controller()
        val others = devices().filter { it !== controller }
        when (action) {
            // learn mode: the controller joins another network, where it gets another node, and
            // the hub announces its DSK; a second time it leaves that network
            "network_action_learn_mode" -> if (controller["nodeId"].asInt == 1) {
                if (others.isNotEmpty()) throw Refused("The hub has devices: it cannot join another network")
                controller.addProperty("nodeId", 2 + random.nextInt(200))
                publishDsk(hub["dsk"].asString)
            } else {
                controller.addProperty("nodeId", 1)
            }
            // scan: a device asks to be included; the hub announces its DSK after the first five digits
            "network_action_include" -> {
                val dsk = (1..8).joinToString("-") { "%05d".format(random.nextInt(65536)) }
                pendingDsk = dsk
                publishDsk(dsk.drop(5))
            }
            "network_action_dsk" -> {
                val dsk = pendingDsk ?: throw Refused("No device is waiting to be included")
                if (value != dsk) throw Refused("Wrong PIN: the DSK does not match")
                pendingDsk = null
                val node = devices().maxOf { it["nodeId"].asInt } + 1
                state["devices"].asJsonArray.add(gson.toJsonTree(mapOf(
                    "uid" to "node-$node", "name" to "Device $node", "label" to "Device $node", "netId" to "zw-$node",
                    "nodeId" to node, "nodeDesc" to node, "endpointId" to 0, "status" to 0,
                    "commandClasses" to listOf("COMMAND_CLASS_BASIC"),
                    "items" to listOf(mapOf("name" to "basic_${node}_0", "label" to "Basic", "type" to "basic", "state" to "OFF"))
                )))
            }
            "network_action_exclude" -> {
                val newest = others.maxByOrNull { it["nodeId"].asInt } ?: throw Refused("No device to remove")
                state["devices"].asJsonArray.remove(newest)
            }
            // factory reset: every device leaves the network
            "network_action_reset" -> {
                controller.addProperty("nodeId", 1)
                state.add("devices", JsonArray().apply { add(controller) })
            }
            "hub_arming" -> hub.addProperty("arming", value)
            else -> throw Refused("Unknown network action $action")
        }
        return JsonPrimitive(action)
    }

    private fun publishDsk(dskSuffix: String) {
        val payload = gson.toJson(mapOf("body" to mapOf("dskSuffix" to dskSuffix))).toByteArray()
        broker.internalPublish(
            MqttMessageBuilders.publish().topicName("scan/$hashSerialNumber").qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(payload)).build(), "stand-in-hub"
        )
    }

    /** The groups each device really has; a device reports them once asked with a GET. */
    private val groups = mutableMapOf<String, MutableMap<Int, MutableSet<Int>>>()

    /** node_endpoint_GET, or node_endpoint_0|1_group_joiningNode_joiningEndpoint (0 adds, 1 removes). */
    private fun association(device: JsonObject, fields: List<String>) {
        if (fields[0] != device["nodeDesc"].asString) throw Refused("Node ${fields[0]} is not this device")
        val deviceGroups = groups.getOrPut(device["uid"].asString) {
            device["associations"]?.asJsonArray?.associate {
                it.asJsonObject["groupId"].asInt to it.asJsonObject["nodeIds"].asJsonArray.map { id -> id.asInt }.toMutableSet()
            }?.toMutableMap() ?: mutableMapOf()
        }
        if (fields.size == 3 && fields[2] == "GET") {
            device.add("associations", gson.toJsonTree(deviceGroups.filterValues { it.isNotEmpty() }.map { (group, nodes) ->
                mapOf("groupId" to group, "nodeIds" to nodes.sorted())
            }))
            return
        }
        if (fields.size != 6 || fields[2] !in listOf("0", "1")) throw Refused("Bad association command")
        val group = fields[3].toIntOrNull() ?: throw Refused("Bad group ${fields[3]}")
        if (group < 1 || group > (device["supportedAssociationGroupCount"]?.asInt ?: 0)) {
            throw Refused("Group $group is not supported by this device")
        }
        val node = fields[4].toIntOrNull()?.takeIf { node -> devices().any { it["nodeDesc"].asInt == node } }
            ?: throw Refused("Unknown node ${fields[4]}")
        val nodes = deviceGroups.getOrPut(group) { mutableSetOf() }
        if (fields[2] == "0") nodes.add(node) else nodes.remove(node)
    }

    /** node_endpoint_number_size_value_flag: a set (flag 1) stores the value, a get puts it in the item. */
    private fun configuration(device: JsonObject, item: JsonObject, fields: List<String>) {
        if (fields.size != 6 || fields[0] != device["nodeDesc"].asString) throw Refused("Bad configuration command")
        val parameters = device.getAsJsonObject("parameters") ?: JsonObject().also { device.add("parameters", it) }
        if (fields[5] == "1") parameters.addProperty(fields[2], fields[4].toLong())
        else setState(item, parameters[fields[2]]?.asString ?: "NULL")
    }

    private fun setState(item: JsonObject, value: String) {
        item.addProperty("state", value)
        item.remove("stateDescription")
    }
}
