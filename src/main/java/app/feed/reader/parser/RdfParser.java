package app.feed.reader.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** Reads an RSS 1.0 (RDF) document (rdf:RDF/item: title, link, description, dc:date, rdf:about). */
public class RdfParser extends RssParser {
    public RdfParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected List<FeedItem> readItems(Element root) {
        if (!"RDF".equals(root.getLocalName())) return null;
        List<FeedItem> items = new ArrayList<>();
        for (Element e : children(root, "item")) {
            FeedItem item = new FeedItem();
            item.setTitle(text(e, "title"));
            item.setLink(text(e, "link"));
            item.setDescription(text(e, "description"));
            item.setGuid(e.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about"));
            item.setPubDate(date(text(e, "date"), AtomParser.ISO_DATE));
            items.add(item);
        }
        return items;
    }
}
