/*
 * Sends one JSON request to the chat server through RabbitMQ and blocks until the matching JSON
 * reply arrives. Each call opens its own channel on the shared connection, declares a fresh reply
 * queue and starts a consumer on it. It then publishes the request and waits up to TIME_OUT ms.
 * The channel is closed on every path, and calls share no mutable state beyond the connection.
 */
package com.minetia.minni.chat.manager;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The chat server's API over AMQP, for when its HTTP side can't be reached: the request goes to
 * the server queue with a reply queue of this user; the answer is the same JSON as over HTTP.
 */
public class RPCClient {

    private static final String EXCHANGE_NAME = "exchange_topic_msg";
    private static final String ROUTE_KEY_NAME_SERVER = "queue_topic_server";
    private static final String REPLY_QUEUE_PREFIX = "queue_rpc_";
    /**
     * Serves both as the wait for the reply and as the request's per-message expiry, so a request
     * still queued after 5 s is dropped by the broker rather than answered after the caller gave
     * up.
     */
    private static final long TIME_OUT = 5000;

    private final Connection mConnection;
    private final long mUserId;

    /**
     * Fails at construction, not at the first call, when the connection is null or already closed.
     */
    public RPCClient(Connection connection, long uid) throws IOException {
        if (connection == null || !connection.isOpen()) {
            throw new IOException("no connection to the chat server");
        }
        mConnection = connection;
        mUserId = uid;
    }

    public String call(String json) throws IOException, InterruptedException, TimeoutException {
        Channel channel = mConnection.createChannel();
        try {
            final String correlationId = UUID.randomUUID().toString();
            // The correlation id in the name keeps each call's queue apart, even for parallel
            // calls of the same user.
            String replyQueue = REPLY_QUEUE_PREFIX + mUserId + "_" + correlationId;
            // The queue is non-durable, exclusive to this connection and auto-deleted, so the
            // broker removes it once its consumer goes away when the channel closes.
            channel.queueDeclare(replyQueue, false, true, true, null);
            // Capacity one: offer drops any further delivery instead of blocking the consumer
            // thread.
            final BlockingQueue<String> response = new ArrayBlockingQueue<>(1);
            channel.basicConsume(replyQueue, true, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                    // Replies carrying another correlation id are ignored; they are still
                    // acknowledged, since the consume uses auto-ack.
                    if (correlationId.equals(properties.getCorrelationId())) {
                        response.offer(new String(body, java.nio.charset.StandardCharsets.UTF_8));
                    }
                }
            });
            AMQP.BasicProperties props = new AMQP.BasicProperties().builder()
                    .correlationId(correlationId)
                    .replyTo(replyQueue)
                    .expiration(String.valueOf(TIME_OUT))
                    .contentEncoding("UTF-8")
                    .build();
            channel.basicPublish(EXCHANGE_NAME, ROUTE_KEY_NAME_SERVER, props, json.getBytes("UTF-8"));
            // Returns null after TIME_OUT ms with no matching reply, which becomes a
            // TimeoutException.
            String result = response.poll(TIME_OUT, TimeUnit.MILLISECONDS);
            if (result == null) {
                throw new TimeoutException("no answer from the chat server");
            }
            return result;
        } finally {
            // A failure while closing is swallowed, so it cannot hide the result or the exception
            // already thrown.
            try {
                channel.close();
            } catch (Exception e) {
            }
        }
    }
}
