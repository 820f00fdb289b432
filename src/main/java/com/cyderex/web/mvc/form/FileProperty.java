/*
 * Holds the state of one file-upload form property: the uploaded file, a preloaded value, and a
 * flag to clear the stored content.
 */
package com.cyderex.web.mvc.form;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Utility class containing information about upload file property.
 */
public final class FileProperty implements Serializable {
	public static final String FILE_PROPERTY = "file";
	public static final String CLEAR_PROPERTY = "clear";
	public static final String PRELOAD_PROPERTY = "preload";

	private static final long serialVersionUID = 1L;

	/**
	 * Both the file and the preload are transient, so only the clear flag survives serialization.
	 */
	private transient MultipartFile file;
	private transient Object preload;
	private boolean clear;

	public MultipartFile getFile() {
		return file;
	}

	public void setFile(MultipartFile file) {
		// A part with a blank original filename and a size of 0 is stored as null. A part with
		// either a name or some content is kept.
		if (file != null && (!StringUtils.isBlank(file.getOriginalFilename()) || file.getSize() > 0L)) {
			this.file = file;
		} else {
			this.file = null;
		}
	}
	
	public Object getPreload() {
		return preload;
	}
	
	public void setPreload(Object preload) {
		this.preload = preload;
	}

	public boolean isClear() {
		return clear;
	}

	public void setClear(boolean clear) {
		this.clear = clear;
	}

	/**
	 * Returns all three fields to their defaults.
	 */
	public void reset() {
		file = null;
		preload = null;
		clear = false;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append('{')
			.append("file:").append(file)
			.append(", preload:").append(preload)
			.append(", clear:").append(clear)
			.append('}');
		return sb.toString();
	}
}
