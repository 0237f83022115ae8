package daltetec.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import org.apache.logging.log4j.Logger;

/**
 * An unbounded queue whose items are handed to a consumer by a fixed number of daemon threads,
 * started when the queue is made. An exception thrown by the consumer is logged and the thread
 * goes on with the next item.
 */
public class ConsumedQueue<T> {

    private final BlockingQueue<T> queue = new LinkedBlockingQueue<>();
    /** Items taken from the queue whose consumer call has not returned yet. */
    private final List<T> inProgress = new ArrayList<>();
    private final Consumer<T> consumer;
    private final Logger log;

    public ConsumedQueue(int threads, Consumer<T> consumer, String threadNameFmt, Logger log) {
        this.consumer = consumer;
        this.log = log;
        ThreadFactory factory = new ThreadFactoryBuilder().setNameFormat(threadNameFmt).setDaemon(true).build();
        for (int i = 0; i < threads; i++) {
            factory.newThread(this::consume).start();
        }
    }

    public void enqueue(T item) {
        queue.add(item);
    }

    /**
     * The items waiting in the queue and those being consumed right now, as a copy.
     */
    public Collection<T> getItemsWithoutRemoving() {
        synchronized (inProgress) {
            List<T> items = new ArrayList<>(inProgress);
            items.addAll(queue);
            return items;
        }
    }

    private void consume() {
        for (;;) {
            T item;
            try {
                item = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            synchronized (inProgress) {
                inProgress.add(item);
            }
            try {
                consumer.accept(item);
            } catch (Throwable t) {
                log.error("Error while consuming queued item " + item, t);
            } finally {
                synchronized (inProgress) {
                    inProgress.remove(item);
                }
            }
        }
    }
}
