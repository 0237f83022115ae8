package scanserver.importd.sources;

import com.miriria.importd.sources.DocumentSourceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;

import scanclient.util.FileType;

import daltetec.util.SafeMethods;

/**
 * Assorted utility methods for handling Java Mail API emails and related content types.
 */
public class JavaMailUtils {
  private static final Logger LOG = Logger.getLogger(JavaMailUtils.class);
  /** Character set pattern for locating and injecting charsets. */
  final static String charsetPattern = "[\\w\\d-+\\.:_]*";
  /* pattern for matching and extracting HTML META tag charset attribute */
  final static Pattern META_CHARSET = Pattern.compile("<head[\\s\\S]*?<meta[\\s\\S]*?charset=\"?(" + charsetPattern + ")\"?", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
  /* pattern for locating the HTML HEAD tag */
  final static Pattern FIND_HEAD = Pattern.compile("<head[\\s\\S]*?>", Pattern.CASE_INSENSITIVE);
  /* pattern for locating the HTML tag (can host the HEAD tag) */
  final static Pattern FIND_HTML = Pattern.compile("<html[\\s\\S]*?>", Pattern.CASE_INSENSITIVE);

  /* 'email sub-parts' MIME types that add to the visible content, to one degree or another (e.g. DSNs, alternative views,  etc.) */
  final static String MIME_EMAIL = "message/rfc822";
  final static String MIME_MP_ALL = "multipart/*";
  final static String MIME_MP_MIXED = "multipart/mixed";
  final static String MIME_MP_ALTERNATIVE = "multipart/alternative";
  final static String MIME_MP_RELATED = "multipart/related";
  final static String MIME_MP_REPORT = "multipart/report";
  final static String MIME_MP_SIGNED = "multipart/signed";
  final static String MIME_MP_ENCRYPTED = "multipart/encrypted";
  final static String MIME_SUBTYPE_MIXED = "mixed";
  final static String MIME_SUBTYPE_ALTERNATIVE = "alternative";
  final static String MIME_SUBTYPE_RELATED = "related";
  final static String MIME_SUBTYPE_REPORT = "report";
  final static String MIME_SUBTYPE_SIGNED = "signed";
  final static String MIME_SUBTYPE_ENCRYPTED = "encrypted";
  final static String MIME_TEXT_ALL = "text/*";
  final static String MIME_TEXT_PLAIN = "text/plain";
  final static String MIME_TEXT_HTML = "text/html";
  final static String MIME_IMAGE_ALL = "image/*";
  final static String MIME_MSG_DS = "message/delivery-status";

  /**
   * Email types than can be extracted.
   */
  public enum ExtractionType {
    Text(JavaMailUtils.MIME_TEXT_PLAIN), Html(JavaMailUtils.MIME_TEXT_HTML);

    // mime-type: text/plain, text/html, etc...
    private String _mt;

    ExtractionType(String mimeType) {
      this._mt = mimeType;
    }

    public String getMime() {
      return _mt;
    }

  }

  // we have to hand the API a dummy Session.
  private static Session dummySession = null;

  static {
    // System properties act as defaults here, and only mail.host and mail.transport.protocol are
    // overridden.
    Properties props = new Properties(System.getProperties());
    props.put("mail.host", "smtp.dummydomain.com");
    props.put("mail.transport.protocol", "smtp");
    // getDefaultInstance returns the JVM-wide default session, so if another caller created it
    // first, these properties are not applied.
    dummySession = Session.getDefaultInstance(props, null);
  }

  /**
   * Load given email file into a MimeMessage object that can be manipulated via the JavaMail API.
   */
  public static MimeMessage loadMessage(String emlFile) throws FileNotFoundException, MessagingException {
    InputStream source = new FileInputStream(emlFile);
    try {
      return new MimeMessage(dummySession, source);
    } finally {
      SafeMethods.close(source);
    }
  }

  /**
   * @see #loadMessage(String) .
   */
  public static MimeMessage loadMessage(File emlFile) throws FileNotFoundException, MessagingException {
    InputStream source = new FileInputStream(emlFile);
    try {
      return new MimeMessage(dummySession, source);
    } finally {
      SafeMethods.close(source);
    }
  }

  /**
   * Support method to simulate/emulate an Email part on which you might want to invoke methods.
   *
   * @param o       the object that represents the data for the message.
   * @param subtype the MIME type of the part (e.g. 'text/plain').
   */
  public static Part mkFakePart(Object o, String subtype) throws MessagingException {
    MimeBodyPart part = new MimeBodyPart();
    part.setContent(o, subtype);
    // setContent clears the Content-Type header, so it is set again afterwards to make
    // getContentType and isMimeType report the given type. Keep this order.
    part.setHeader("Content-Type", subtype);
    return part;
  }

  /**
   * Create an email body part containing the given content.
   * @param text The message body.
   * @param bodyType The type of the message body.
   */
  public static MimeBodyPart mkMessagePart(String text,ExtractionType bodyType) throws MessagingException {
    switch(bodyType){
      case Text:{
        MimeBodyPart part = new MimeBodyPart();
        part.setContent(text,MIME_TEXT_PLAIN);
        part.setHeader("Content-Type", MIME_TEXT_PLAIN);
        return part;
      }
      case Html:{
        MimeBodyPart part = new MimeBodyPart();
        // Need to ensure generated HTML part is correctly formatted into real HTML.
        text = getSimpleHtmlContent(text);
        part.setContent(text,MIME_TEXT_HTML);
        part.setHeader("Content-Type", MIME_TEXT_HTML);

        return part;
      }
      default:
        // Reached only if a new ExtractionType constant is added without a case here.
        throw new MessagingException("This ExtractionType is not supported: " + bodyType);
    }
  }

  /**
   * Extract the text content of a message/part. If there is none then an empty string is returned.<br/>
   * Only suitable for textual content types with a proper text-based MimeType.
   */
  public static String getTextContent(Part part) throws IOException, MessagingException {
    String text = "";

    if (part != null) {
      // A malformed Content-Type header makes this throw ParseException.
      ContentType ct = new ContentType(part.getContentType());
      text = part.getContent().toString();

      /* some HTML emails have mis-matched META charset - typically it says
       * utf-8 when the email is actually marked as something else. Fix charset
       * here if required.
       */
      if (ct.match(MIME_TEXT_HTML)) {
        // Wrapping runs before the charset fix, so a utf-8 meta tag added by the wrapper is then
        // rewritten to the part's declared charset.
        text = fixHtmlWrapping(text);

        // fix charset
        String cs = ct.getParameter("charset");
        if (cs != null) {
          text = fixHtmlCharset(text, cs);
        }
      }
    }
    return text;
  }

  /**
   * Generate content of type as specified by 'ExtractionType' argument.
   */
  public static String getBodyByType(Message msg, ExtractionType type) throws IOException, MessagingException, DocumentSourceException {
    ContentType ct = new ContentType(msg.getContentType());
    if (ct.match(type.getMime())) {
      return getTextContent(msg);
    }

    // A body that does not directly match the requested type is searched through its multipart
    // structure and may yield "".
    return getTextFromPart(msg, type);
  }

  /**
   * Based on the content type (as reported by message Mime Type), get a suitable file extension for the content
   * (e.g. 'txt' or 'html'). This will only deal with the standard types we understand, however you can pass in any
   * MimeType and will get a returned extension based on the sub-type, rather than a bleak exception.
   *
   * @throws javax.mail.internet.ParseException
   */
  public static String getExtensionFromContentType(String cts) throws ParseException {
    ContentType ct = new ContentType(cts);

    // A known base type uses its default extension; anything else falls back to the subtype, so
    // "application/x-foo" gives "x-foo".
    FileType.MimeType mt = FileType.MimeType.fromString(ct.getBaseType());
    if (mt != null) {
      return mt.getDefaultExt();
    }

    // else fall back to trusting the sub-type
    return ct.getSubType();
  }

  // support: get the content of _known_ Mime content types
  private static String getTextFromPart(Part part, ExtractionType type) throws IOException, MessagingException, DocumentSourceException {
    Part p = getPart(part, type);
    String result = getTextContent(p);
    return result;
  }

  /**
   * Parse out and return the body message content part of the given message. For most mail types we have content
   * supplied as a multi-part and need to extract the appropriate part to get the message body.
   *
   * @param part The email part to extract the data from.
   */
  private static Part getPart(Part part, ExtractionType type) throws IOException, MessagingException, DocumentSourceException {
    Part result = null;

    ContentType ct = new ContentType(part.getContentType());

    if (ct.match(type.getMime())) {
      // the Mime-Type matches directly
      Object content = part.getContent();
      LOG.trace(String.format("Found %s content, content class=%s", type.getMime(), content.getClass().getName()));
      result = part;
    }
    else {
      // For report and signed content only the first body part is used, whatever type was
      // requested, so a signature part is never read.
      if (ct.match(MIME_MP_REPORT) || ct.match(MIME_MP_SIGNED)) {
        // multipart content

        Multipart mimeMultipart = (Multipart) part.getContent();

        // we want the first part
        result = getPart(mimeMultipart.getBodyPart(0), type);

      }
      else {
        if (ct.match(MIME_MP_ENCRYPTED)) {
          // unsupported at present
          return mkMessagePart("The body of this message is encrypted and cannot be extracted", type);
        }
        else {
          // Non-multipart content of another type leaves the result null.
          if (ct.match(MIME_MP_ALL)) {
            Multipart mimeMultipart = (Multipart) part.getContent();

            LOG.trace(String.format("Found %s content, content class=%s", type.getMime(), part.getContent().getClass().getName()));

            // Subtypes other than alternative, mixed, related and report make getPartFromMultipart
            // throw MessagingException.
            result = getPartFromMultipart(mimeMultipart, ct.getSubType(), type);
          }
        }
      }
    }

    return result;
  }

  /**
   * Collects every inline text part of one base type. The first inline text part fixes that type.
   * If it differs from the requested type, later parts of the requested type are skipped with a
   * warning and null is returned. Parts with any other disposition are ignored.
   */
  private static Part getBodyFromMultipartMixed(Multipart mp, ExtractionType type) throws MessagingException, IOException, DocumentSourceException {
    StringBuilder text = new StringBuilder();
    HtmlBody hb = null;
    ContentType ctHTML = null;

    // look at types
    String foundType = null;
    boolean foundText = false;

    for (int i = 0; i < mp.getCount(); i++) {
      Part p = mp.getBodyPart(i);

      ContentType ct = new ContentType(p.getContentType());
      String t = ct.getBaseType();
      String cd = p.getDisposition();

      // A nested multipart is first reduced to one part, which may be null. Its type and
      // disposition then replace the outer ones.
      if (p.isMimeType(MIME_MP_ALL)) {
        p = getPart(p, type);
        if (p != null) {
          ct = new ContentType(p.getContentType());
          t = ct.getBaseType();
          cd = p.getDisposition();
        }
      }

      if ((p != null) && p.isMimeType(MIME_TEXT_ALL)) {

        // Inline text/plain or text/html, we want to use type == text/plain or text/html
        if ((cd == null) || Part.INLINE.equalsIgnoreCase(cd)) {
          // check that subsequent text types match...
          if ((foundType != null) && !t.equalsIgnoreCase(foundType)) {
            LOG.warn(String.format("Multipart/mixed content with mixed text types (or nested types). Currently processing '%s'; ignoring body type '%s'.", type.getMime(), t));
          } else {
            foundType = t;

            if (p.isMimeType(type.getMime())) {
              foundText = true;

              String s = p.getContent().toString();

              if (p.isMimeType(MIME_TEXT_PLAIN)) {
                // Plain parts are joined with no separator: "a" and "b" give "ab".
                text.append(s);
              } else if (p.isMimeType(MIME_TEXT_HTML)) {
                if (hb == null) {
                  hb = new HtmlBody(s, ct);
                } else {
                  hb.appendContent(s);
                }
              }
            }
          }
        }
      }
    }

    if (!foundText) {
      return null;
    }

    // When one or more of the bodies is HTML, we will return an HTML body,
    // else return a text (plain) body.
    if (hb != null) {
      return hb.getAsPart();
    }

    Part part = mkFakePart(text.toString(), type.getMime());
    return part;
  }

  /**
   * Get the Part inside a Multipart element that can be easily read, so we can extract a message text from it.
   *
   * @param mp      the multipart object we want to parse.
   * @param subtype the secondary mime-type to be parsed.
   * @return the part that can be read, or null if none was found.
   */
  private static Part getPartFromMultipart(Multipart mp, String subtype, ExtractionType type) throws IOException, MessagingException, DocumentSourceException {
    Part result = null;

    LOG.trace(String.format("Message Mime Type is multipart/%s with %s parts", subtype, mp.getCount()));

    // Subtypes are compared case-insensitively.
    if (subtype.equalsIgnoreCase(MIME_SUBTYPE_ALTERNATIVE)) {
      result = getPartFromMultipartAlternative(mp, type);
    } else if (subtype.equalsIgnoreCase(MIME_SUBTYPE_MIXED)) {
      result = getBodyFromMultipartMixed(mp, type);
    } else if (subtype.equalsIgnoreCase(MIME_SUBTYPE_RELATED)) {
      // ignore all but the first body part
      result = getPart(mp.getBodyPart(0), type);
    } else if (subtype.equalsIgnoreCase(MIME_SUBTYPE_REPORT)) {
      // special delivery report
      if (type == ExtractionType.Text) {
        // have the first part but only if requesting text type...
        result = getPart(mp.getBodyPart(0), type);
      } else {
        // cannot extract from this type.
        LOG.warn("multipart/report content but non-text/plain extraction requested: will not return a part");
        result = null;
      }

    } else {
      // unknown type - fail
      throw new MessagingException(String.format("Unsupported content-type multipart/%s", subtype));
    }

    return result;
  }

  /**
   * Find the first part from the given Multi-Part mail/email that matches the requested extraction type,
   * descending into nested multiparts.
   *
   * @param mpAlternative The Multi-part object we want to parse.
   * @return the part we want to read, or null if none was found.
   */
  private static Part getPartFromMultipartAlternative(Multipart mpAlternative, ExtractionType type) throws IOException, MessagingException, DocumentSourceException {
    // try for the part of the requested type
    int bpc = mpAlternative.getCount();
    for (int i = 0; i < bpc; i++) {
      Part bp = mpAlternative.getBodyPart(i);
      ContentType ct = new ContentType(bp.getContentType());
      // Nested multiparts are searched recursively, and the first non-null result wins. Parts are
      // tried in order, so the earliest match of the requested type is returned.
      if (bp.isMimeType(MIME_MP_ALL)) {
        Part p = getPartFromMultipart((Multipart) bp.getContent(), ct.getSubType(), type);
        if (p != null) {
          return p;
        }
      } else {
        // look at the type and ensure it's the one we want
        if (bp.isMimeType(type.getMime())) {
          return bp;
        }
      }
    }

    // Failed to get a suitable type.
    return null;
  }

  /*
   * Ensures HTML content is rendered as proper HTML in the email client.
   */
  static String getSimpleHtmlContent(String msg) {
    // put this content in a P-tag.
    return fixHtmlWrapping(String.format("<p>%s</p>", msg));
  }

  /*
   * Ensures there is proper html content.
   */
  static String fixHtmlWrapping(String htmlContent) {
    if (htmlContent == null) {
      return null;
    }

    // fine if there's a header...
    String prefix = htmlContent.substring(0, Math.min(htmlContent.length(), 100)).trim().toUpperCase();

    // Empty or whitespace-only content is returned unchanged.
    if (prefix.isEmpty()) {
      return htmlContent;
    }

    if (prefix.startsWith("<!DOCTYPE")) {
      // Already a complete document.
      return htmlContent;
    }

    if (prefix.startsWith("<HTML") || (prefix.startsWith("<!--") && FIND_HTML.matcher(htmlContent).find())) {
      // An existing html element only gets a doctype line prefixed.
      return "<!DOCTYPE html>" + System.lineSeparator() + htmlContent;
    }

    // else not html header - add
    return "<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"/></head>\n<body>\n" + htmlContent + "</body>\n</html>\n";
  }

  /*
   * Ensure the META tag in the HTML conforms to specified character set.
   *
   * NB: only deals with the common content that should include a META.
   * :
   * \w matches a direct word character
   * \d matches a digit
   * - and punctuation probably only valid in the locale code (e.g. en-US)
   */
  static String fixHtmlCharset(String htmlContent, String charset) {

    StringBuilder sb = new StringBuilder(htmlContent);

    // Only the first meta charset inside a head is considered, and a head tag must precede it.
    Matcher m = META_CHARSET.matcher(htmlContent);
    boolean found = m.find();

    if (found) {
      // get the insertion point (assumes only one group to extract)
      String cs = m.group(1);
      // Compared ignoring case, so "UTF-8" against "utf-8" leaves the content unchanged.
      if (!charset.equalsIgnoreCase(cs)) {
        MatchResult r = m.toMatchResult();
        int start = r.start(1);
        int end = r.end(1);
        // Only the charset value itself is replaced and the quotes are kept: charset="utf-8" with
        // "iso-8859-1" becomes charset="iso-8859-1". The offsets are valid because sb still holds
        // the matched string.
        htmlContent = sb.replace(start, end, charset).toString();
      }
    } else {
      // a META tag is not found: add with this charset
      String meta = "<meta charset=\"" + charset + "\">";

      // try and add to head
      m = FIND_HEAD.matcher(htmlContent);
      if (m.find()) {
        int end = m.end();
        // The meta tag goes right after the opening head tag's closing bracket.
        htmlContent = sb.insert(end, "<meta charset=\"" + charset + "\">").toString();
      } else {
        // try and add to html
        m = FIND_HTML.matcher(htmlContent);
        if (m.find()) {
          int end = m.end();
          // Without a head tag, a new head holding the meta tag is inserted right after the
          // opening html tag.
          htmlContent = sb.insert(end, "<head>" + meta + "</head>").toString();
        } else {
          // The content is then returned unchanged.
          LOG.warn("Unable to fix HTML charset. No valid tags found that can host the META tag.");
        }
      }
    }

    return htmlContent;
  }

  static String replaceSub(String input, String replacement, int start, int end) {
    StringBuilder sb = new StringBuilder(input);
    // Follows StringBuilder.replace: an end past the length is clamped. A negative start, or one
    // past the length or past end, throws StringIndexOutOfBoundsException.
    sb.replace(start, end, replacement);
    return sb.toString();
  }


}
