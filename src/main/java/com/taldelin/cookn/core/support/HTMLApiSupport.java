package com.taldelin.cookn.core.support;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains APIs for manipulating HTML data
 * 
 */
public class HTMLApiSupport {

	// matches a single HTML tag
	private static final Pattern ALL_HTML_TAGS = Pattern.compile("<.+?>");
	
	/**
	 * Matches a whole anchor element and captures the href value; the reluctant ".+?" keeps each
	 * match within a single anchor when several share one line.
	 */
	private static final Pattern REMOVE_ANCHOR_CAPTURE_HREF = Pattern.compile("<[a|A].+?(?:href|HREF)\\s*=\\s*[\"|']([^'|^\"]*).+?>.+?<\\s*/\\s*[a|A]\\s*>");
	
	
	/**
	 * The same capture for iframe src, but the body may be empty (".*?"), since iframes usually
	 * have no content.
	 */
	private static final Pattern REMOVE_IFRAME_CAPTURE_SRC = Pattern.compile("<(?:iframe|IFRAME).+?(?:src|SRC)\\s*=\\s*[\"|']([^'|^\"]*).+?>.*?<\\s*/\\s*(?:iframe|IFRAME)\\s*>");

	
	
	/**
	 * Converts an input html string and removes all html tags. The text
	 * between the tags is kept. This is done with
	 * Pattern.matcher.replaceAll(input, "");
	 * 
	 * @param htmlStr
	 * @return
	 */
	public static String removeHTMLTags(String htmlStr) {

		// Null and blank input come back unchanged rather than as an empty string.
		if (StringSupport.isBlank(htmlStr)) {
			return htmlStr;
		}

		// Create a matcher with an input string
		Matcher matcher = ALL_HTML_TAGS.matcher(htmlStr);

		String taglessHTMLStr = matcher.replaceAll("");

		return taglessHTMLStr;
	}
	
	/**
	 * Converts an input html string and removes all html tags. Anchor links
	 * are replaced by their captured href and their text node is removed.
	 * 
	 * @param html
	 * @return
	 */
	public static String removeHtmlTagsKeepingAnchorHrefs(final String html) {
		
		if (StringSupport.isBlank(html)) {
			return html;
		}
		
		Matcher matcher = REMOVE_ANCHOR_CAPTURE_HREF.matcher(html);
		
		// Replaces each matched anchor by its href first, so the later tag strip does not remove
		// the link target.
		String str = matcher.replaceAll("$1");
		
		return removeHTMLTags(str);
	}
	/**
	 * Removes all html tags except anchor tags, keeping the text between tags.
	 * 
	 * @param html
	 * @return
	 */
	public static String removeHtmlTagsKeepingAnchors(final String html) {
		
		if (StringSupport.isBlank(html)) {
			return html;
		}
		
		// Text outside tags is copied directly; each tag is buffered until its '>' and kept only
		// if it is an anchor.
		StringBuilder scrubbed = new StringBuilder();
		StringBuilder buffer = new StringBuilder();
		StringBuilder tagName = new StringBuilder();
		final char TAG_OPEN = '<';
		final char TAG_CLOSE = '>';
		boolean inTag = false;
		boolean isIdentified = false;
		
		final int len = html.length();
		for(int pos=0; pos < len; pos++) {
			char c = html.charAt(pos);
			
			if(inTag) {
				buffer.append(c);
				if(TAG_CLOSE == c){
					inTag = false;

					if(isAnchor(tagName)){
						scrubbed.append(buffer.toString());
					} 
					
					buffer.setLength(0);
					tagName.setLength(0);
					isIdentified = false;
				} else {
					
					if(!isIdentified){
						
						if(Character.isWhitespace(c)){
							
							// Leading whitespace before the name is ignored; the first whitespace
							// after a letter ends the tag name.
							if(tagName.length() > 0) {
								isIdentified = true;
							}
						} else if (Character.isLetter(c)) {
							// Only letters are collected, so "</a>" gives name "a" and closing
							// anchors are kept too.
							tagName.append(Character.toLowerCase(c));
						}
					}
				}
			} else {
				if(TAG_OPEN == c) {
					inTag = true;
					buffer.append(c);
				}
				else {
					scrubbed.append(c);
				}
			}
		}
		
		// An unterminated trailing tag is still in the buffer and is dropped.
		return scrubbed.toString();
	}
	
	private static boolean isAnchor(StringBuilder tagName) {
		
		// Only a name of exactly "a" counts, so tags like "abbr" or "area" are removed.
		if(tagName.length() == 1) {
			if(tagName.charAt(0)=='a' || tagName.charAt(0)=='A') {
				return true;
			}
		}
		
		return false;
	}
	
	public static String convertIframesToAnchors(final String html) {
		if (StringSupport.isBlank(html)) {
			return html;
		}
		
		Matcher matcher = REMOVE_IFRAME_CAPTURE_SRC.matcher(html);
		
		// The captured src is used both as the link target and as its visible text.
		String str = matcher.replaceAll("<a href='$1'>$1</a>");
		
		return str;
	}

	/**
	 * Removes all HTML tags and replaces series of whitespace characters with
	 * single spaces.
	 * 
	 * @param htmlStr
	 * @return
	 */
	public static String compactHTMLWhitespace(String htmlStr) {

		// Null becomes "", unlike removeHTMLTags, which returns null for null.
		if (htmlStr == null) {
			return "";
		}
		String compactedHTMLStr = removeHTMLTags(htmlStr);

		compactedHTMLStr = compactedHTMLStr.replaceAll("(\\s+)", " ");

		return compactedHTMLStr;
	}

	/**
	 * Converts plain text with new lines to HTML line break tag "<br/>".
	 * java.util.regex.Pattern.compile("(\r\n|\n)").matcher(text).replaceAll(
	 * "<br/>");
	 * 
	 * @param textStr
	 * @return
	 */
	public static String convertToHtmlLineBreaks(String textStr) {

		// A null argument throws NullPointerException; a lone "\r" is left as it is.
		String str = textStr.replaceAll("(\r\n|\n)", "<br/>");

		return str;
	}

	/**
	 * Converts Html string with <br/> tags to new lines
	 * 
	 * @param htmlStr
	 * @return
	 */
	public static String convertToPlainTextLineBreaks(String htmlStr) {

		// Only the exact form "<br/>" is converted; "<br>" and "<br />" stay in the text.
		String str = htmlStr.replaceAll("<br/>", "\n");

		return str;
	}

	/**
	 * Converts a text string to an array by splitting strings into lines by new
	 * line characters.
	 * 
	 * @param textStr
	 * @return
	 */
	public static String[] convertToArray(String textStr) {

		if (textStr == null) {
			return null;
		}

		// Trailing empty lines are dropped by String.split.
		String[] lines = textStr.split("(\r\n|\n)");

		return lines;
	}

}
