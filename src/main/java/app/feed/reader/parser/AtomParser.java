package app.feed.reader.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** Reads an Atom document (entry: title, link rel alternate / enclosure, id, published or updated, summary). */
public class AtomParser extends RssParser {
    static final String ISO_DATE = "yyyy-MM-dd'T'HH:mm:ssXXX";

    public AtomParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected List<FeedItem> readItems(Element root) {
        if (!"feed".equals(root.getLocalName())) return null;
        List<FeedItem> items = new ArrayList<>();
        for (Element e : children(root, "entry")) {
            FeedItem item = new FeedItem();
            item.setTitle(text(e, "title"));
            for (Element link : children(e, "link")) {
                String rel = link.getAttribute("rel");
                if (rel.isEmpty() || rel.equals("alternate")) item.setLink(link.getAttribute("href"));
                if (rel.equals("enclosure")) item.setEnclosureLink(link.getAttribute("href"));
            }
            item.setGuid(text(e, "id"));
            String published = text(e, "published");
            item.setPubDate(date(published != null ? published : text(e, "updated"), ISO_DATE));
            String summary = text(e, "summary");
            item.setDescription(summary != null ? summary : text(e, "content"));
            items.add(item);
        }
        return items;
    }
}
