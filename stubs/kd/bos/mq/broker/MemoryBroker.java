/* Stand-in for the host platform's message broker (a RabbitMQ server elsewhere): named in-memory queues. */
package kd.bos.mq.broker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class MemoryBroker {
    private static final class Queue {
        final long created = System.currentTimeMillis();
        final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
    }

    private static final Map<String, Queue> QUEUES = new ConcurrentHashMap<>();

    private MemoryBroker() {
    }

    public static void declareQueue(String name) {
        QUEUES.computeIfAbsent(name, k -> new Queue());
    }

    public static void deleteQueue(String name) {
        QUEUES.remove(name);
    }

    public static Map<String, Long> queues() {
        Map<String, Long> copy = new HashMap<>();
        QUEUES.forEach((k, q) -> copy.put(k, q.created));
        return copy;
    }

    /** Like the real broker, a message sent to a queue that does not exist is dropped. */
    public static void send(String queue, String message) {
        Queue q = QUEUES.get(queue);
        if (q != null) q.messages.add(message);
    }

    public static String poll(String queue, long timeoutMs) {
        Queue q = QUEUES.get(queue);
        if (q == null) return null;
        try {
            return q.messages.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
