package scanclient.util;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the text and HTML bodies of imported e-mails.
 */
public class HtmlUtils {

    public enum BodyTypes {
        TEXT, HTML
    }

    private static final Pattern META_CHARSET =
            Pattern.compile("<meta[^>]*?charset\\s*=\\s*[\"']?([\\w.:+-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY_OPEN = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);

    private HtmlUtils() {
    }

    /**
     * The body with a header block in front: From, Sent, To, Cc and Subject from mailInfo (keys
     * EmailSenderName, EmailSenderAddress, EmailSentDate, EmailrecipientTo, EmailrecipientCc as
     * lists of {name, address}, EmailSubject). An HTML body gets the block, escaped, right after its
     * body tag, or in front when it has none.
     */
    public static String addMailHeaderToBody(BodyTypes type, String body, Map<String, Object> mailInfo) {
        String[][] lines = {
            {"From", address((String) mailInfo.get("EmailSenderName"), (String) mailInfo.get("EmailSenderAddress"))},
            {"Sent", date((Date) mailInfo.get("EmailSentDate"))},
            {"To", addresses(mailInfo.get("EmailrecipientTo"))},
            {"Cc", addresses(mailInfo.get("EmailrecipientCc"))},
            {"Subject", (String) mailInfo.get("EmailSubject")}};
        StringBuilder header = new StringBuilder();
        for (String[] line : lines) {
            if (line[1] == null || line[1].isEmpty()) {
                continue;
            }
            if (type == BodyTypes.HTML) {
                header.append("<b>").append(line[0]).append(":</b> ").append(escape(line[1])).append("<br/>\n");
            } else {
                header.append(line[0]).append(": ").append(line[1]).append('\n');
            }
        }
        String text = body == null ? "" : body;
        if (type == BodyTypes.TEXT) {
            return header.append('\n').append(text).toString();
        }
        String block = "<div>\n" + header + "</div><hr/>\n";
        Matcher m = BODY_OPEN.matcher(text);
        return m.find() ? text.substring(0, m.end()) + block + text.substring(m.end()) : block + text;
    }

    /**
     * The Java name of the charset the HTML declares in its meta tag, UTF-8 when it declares none,
     * or null when the declared one is not available in this Java runtime.
     */
    public static String getHtmlEncoding(String html) {
        Matcher m = META_CHARSET.matcher(html);
        if (!m.find()) {
            return "UTF-8";
        }
        try {
            return Charset.forName(m.group(1)).name();
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static String address(String name, String address) {
        if (name == null || name.isEmpty()) {
            return address;
        }
        return address == null || address.isEmpty() ? name : name + " <" + address + ">";
    }

    @SuppressWarnings("unchecked")
    private static String addresses(Object list) {
        if (list == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String[] rcpt : (List<String[]>) list) {
            String one = address(rcpt[0], rcpt[1]);
            if (one != null) {
                sb.append(sb.length() > 0 ? "; " : "").append(one);
            }
        }
        return sb.toString();
    }

    private static String date(Date date) {
        return date == null ? null : DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(date);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
