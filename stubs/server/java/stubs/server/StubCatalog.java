// Stand-in for the app's content and subscription server: what it knows of its own catalogue and
// books (issue ids, product ids, content folders, page text), written from what the app sends and reads.
package stubs.server;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads data/catalog/*.xml and the books under data/contents once, at start. */
public class StubCatalog {

	private final File dataDir;
	/** issue or article id -> content folder under data/contents. */
	private final Map<String, String> contentDirs = new LinkedHashMap<String, String>();
	/** Google Play product id -> issue id. */
	private final Map<String, String> issueByProduct = new LinkedHashMap<String, String>();
	/** subscription product id -> Expiration code. */
	private final Map<String, String> expirations = new LinkedHashMap<String, String>();

	public StubCatalog(File dataDir) {
		this.dataDir = dataDir;
		for (String name : new String[] {"IssueList.xml", "BackIssueList.xml"}) {
			Document doc = parse(new File(dataDir, "catalog/" + name));
			if (doc == null) continue;
			index(doc.getElementsByTagName("Issue"), "");
			index(doc.getElementsByTagName("Article"), "Article");
			NodeList subs = doc.getElementsByTagName("GooglePlaySubscription");
			for (int i = 0; i < subs.getLength(); i++) {
				Element e = (Element) subs.item(i);
				expirations.put(e.getAttribute("ProductId"), e.getAttribute("Expiration"));
			}
		}
	}

	private void index(NodeList items, String prefix) {
		for (int i = 0; i < items.getLength(); i++) {
			Element e = (Element) items.item(i);
			String id = e.getAttribute("Id");
			String url = childText(e, prefix + "McmExtractedUrl");
			String[] parts = url.split("/");
			contentDirs.put(id, parts.length > 0 ? parts[parts.length - 1] : "");
			String product = childText(e, prefix + "GooglePlayProductId");
			if (!product.isEmpty() && !"0".equals(product)) issueByProduct.put(product, id);
		}
	}

	private static String childText(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
	}

	static Document parse(File f) {
		try {
			return f.isFile() ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean hasIssue(String issueId) {
		return issueId != null && contentDirs.containsKey(issueId);
	}

	public String issueForProduct(String productId) {
		return issueByProduct.get(productId);
	}

	/** Expiration code of a subscription product, or null. */
	public String expirationOf(String productId) {
		return expirations.get(productId);
	}

	/** The folder under data/contents that holds the issue's book, or null. */
	public File contentDir(String issueId) {
		String dir = contentDirs.get(issueId);
		return dir == null || dir.isEmpty() ? null : new File(dataDir, "contents/" + dir);
	}

	/**
	 * GetSearchIssue.php answer: the pages of the issue whose strings.xml text holds the keyword
	 * (any case), each with its thumbnail URL and the matches as prefix/match/suffix, or null for
	 * an unknown issue. Shape: {@code <searchResult issueId keyword count><page id number
	 * thumbnail><match prefix match suffix/></page></searchResult>}.
	 */
	public String search(String issueId, String keyword, String contentUrl) {
		File dir = contentDir(issueId);
		if (dir == null) return null;
		Map<String, String[]> pages = new LinkedHashMap<String, String[]>(); // id -> {number, thumbnail}
		Document book = parse(new File(dir, "issue.xml"));
		if (book != null) {
			NodeList l = book.getElementsByTagName("page");
			for (int i = 0; i < l.getLength(); i++) {
				Element p = (Element) l.item(i);
				pages.put(p.getAttribute("id"), new String[] {String.valueOf(i), p.getAttribute("thumbnail")});
			}
		}
		Map<String, List<String>> hits = new LinkedHashMap<String, List<String>>();
		int count = 0;
		Document strings = parse(new File(dir, "strings.xml"));
		String key = keyword.toLowerCase(Locale.ROOT);
		if (strings != null && !key.isEmpty()) {
			NodeList l = strings.getElementsByTagName("string");
			for (int i = 0; i < l.getLength(); i++) {
				Element s = (Element) l.item(i);
				String text = s.getTextContent();
				String lower = text.toLowerCase(Locale.ROOT);
				for (int at = lower.indexOf(key); at >= 0; at = lower.indexOf(key, at + key.length())) {
					List<String> list = hits.get(s.getAttribute("page"));
					if (list == null) hits.put(s.getAttribute("page"), list = new ArrayList<String>());
					int end = at + key.length();
					list.add("<match prefix=\"" + esc(text.substring(Math.max(0, at - 12), at))
							+ "\" match=\"" + esc(text.substring(at, end))
							+ "\" suffix=\"" + esc(text.substring(end, Math.min(text.length(), end + 12))) + "\"/>");
					count++;
				}
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<searchResult issueId=\"")
				.append(esc(issueId)).append("\" keyword=\"").append(esc(keyword)).append("\" count=\"").append(count).append("\">\n");
		for (Map.Entry<String, List<String>> e : hits.entrySet()) {
			String[] page = pages.containsKey(e.getKey()) ? pages.get(e.getKey()) : new String[] {"-1", ""};
			sb.append(" <page id=\"").append(esc(e.getKey())).append("\" number=\"").append(page[0])
			  .append("\" thumbnail=\"").append(esc(contentUrl + page[1])).append("\">");
			for (String m : e.getValue()) sb.append(m);
			sb.append("</page>\n");
		}
		return sb.append("</searchResult>\n").toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
