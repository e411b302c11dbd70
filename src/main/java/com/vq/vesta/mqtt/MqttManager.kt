/*
 * Keeps one broker client and hands each message to listeners by topic. subscribe connects on
 * first use, records the consumer, and subscribes at the broker only for a topic's first consumer.
 * unsubscribe drops the broker subscription once the topic's last consumer leaves. Both block
 * inside their Completable, so callers choose the thread with subscribeOn.
 */
package com.vq.vesta.mqtt

import android.os.Handler
import android.os.Looper
import io.reactivex.Completable
import io.reactivex.functions.Consumer
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's one connection to the hub's MQTT broker at [brokerUrl]. Several consumers may listen
 * to a topic; each message is handed to the topic's consumers on the main thread.
 */
class MqttManager(brokerUrl: String) {

    private val client = MqttAsyncClient(brokerUrl, MqttAsyncClient.generateClientId(), MemoryPersistence())
    private val consumers = ConcurrentHashMap<String, CopyOnWriteArrayList<Consumer<MqttData>>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        client.setCallback(object : MqttCallback {
            override fun messageArrived(topic: String, message: MqttMessage) {
                val data = MqttData(topic, String(message.payload))
                // Consumers are looked up by the exact topic string the message arrived on. Each
                // one is posted to the main looper, so it may touch views.
                consumers[topic]?.forEach { consumer -> mainHandler.post { consumer.accept(data) } }
            }

            override fun connectionLost(cause: Throwable?) {}

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
    }

    fun subscribe(topic: String, consumer: Consumer<MqttData>): Completable = Completable.fromAction {
        // The lock makes the connect and the first-consumer check atomic, so two callers can
        // neither connect twice nor subscribe one topic twice.
        synchronized(this) {
            if (!client.isConnected) {
                // the broker keeps this client's subscriptions while it reconnects
                client.connect(MqttConnectOptions().apply {
                    isAutomaticReconnect = true
                    isCleanSession = false
                }).waitForCompletion()
            }
            val topicConsumers = consumers.getOrPut(topic) { CopyOnWriteArrayList() }
            topicConsumers.add(consumer)
            // QoS 1 means at-least-once delivery, so a consumer may receive the same message
            // twice.
            if (topicConsumers.size == 1) client.subscribe(topic, 1).waitForCompletion()
        }
    }

    fun unsubscribe(topic: String, consumer: Consumer<MqttData>): Completable = Completable.fromAction {
        synchronized(this) {
            val topicConsumers = consumers[topic] ?: return@synchronized
            topicConsumers.remove(consumer)
            if (topicConsumers.isEmpty()) {
                consumers.remove(topic)
                // While disconnected the broker call is skipped; the topic has already been
                // dropped locally.
                if (client.isConnected) client.unsubscribe(topic).waitForCompletion()
            }
        }
    }
}
