package app.feed.reader.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import app.feed.util.ErrorLogger;

/**
 * Downloads a feed link and reads an RSS 2.0 document (channel/item: title, link, description, guid,
 * pubDate, enclosure url). AtomParser and RdfParser reuse the download and override readItems.
 */
public class RssParser {
    protected final ApplicationContext appContext;

    public RssParser(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Fills feed.getFeedItems() from feed.getLink(); Failed when the link is not this format. */
    public ParseResult parse(Feed feed) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feed.getLink());
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                List<FeedItem> items = readItems(factory.newDocumentBuilder().parse(in).getDocumentElement());
                if (items == null) {
                    return new ParseResult(ParseResult.Status.Failed, feed);
                }
                feed.setFeedItems(items);
                return new ParseResult(ParseResult.Status.Success, feed);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return new ParseResult(ParseResult.Status.Failed, feed);
        }
    }

    /** The items of the document, or null when its root is not this parser's format. */
    protected List<FeedItem> readItems(Element root) {
        if (!"rss".equals(root.getLocalName())) return null;
        List<FeedItem> items = new ArrayList<>();
        for (Element e : children(child(root, "channel"), "item")) {
            FeedItem item = new FeedItem();
            item.setTitle(text(e, "title"));
            item.setLink(text(e, "link"));
            item.setDescription(text(e, "description"));
            item.setGuid(text(e, "guid"));
            item.setPubDate(date(text(e, "pubDate"), "EEE, dd MMM yyyy HH:mm:ss Z"));
            Element enclosure = child(e, "enclosure");
            if (enclosure != null) item.setEnclosureLink(enclosure.getAttribute("url"));
            items.add(item);
        }
        return items;
    }

    /** The child elements with the given local name (any namespace). */
    protected static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        if (parent == null) return list;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) list.add((Element) n);
        }
        return list;
    }

    protected static Element child(Element parent, String localName) {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    protected static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? null : e.getTextContent().trim();
    }

    /** The date in ms, 0 when absent or not in the pattern. */
    protected static long date(String value, String pattern) {
        try {
            return value == null ? 0 : new SimpleDateFormat(pattern, Locale.US).parse(value).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
