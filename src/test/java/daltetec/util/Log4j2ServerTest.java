/*
 * Adds a capturing appender for logger worker.job to the test's log context and starts a
 * Log4j2Server on a free local port. A separate worker LoggerContext then sends its events through
 * a Socket appender with ScanClientLayout to that port. The test logs on the worker side, waits
 * for the server to replay the events into the receiving context, and checks which events arrive
 * and which fields survive the trip. A second test sends one event through the layout and its
 * parser alone.
 */
package daltetec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;

/**
 * Worker log events, written by a Socket appender with ScanClientLayout as WorkerWrapper sets it
 * up, are read back by Log4j2Server and logged here by the logger of the same name.
 */
class Log4j2ServerTest {

    /**
     * Keeps received events in memory; the list is copy-on-write because the server's thread
     * appends while the test thread polls and reads.
     */
    private static class Capture extends AbstractAppender {
        final List<LogEvent> events = new CopyOnWriteArrayList<>();

        Capture() {
            super("capture", null, null, true, Property.EMPTY_ARRAY);
        }

        @Override
        public void append(LogEvent event) {
            // Log4j may reuse mutable event objects once append returns, so a frozen copy is kept.
            events.add(event.toImmutable());
        }
    }

    @Test
    void workerEventsAreLoggedInTheReceivingJvm() throws Exception {
        // receiving side: logger "worker.job" at DEBUG into a capturing appender
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        Capture capture = new Capture();
        capture.start();
        // additivity false keeps worker.job events out of the root logger's appenders, so only the
        // capture sees them.
        LoggerConfig jobConfig = new LoggerConfig("worker.job", Level.DEBUG, false);
        jobConfig.addAppender(capture, null, null);
        config.addLogger("worker.job", jobConfig);
        // Existing loggers pick up the newly added LoggerConfig only after updateLoggers.
        ctx.updateLoggers();

        // Port 0 lets the system pick a free port, which the worker reads back through
        // getListenPort.
        Log4j2Server<?> server = Log4j2Server.createCustomSocketServer(0, 50, InetAddress.getByName("127.0.0.1"));
        // A context of its own, so starting the worker configuration does not replace the
        // receiving side's configuration.
        LoggerContext workerCtx = new LoggerContext("worker");
        try {
            // sending side: the worker's configuration
            ConfigurationBuilder<BuiltConfiguration> cb = ConfigurationBuilderFactory.newConfigurationBuilder();
            AppenderComponentBuilder socket = cb.newAppender("sock-app", "Socket");
            socket.addAttribute("host", "127.0.0.1");
            socket.addAttribute("port", server.getListenPort());
            socket.add(cb.newLayout("ScanClientLayout"));
            cb.add(socket);
            // The root logger at ALL makes the worker send the trace event too, so dropping it is
            // up to the receiver's DEBUG level.
            cb.add(cb.newRootLogger(Level.ALL).add(cb.newAppenderRef("sock-app")));
            workerCtx.start(cb.build());

            Logger workerLog = workerCtx.getLogger("worker.job");
            // ThreadContext is per thread and is copied into each event when it is logged; it is
            // removed in finally so later code on this thread does not see it.
            ThreadContext.put("ctx", "batch 17");
            try {
                workerLog.trace("below the receiver's level");
                // The line break checks that multi-line messages come through the layout in one
                // piece.
                workerLog.error("page 3 failed\nsecond line", new IllegalStateException("no OCR"));
            } finally {
                ThreadContext.remove("ctx");
            }

            // Waits up to 10 s for the first event, then 300 ms longer so that a wrongly forwarded
            // second event would have time to arrive before the count is checked.
            long deadline = System.currentTimeMillis() + 10_000;
            while (capture.events.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
        } finally {
            // The worker is stopped before the server, and the added logger is removed so the
            // shared configuration is as it was.
            workerCtx.stop();
            server.stop();
            config.removeLogger("worker.job");
            ctx.updateLoggers();
        }

        assertEquals(1, capture.events.size());
        LogEvent event = capture.events.get(0);
        assertEquals("worker.job", event.getLoggerName());
        assertEquals(Level.ERROR, event.getLevel());
        assertEquals("page 3 failed\nsecond line", event.getMessage().getFormattedMessage());
        // The thread name is the sender's; both sides run in this JVM and the worker logged on the
        // test thread.
        assertEquals(Thread.currentThread().getName(), event.getThreadName());
        assertEquals("batch 17", event.getContextData().getValue("ctx"));
        assertEquals(IllegalStateException.class.getName(), event.getThrownProxy().getName());
        assertTrue(event.getThrownProxy().getMessage().contains("no OCR"));
    }

    @Test
    void messageHoldingTheKeysOfTheFormatIsReadAsItIs() throws Exception {
        // The message contains key=value text like the layout's own fields, to check the parser
        // does not take it for context data or a throwable.
        LogEvent sent = Log4jLogEvent.newBuilder().setLoggerName("worker.job").setLevel(Level.INFO)
                .setMessage(new SimpleMessage("retry with ctx=4 thrownProxy=none")).build();
        String text = ScanClientLayout.createLayout(StandardCharsets.UTF_8).toSerializable(sent);
        LogEvent read = ScanClientLayout.createCustomLogEventParser().parseFrom(text);
        assertEquals("retry with ctx=4 thrownProxy=none", read.getMessage().getFormattedMessage());
        assertNull(read.getThrownProxy());
        assertNull(read.getContextData().getValue("ctx"));
    }
}
