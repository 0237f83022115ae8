/*
 * Formats Log4j events as text blocks and parses such blocks back into events. Each block starts
 * with a marker line, then one key=value line per header field, an optional ctx line and
 * thrown-proxy line, and the message, followed by a newline and the end marker. The layout is
 * registered as a plugin with a configurable charset. The parser from createCustomLogEventParser
 * reads only this exact form, so any change to field names or line layout in toSerializable must
 * be matched there.
 */
package daltetec.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.ContextDataFactory;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.impl.ThrowableProxy;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.parser.ParseException;
import org.apache.logging.log4j.core.parser.TextLogEventParser;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.util.StringMap;

import scanclient.util.ObjUtils;

@Plugin(name = "ScanClientLayout", category = "Core", elementType = "layout", printObject = true)
public class ScanClientLayout extends AbstractStringLayout {

    /**
     * Fixed marker strings that bound each event; the parser finds the message end by searching
     * for a newline followed by MESSAGE_END.
     */
    public final static String MESSAGE_START = "63053f50-6018-11e8-b51c-1c3e84661313";
    public final static String MESSAGE_END = "664b1b80-6018-11e8-b51c-1c3e84661313";

    protected ScanClientLayout(Charset charset) {
        super(charset);
    }

    @Override
    public String toSerializable(LogEvent logEvent) {
        // Header fields come before the message so the parser's first-match searches find them
        // here and not inside message text.
        StringBuilder builder = new StringBuilder(512).append(MESSAGE_START).append("\n");
        builder
                .append("timeMillis=").append(logEvent.getTimeMillis()).append("\n")
                .append("threadName=").append(logEvent.getThreadName()).append("\n")
                .append("logLevel=").append(logEvent.getLevel().name()).append("\n")
                .append("loggerName=").append(logEvent.getLoggerName()).append("\n")
                .append("endOfBatch=").append(logEvent.isEndOfBatch()).append("\n")
                .append("loggerFqcn=").append(logEvent.getLoggerFqcn()).append("\n")
                .append("threadId=").append(logEvent.getThreadId()).append("\n")
                .append("threadPriority=").append(logEvent.getThreadPriority()).append("\n")
        ;
        // Only the ctx entry of the context data is written; other entries are not carried through
        // this format.
        if (logEvent.getContextData().containsKey("ctx")) {
            builder.append("ctx=").append(logEvent.getContextData().toMap().get("ctx")).append("\n");
        }
        // The serialized proxy sits on one line and is read back up to the next newline, so its
        // text form must not contain a newline.
        ThrowableProxy thrownProxy = logEvent.getThrownProxy();
        if (thrownProxy != null) {
            String proxySer = ObjUtils.objToSer(thrownProxy);
            builder.append("thrownProxy=").append(proxySer).append("\n");
        }
        // The message is last and may span lines, since the parser takes everything up to the end
        // marker.
        builder.append("message=").append(logEvent.getMessage().getFormattedMessage()).append("\n");
        builder.append(MESSAGE_END);
        return builder.toString();
    }

    @PluginFactory
    public static ScanClientLayout createLayout(@PluginAttribute(value = "charset", defaultString = "UTF-8") Charset charset) {
        return new ScanClientLayout(charset);
    }

    public static TextLogEventParser createCustomLogEventParser() {
        return new TextLogEventParser() {
            @Override
            public LogEvent parseFrom(String jsonEvent) throws ParseException {
                LogEvent logEvent;
                Log4jLogEvent.Builder builder = new Log4jLogEvent.Builder();
                ThrowableProxy thrownProxy = null;

                // Each header value is read from just after the first occurrence of its name up to
                // the next newline; 11 is the length of "timeMillis=". The text must contain all
                // eight header fields as toSerializable writes them.
                int startIndexOf = jsonEvent.indexOf("timeMillis=")+11;
                int endIndexOf = jsonEvent.indexOf("\n", startIndexOf);
                long eventTimeInMillis = Long.parseLong(
                        jsonEvent.substring(
                                startIndexOf,
                                endIndexOf
                        )
                );

                startIndexOf = jsonEvent.indexOf("threadName=")+11;
                endIndexOf = jsonEvent.indexOf("\n", startIndexOf);
                String threadName = jsonEvent.substring(
                        startIndexOf,
                        endIndexOf
                );

                startIndexOf = jsonEvent.indexOf("logLevel=")+9;
                endIndexOf = jsonEvent.indexOf("\n", startIndexOf);
                String eventLogLevel = jsonEvent.substring(
                        startIndexOf,
                        endIndexOf
                );

                startIndexOf = jsonEvent.indexOf("loggerName=")+11;
                endIndexOf = jsonEvent.indexOf("\n", startIndexOf);
                String loggerName = jsonEvent.substring(
                        startIndexOf,
                        endIndexOf
                );

                startIndexOf = jsonEvent.indexOf("endOfBatch=")+11;
                endIndexOf = jsonEvent.indexOf("\n", startIndexOf);
                boolean endOfBatch = Boolean.parseBoolean(jsonEvent.substring(
                        startIndexOf,
                        endIndexOf
                ));

                startIndexOf = jsonEvent.indexOf("loggerFqcn=")+11;
                endIndexOf = jsonEvent.indexOf("\n", startIndexOf);
                String loggerFqcn = jsonEvent.substring(
                        startIndexOf,
                        endIndexOf
                );

                startIndexOf = jsonEvent.indexOf("threadId=")+9;
                endIndexOf = jsonEvent.indexOf("\n", startIndexOf);
                long threadId = Long.parseLong(jsonEvent.substring(
                        startIndexOf,
                        endIndexOf
                ));

                startIndexOf = jsonEvent.indexOf("threadPriority=")+15;
                endIndexOf = jsonEvent.indexOf("\n", startIndexOf);
                int threadPriority = Integer.parseInt(jsonEvent.substring(
                        startIndexOf,
                        endIndexOf
                ));

                // Optional lines count only when they start before the message line, so message
                // text such as "\nctx=x" is not taken for one; 13 is the length of
                // "\nthrownProxy=".
                int headerEnd = jsonEvent.indexOf("\nmessage=");
                startIndexOf = jsonEvent.indexOf("\nthrownProxy=");
                if (startIndexOf >= 0 && startIndexOf < headerEnd) {
                    startIndexOf+=13;
                    endIndexOf = jsonEvent.indexOf("\n", startIndexOf);
                    String thrownProxySer = jsonEvent.substring(
                            startIndexOf,
                            endIndexOf
                    );
                    thrownProxy = (ThrowableProxy) ObjUtils.objFromSer(thrownProxySer);
                }

                // The message runs from after "message=" to the newline before the end marker, so
                // embedded newlines survive: "a\nb" comes back whole.
                startIndexOf = jsonEvent.indexOf("message=")+8;
                endIndexOf = jsonEvent.indexOf("\n"+MESSAGE_END, startIndexOf);
                String logMessage = jsonEvent.substring(
                        startIndexOf,
                        endIndexOf
                );

                // Level.getLevel returns null for a name it does not know; the message is rebuilt
                // as plain text, so its original parameters are not restored.
                builder
                        .setTimeMillis(eventTimeInMillis)
                        .setThreadName(threadName)
                        .setLevel(Level.getLevel(eventLogLevel))
                        .setLoggerName(loggerName)
                        .setEndOfBatch(endOfBatch)
                        .setLoggerFqcn(loggerFqcn)
                        .setThreadId(threadId)
                        .setThreadPriority(threadPriority)
                        .setThrownProxy(thrownProxy)
                        .setMessage(new SimpleMessage(logMessage));

                // Context data is set only when a ctx line sits in the header, and then holds that
                // one entry; 5 is the length of "\nctx=".
                startIndexOf = jsonEvent.indexOf("\nctx=");
                if (startIndexOf >= 0 && startIndexOf < headerEnd) {
                    startIndexOf += 5;
                    endIndexOf = jsonEvent.indexOf("\n", startIndexOf);
                    String logCtx = jsonEvent.substring(
                            startIndexOf,
                            endIndexOf
                    );
                    StringMap contextData = ContextDataFactory.createContextData();
                    contextData.putValue("ctx", logCtx);
                    builder.setContextData(contextData);
                }

                logEvent = builder.build();

                return logEvent;
            }

            @Override
            public LogEvent parseFrom(byte[] input) throws ParseException {
                // Bytes are always decoded as UTF-8, whatever charset the layout was created with.
                return parseFrom(new String(input, StandardCharsets.UTF_8));
            }

            @Override
            public LogEvent parseFrom(byte[] input, int offset, int length) throws ParseException {
                return parseFrom(new String(input, offset, length, StandardCharsets.UTF_8));
            }
        };
    }
}
