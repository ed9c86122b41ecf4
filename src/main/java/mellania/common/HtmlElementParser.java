/*
 * Walks a jsoup element's children depth-first and reports their content to a Listener as text
 * blocks, images and links in reading order, ending each parse call with one onFinish. Text nodes
 * build up in a shared buffer. Inline tags keep adding to that buffer, while any other element
 * first flushes it as a block, so paragraphs and divs split the text. Images, links and embedded
 * videos go to the listener directly rather than through the buffer.
 */
package mellania.common;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * A helper class to extract text and images from a HTML code tree.
 */
public class HtmlElementParser
{
    public static final String TAG = "mellania.HtmlElementParser";

    public static final char SPACE = ' ';
    public static final char NEW_LINE = '\n';

    public static final int MIME_TYPE_TEXT = 0;
    public static final int MIME_TYPE_JPG = 1;
    public static final int MIME_TYPE_PNG = 2;
    public static final int MIME_TYPE_GIF = 3;
    public static final int MIME_TYPE_URL = 4;
    public static final int MIME_TYPE_PIC = 5; // Could be JPG, PNG or GIF

    public interface Listener
    {
        void onText(String text);
        /** Image (URL)*/
        void onImage(int mime, String source);
        /** URL (Text)*/
        void onURL(String text, String source);
        void onFinish();
    }

    private Listener _listener;
    private StringBuilder _pendingText = new StringBuilder();
    /**
     * A non-null href argument to the constructor replaces this attribute name, so images whose
     * address is kept in another attribute can be read.
     */
    private String _imageAttribute = "src"; // Attribute holding the image URL

    public HtmlElementParser(Listener listener, String href)
    {
        _listener = listener;

        if (href != null)
            _imageAttribute = href;
    }

    public void parse(Element parent)
    {
        // Surround the collected text with new lines
        _pendingText.append(NEW_LINE);
        // Leftover text is trimmed here, unlike in flushText, and an element with no text still
        // produces onFinish.
        for (Node node : parent.childNodes())
            parseNode(node);
        if (_pendingText.length() > 0)
        {
            _pendingText.append(NEW_LINE);
            String text = _pendingText.toString().trim();
            if (!text.isEmpty())
            {
                _listener.onText(text);
            }

            _pendingText.delete(0, _pendingText.length());
        }
        _listener.onFinish();
    }

    private void parseNode(Node node)
    {
        if (node instanceof TextNode)
            parseText((TextNode) node);
        else if (node instanceof Element)
            parseElement((Element) node);
    }

    private void parseText(TextNode textNode)
    {
        // Whitespace-only nodes are dropped. Each kept piece gets a trailing space, so adjacent
        // nodes "a" and "b" join as "a b ".
        String text = textNode.text().trim();
        if (text.length() > 0)
        {
            _pendingText.append(text);
            _pendingText.append(' ');
        }
    }

    public boolean nonBreakHTMLTag(Element e) {

        String x = e.tagName();
        // These inline tags don't end a text block, so "<b>bold</b> tail" stays one piece of text.
        return x.equals("b") || x.equals("big") || x.equals("em") || x.equals("i") || x.equals("small") || x.equals("span") || x.equals("strike")
                || x.equals("strong") || x.equals("sub") || x.equals("sup");
    }

    private void flushText() {
        if (_pendingText.length() > 0) {
            _pendingText.append(NEW_LINE);
            String text = _pendingText.toString();
            // Whitespace alone, such as the new line that parse() starts with, makes no block.
            if (!text.trim().isEmpty())
                _listener.onText(text);

            _pendingText.delete(0, _pendingText.length());

        }

    }

    private void parseElement(Element e)
    {
        // A link with visible text is handled whole and its children are not walked; a link
        // without text falls through to normal element handling. Links starting with # stay in the
        // text, and the others go to onURL with their absolute address.
        if (e.tagName().equals("a") && !e.text().trim().isEmpty()) {
            String href = e.attr(Util.HREF);

            if (href.startsWith("#")) { // In-page anchor: keep as plain text
                _pendingText.append(e.text());
                _pendingText.append(SPACE);
            } else {
                String link = e.attr(Util.ABSHREF);
                _listener.onURL(e.text(), link);
            }
            return;
        }
        if (!nonBreakHTMLTag(e))  // NOT Non-break elements
            flushText();

        if (e.tagName().equals("iframe")) {
            String source = e.attr("src").trim();

            // Only iframes whose source begins with a YouTube address, over either scheme, are
            // reported; other iframes are dropped along with their contents.
            if (source.startsWith("https://www.youtube.com/") || source.startsWith("http://www.youtube.com/")) {
                _listener.onURL("Youtube video", source);
            }
        } else if (e.tagName().equals("img")) {
            String source = e.absUrl(_imageAttribute);
            int mime = MIME_TYPE_PIC;
            // The extension check is case-sensitive, so "a.jpeg" gives MIME_TYPE_JPG, while
            // "a.JPG" or "a.webp" stay MIME_TYPE_PIC.
            if (source.endsWith(".jpg") || source.endsWith(".jpeg"))
                mime = MIME_TYPE_JPG;
            else if (source.endsWith(".png"))
                mime = MIME_TYPE_PNG;
            else if (source.endsWith(".gif"))
                mime = MIME_TYPE_GIF;
            _listener.onImage(mime, source);
        } else {
            for (Node child : e.childNodes())
                parseNode(child);
        }

    }
}
