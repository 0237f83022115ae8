/*
 * Merges several HTML message parts into one HTML document. The buffer starts with the first
 * part's full HTML, and each later part has only its body contents inserted just before the
 * buffer's last closing body tag. The result can be read as a string or wrapped as a mail part.
 */
package scanserver.importd.sources;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

class HtmlBody {

  private static final Pattern BODY_CONTENTS =
      Pattern.compile("<body\\s?.*?>([\\s\\S]*)<\\/body>", Pattern.CASE_INSENSITIVE);
  private static final Pattern BODY_LAST_CLOSE =
      Pattern.compile("<\\/body>", Pattern.CASE_INSENSITIVE);

  private final StringBuilder _sb = new StringBuilder();
  private final ContentType _ct;

  HtmlBody(String startContent, ContentType ct) {
    _sb.append(startContent);
    _ct = ct;
  }

  void appendContent(String part) {
    final String s = getBodyContents(part);
    insertAtEndOfBody(s);
  }

  Part getAsPart() throws MessagingException {
    // With no content type known, the part is labelled text/html.
    return JavaMailUtils.mkFakePart(_sb.toString(), _ct == null ? "text/html" : _ct.toString());
  }

  String getAsString() {
    return _sb.toString();
  }

  /**
   * Greedy match from the first opening body tag to the last closing one; input without a body tag
   * comes back whole.
   */
  static String getBodyContents(String htmlContent) {
    final Matcher m = BODY_CONTENTS.matcher(htmlContent);

    if (!m.find()) {
      return htmlContent;
    }
    return m.group(1);
  }

  void insertAtEndOfBody(String content) {
    final Matcher m = BODY_LAST_CLOSE.matcher(_sb.toString());
    int i = -1;

    // Keeps the last closing tag found; if the buffer has none, nothing is inserted.
    while (m.find()) {
      i = m.start();
    }
    if (i >= 0) {
      _sb.insert(i, content);
    }
  }
}
