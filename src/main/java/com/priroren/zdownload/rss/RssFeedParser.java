/*
 * Builds an RssFeed with its RssItem entries from an RSS document as a SAX handler. startDocument
 * creates the feed with the given url. startElement clears the text buffer and, on each "item"
 * tag, adds a new current item. characters collects text, and endElement assigns it by tag name:
 * to the feed until the first item starts, and to the current item after that. getFeed returns the
 * result once parsing is done.
 */
package com.priroren.zdownload.rss;

import com.galnoto.util.StringUtils2;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RssFeedParser extends DefaultHandler{
	
	private RssFeed feed;
	private RssItem item;
	/**
	 * Cleared at every start tag, so at an end tag it holds only the characters seen since the
	 * most recent start tag.
	 */
	private StringBuilder text;
	
	String feedUrl;
	String source;
	
	public RssFeedParser(String url, String source) {
		feedUrl = url;
		this.source = source;
	}
	
	private String decodeText(String text) {
		return StringUtils2.decodeHtmlEntities(text);
	}
	
	public RssFeed getFeed() {
		return feed;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// item is never cleared once set, so feed title, link, description, language and pubDate
		// are taken only from before the first item.
		if(feed != null && item==null) {
			try {
				if ( qName.equalsIgnoreCase( "title" ) )
				{
					feed.title = decodeText(text.toString());
				}
				else if ( qName.equalsIgnoreCase( "link" ) )
				{
					feed.link = decodeText(text.toString());
				}
				else if ( qName.equalsIgnoreCase( "description" ) )
				{
					feed.description = decodeText(text.toString());
				}
				else if ( qName.equalsIgnoreCase( "language" ) )
				{
					feed.language = text.toString();
				}
				else if ( qName.equalsIgnoreCase( "pubDate" ) )
				{
					feed.parsePubDate(text.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(item!=null) {
			try {
				if ( qName.equalsIgnoreCase( "guid" ) )
				{
					item.guid = text.toString();
				}
				else if ( qName.equalsIgnoreCase( "title" ) )
				{
					item.title = decodeText(text.toString());
				}
				else if ( qName.equalsIgnoreCase( "link" ) )
				{
					item.link = decodeText(text.toString());
					// The link becomes the torrent URL only if a bittorrent enclosure has not
					// already set one.
					if(item.torrent_url.length()==0) {
						item.torrent_url = item.link;
					}
				}
				else if ( qName.equalsIgnoreCase( "magnetURI" ) )
				{
					item.magnet_url = decodeText(text.toString());
				}
				else if ( qName.equalsIgnoreCase( "contentLength" ) )
				{
					// A non-numeric contentLength throws; the catch below prints the stack trace
					// and leaves the length unchanged.
					item.length = Long.valueOf(text.toString());
				}
				else if ( qName.equalsIgnoreCase( "infoHash" ) )
				{
					item.hash = text.toString();
				}
				else if ( qName.equalsIgnoreCase( "pubDate" ) )
				{
					item.parsePubDate(text.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void startDocument() {
		feed = new RssFeed();
		feed.url = feedUrl;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		text = new StringBuilder();
		// "item" is matched case-sensitively, unlike the case-insensitive tag checks elsewhere.
		if(qName.equals("item") && feed != null) {
			item = new RssItem();
			feed.addItem(item);
		}
		if(item != null) {
			// Only enclosures of type application/x-bittorrent set the torrent URL and length. A
			// missing or non-numeric length keeps the previous length.
			if ( qName.equalsIgnoreCase( "enclosure" ) && "application/x-bittorrent".equalsIgnoreCase( attributes.getValue( "type" ) ) ) {
				this.item.torrent_url = decodeText(attributes.getValue( "url" ));
				try {
					this.item.length = Long.valueOf(attributes.getValue("length"));
				} catch (Exception e) {}
			}
		}
	}
	
	

}
