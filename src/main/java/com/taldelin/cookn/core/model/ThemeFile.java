/*
 * Carries one theme file's identity (theme id, name, source and file name) and its content type,
 * with the content in one of two fields chosen by the binary flag; the setters store values as
 * given and do not keep the flag and the content fields in step.
 */
package com.taldelin.cookn.core.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One file of a theme, such as a style sheet or an image. Binary files keep their bytes in
 * binaryContent, text files their text in textContent.
 */
public class ThemeFile {
	private Long themeId;
	private String themeName;
	private ThemeSource themeSource;
	private String fileName;
	private String contentType;
	/**
	 * Primitive boolean, so a new object starts as text (false) until setBinary(true) is called.
	 */
	private boolean binary;
	/**
	 * Stored and returned as the same array reference, so changing the array returned by the
	 * getter changes this object's content.
	 */
	private byte[] binaryContent;
	private String textContent;

	public ThemeFile() {
	}

	public Long getThemeId() {
		return themeId;
	}

	public void setThemeId(Long themeId) {
		this.themeId = themeId;
	}

	public String getThemeName() {
		return themeName;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public ThemeSource getThemeSource() {
		return themeSource;
	}

	public void setThemeSource(ThemeSource themeSource) {
		this.themeSource = themeSource;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public boolean isBinary() {
		return binary;
	}

	public void setBinary(boolean binary) {
		this.binary = binary;
	}

	public byte[] getBinaryContent() {
		return binaryContent;
	}

	public void setBinaryContent(byte[] binaryContent) {
		this.binaryContent = binaryContent;
	}

	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	/**
	 * Text length counts UTF-16 chars, not bytes, so "é" gives 1 though its UTF-8 form is 2 bytes;
	 * absent content prints as <null>, not 0.
	 */
	@Override
	public String toString() {
		// The content itself is left out; only its size is shown.
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("themeId", this.themeId)
			.append("themeName", this.themeName)
			.append("themeSource", this.themeSource)
			.append("fileName", this.fileName)
			.append("contentType", this.contentType)
			.append("binary", this.binary)
			.append("binaryContentLength", (binaryContent == null) ? null : Integer.valueOf(binaryContent.length))
			.append("textContentLength", (textContent == null) ? null : Integer.valueOf(textContent.length()))
			.toString();
	}
}
