// Stand-in for the chat server's AMQP side, on the local rabbitmq-server (stubs/broker.sh): declares
// the topic exchange the app publishes to, reads every client message through queue_topic_server
// and publishes the server's own messages.
package stubserver;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class ChatBroker {

    static final String EXCHANGE = "exchange_topic_msg";
    static final String SERVER_QUEUE = "queue_topic_server";
    static final String ROUTE_PREFIX = "to.topic.";
    static final String QUEUE_PREFIX = "queue_topic_";
    /** Marks what this server publishes, so that its own messages are skipped when they pass by. */
    static final String APP_ID = "stubserver-chat";
    static final String DEFAULT_URI = "amqp://rabmq_user:YOUR_RMQ_PASSWORD@127.0.0.1:5672/minni";

    interface Receiver {
        void onDelivery(AMQP.BasicProperties props, String body);
    }

    private final Receiver receiver;
    private final String uri;
    private Connection connection;
    private Channel publishChannel;

    ChatBroker(Receiver receiver) {
        this.receiver = receiver;
        this.uri = System.getProperty("stubserver.amqp", DEFAULT_URI);
    }

    /** Connects now if it can, otherwise keeps trying in the background. */
    void start() {
        if (tryConnect(true)) {
            return;
        }
        Thread t = new Thread(() -> {
            while (!tryConnect(false)) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "stubserver-chat-amqp");
        t.setDaemon(true);
        t.start();
    }

    private boolean tryConnect(boolean report) {
        try {
            connect();
            return true;
        } catch (Exception e) {
            if (report) {
                System.err.println("stubserver chat: no broker at " + uri.replaceAll(":[^:@/]*@", ":***@")
                        + " yet (" + e + "); retrying. Start it with stubs/broker.sh");
            }
            return false;
        }
    }

    private void connect() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(uri);
        factory.setAutomaticRecoveryEnabled(true);
        factory.setConnectionTimeout(3000);
        ThreadFactory daemons = r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        };
        factory.setThreadFactory(daemons);
        Connection c = factory.newConnection("stubserver-chat");
        Channel consume = c.createChannel();
        consume.exchangeDeclare(EXCHANGE, "topic", true);
        consume.queueDeclare(SERVER_QUEUE, true, false, false, null);
        consume.queueBind(SERVER_QUEUE, EXCHANGE, SERVER_QUEUE);
        consume.queueBind(SERVER_QUEUE, EXCHANGE, ROUTE_PREFIX + "*");
        consume.basicQos(20);
        Channel publish = c.createChannel();
        synchronized (this) {
            connection = c;
            publishChannel = publish;
        }
        consume.basicConsume(SERVER_QUEUE, false, new DefaultConsumer(consume) {
            @Override
            public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties props, byte[] body) throws IOException {
                try {
                    if (!APP_ID.equals(props.getAppId())) {
                        receiver.onDelivery(props, new String(body, StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    System.err.println("stubserver chat: message not handled: " + e);
                } finally {
                    getChannel().basicAck(envelope.getDeliveryTag(), false);
                }
            }
        });
    }

    synchronized boolean isConnected() {
        return connection != null && connection.isOpen();
    }

    /** Publishes a chat delivery (a JSON array) to the exchange, kept 180 s like the app's. */
    synchronized boolean publish(String routingKey, String body) {
        if (publishChannel == null) {
            return false;
        }
        try {
            AMQP.BasicProperties props = new AMQP.BasicProperties().builder().expiration("180000")
                    .deliveryMode(1).contentEncoding("UTF-8").appId(APP_ID).build();
            publishChannel.basicPublish(EXCHANGE, routingKey, props, body.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            System.err.println("stubserver chat: publish to " + routingKey + " failed: " + e);
            return false;
        }
    }

    /** The answer to an RPC request, to its reply queue. */
    synchronized void reply(String replyTo, String correlationId, String body) {
        if (publishChannel == null) {
            return;
        }
        try {
            AMQP.BasicProperties props = new AMQP.BasicProperties().builder().correlationId(correlationId)
                    .contentEncoding("UTF-8").appId(APP_ID).build();
            publishChannel.basicPublish("", replyTo, props, body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("stubserver chat: reply to " + replyTo + " failed: " + e);
        }
    }

    /** Whether the user's app is listening on its queue now. */
    boolean isListening(long uid) {
        Connection c;
        synchronized (this) {
            c = connection;
        }
        if (c == null) {
            return false;
        }
        Channel ch = null;
        try {
            ch = c.createChannel();
            return ch.queueDeclarePassive(QUEUE_PREFIX + uid).getConsumerCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (ch != null && ch.isOpen()) {
                try {
                    ch.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
