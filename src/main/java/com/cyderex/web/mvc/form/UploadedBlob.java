/*
 * Wraps a Spring MultipartFile as a FormBlob named after the client's original file name and tied
 * to the field path. Its length comes from the upload size, and getFormFile returns the upload
 * itself.
 */
package com.cyderex.web.mvc.form;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.FormBlob;
import com.cyderex.rtx.core.ModuleContext;

import org.springframework.web.multipart.MultipartFile;

public class UploadedBlob extends FormBlob {

  private static final long serialVersionUID = -6478005585659291894L;
  private final MultipartFile file;

  public UploadedBlob(MultipartFile file, String fieldPath, ModuleContext mc, RTXManager rtx) throws RTXException {
    super(file.getOriginalFilename(), fieldPath, mc, rtx);
    this.file = file;
    setLength(file.getSize());
  }

  @Override
  protected Object getFormFile() throws RTXException {
    return file;
  }
}
