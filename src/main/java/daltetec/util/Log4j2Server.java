package daltetec.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.parser.ParseException;
import org.apache.logging.log4j.core.parser.TextLogEventParser;

/**
 * Receives the log events that worker JVMs send through a Socket appender with ScanClientLayout,
 * and logs each through the logger of the same name in this JVM, so that the workers' output goes
 * where this program's configuration sends it.
 *
 * @param <T> the kind of stream the events arrive on
 */
public class Log4j2Server<T extends InputStream> {

    private static final Logger LOG = LogManager.getLogger(Log4j2Server.class);

    private final ServerSocket serverSocket;
    private final TextLogEventParser parser;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean active = true;

    private Log4j2Server(ServerSocket serverSocket, TextLogEventParser parser) {
        this.serverSocket = serverSocket;
        this.parser = parser;
    }

    /**
     * Starts a server on port (0: any free port; see getListenPort) at the given address, reading
     * the events in ScanClientLayout's format.
     */
    public static Log4j2Server<InputStream> createCustomSocketServer(int port, int backlog, InetAddress localBindAddress)
            throws IOException {
        Log4j2Server<InputStream> server = new Log4j2Server<>(new ServerSocket(port, backlog, localBindAddress),
                ScanClientLayout.createCustomLogEventParser());
        Thread acceptor = new Thread(server::acceptConnections, "Log4j2Server-" + server.getListenPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int getListenPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Closes the server and the open connections.
     */
    public void stop() throws IOException {
        active = false;
        serverSocket.close();
        clients.forEach(SafeMethods::close);
    }

    private void acceptConnections() {
        while (active) {
            try {
                Socket socket = serverSocket.accept();
                clients.add(socket);
                Thread reader = new Thread(() -> readEvents(socket), "Log4j2Server-client-" + socket.getPort());
                reader.setDaemon(true);
                reader.start();
            } catch (IOException ex) {
                if (active) {
                    LOG.warn("Log server failed to accept a connection", ex);
                }
            }
        }
    }

    /**
     * Reads the stream and logs each complete event, the text from MESSAGE_START to MESSAGE_END.
     */
    private void readEvents(Socket socket) {
        StringBuilder buffer = new StringBuilder();
        char[] chunk = new char[8192];
        try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
            int n;
            while ((n = in.read(chunk)) >= 0) {
                buffer.append(chunk, 0, n);
                int start;
                int end;
                while ((start = buffer.indexOf(ScanClientLayout.MESSAGE_START)) >= 0
                        && (end = buffer.indexOf(ScanClientLayout.MESSAGE_END, start)) >= 0) {
                    end += ScanClientLayout.MESSAGE_END.length();
                    String text = buffer.substring(start, end);
                    buffer.delete(0, end);
                    log(text);
                }
            }
        } catch (IOException ex) {
            if (active) {
                LOG.debug("Log connection from {} ended: {}", socket.getRemoteSocketAddress(), ex.toString());
            }
        } finally {
            clients.remove(socket);
            SafeMethods.close(socket);
        }
    }

    private void log(String text) {
        try {
            LogEvent event = parser.parseFrom(text);
            org.apache.logging.log4j.core.Logger logger =
                    (org.apache.logging.log4j.core.Logger) LogManager.getLogger(event.getLoggerName());
            if (logger.isEnabled(event.getLevel())) {
                logger.get().log(event);
            }
        } catch (ParseException | RuntimeException ex) {
            LOG.warn("Unreadable log event from a worker: {}", ex.toString());
        }
    }
}
