/*
 * Wraps image data that is already base64 text as a MIME body part, so it is sent without being
 * encoded again, and labels it with the given MIME type and a Content-Id.
 */
package com.taldelin.cookn.core.util;

import javax.mail.MessagingException;
import javax.mail.internet.PreencodedMimeBodyPart;

/**
 * Mime body part for an already base64-encoded image.
 */
public class ImageMimeBodyPart extends PreencodedMimeBodyPart {

	private String fileName = "";
	private String mimeType = "";
	private String id = "";

	public ImageMimeBodyPart(String fileName, String mimetype, String id) {
		super("base64");
		this.fileName = fileName;
		this.mimeType = mimetype;
		this.id = id;
	}

	@Override
	protected void updateHeaders() throws MessagingException {
		setHeader("Content-Type", this.mimeType);
		// The id is put in angle brackets, so an id of logo gives the header value <logo>.
		setHeader("Content-Id", "<" + this.id + ">");
		super.updateHeaders();
	}
}
