/*
 * Sanitises scanning report HTML with jsoup. The document is parsed, rebuilt through a Cleaner
 * that keeps only the tags and attributes ScanningReportWhitelist allows, and then serialised
 * again. The byte form decodes with the report's encoding, cleans the text, and encodes the result
 * back with the same encoding. A leading byte order mark and any Content-Type meta declarations
 * are carried over to the output.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.lang.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;
import org.springframework.stereotype.Component;

@Component
public class ScanningReportHtmlCleaner {
    private final Whitelist whitelist;

    public ScanningReportHtmlCleaner() {
        this.whitelist = new ScanningReportWhitelist();
    }

    public String clean(String html) {
        String withoutBom;
        String bomOrEmpty;
        // The BOM is removed before parsing and put back in front of the cleaned output, so the
        // result starts the same way as the input.
        if (html.startsWith("\uFEFF")) { // BOM
            withoutBom = html.substring(1);
            bomOrEmpty = "\uFEFF";
        } else {
            withoutBom = html;
            bomOrEmpty = "";
        }
        Document dirty = Jsoup.parse(withoutBom);
        Cleaner cleaner = new Cleaner(whitelist);
        Document clean = cleaner.clean(dirty);
        // Meta elements are not on the whitelist, so the Content-Type declarations are copied from
        // the parsed head into the cleaned one.
        copyContentTypeMeta(dirty, clean);
        return bomOrEmpty + clean.html();
    }

    public byte[] clean(byte[] htmlBytes, String encoding) {
        String html = bytesToString(htmlBytes, encoding);
        String clean = clean(html);
        return stringToBytes(clean, encoding);
    }

    /**
     * An encoding name the JVM does not support falls back to ASCII. stringToBytes uses the same
     * fallback, so both directions stay consistent.
     */
    private String bytesToString(byte[] data, String encoding) {
        try {
            return new String(data, encoding);
        } catch (UnsupportedEncodingException e) {
            return StringUtils.getAsciiString(data);
        }
    }

    private byte[] stringToBytes(String data, String encoding) {
        try {
            return data.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return StringUtils.getAsciiBytes(data);
        }
    }

    private void copyContentTypeMeta(Document src, Document dest) {
        // Every meta whose http-equiv equals Content-Type, in any letter case, is copied, keeping
        // only its http-equiv and content attributes.
        for (Element el : src.head().getElementsByTag("meta")) {
            if (el.attr("http-equiv").equalsIgnoreCase("Content-Type")) {
                Element newElement = dest.head().appendElement("meta");
                copyAttribute(el, newElement, "http-equiv");
                copyAttribute(el, newElement, "content");
            }
        }
    }

    private void copyAttribute(Element src, Element dest, String attributeName) {
        dest.attr(attributeName, src.attr(attributeName));
    }

    /**
     * Allows basic text, heading and table markup plus a few presentational attributes. Links may
     * use only http or https.
     */
    private static class ScanningReportWhitelist extends Whitelist {
        private static final String TELTENO_HOST = "f-secure.com";

        public ScanningReportWhitelist() {
            super();
            addTags("a", "b", "br", "dd", "dl", "dt", "em", "i", "li", "ol", "p", "pre", "small", "strike",
                    "strong", "sub", "sup", "u", "ul");
            addTags("h1", "h2", "h3", "h4", "h5", "h6", "font", "title", "hr");
            addTags("table", "tbody", "td", "tfoot", "th", "thead", "tr");
            addAttributes("font", "style", "face", "color");
            addAttributes("hr", "noshade");
            addAttributes("a", "href");
            addAttributes("table", "summary", "width");
            addAttributes("td", "abbr", "axis", "colspan", "rowspan", "width");
            addAttributes("th", "abbr", "axis", "colspan", "rowspan", "scope", "width");
            addProtocols("a", "href", "http", "https");
        }

        @Override
        protected boolean isSafeAttribute(String tagName, Element el, Attribute attr) {
            if (!super.isSafeAttribute(tagName, el, attr)) {
                return false;
            }
            if (tagName.equalsIgnoreCase("a") && attr.getKey().equalsIgnoreCase("href")) {
                try {
                    URL href = new URL(attr.getValue());
                    String host = StringUtils.toLowerCase(href.getHost());
                    return host.equals(TELTENO_HOST) || host.endsWith(".f-secure.com");
                } catch (MalformedURLException e) {
                    return false;
                }
            }
            return true;
        }
    }
}
