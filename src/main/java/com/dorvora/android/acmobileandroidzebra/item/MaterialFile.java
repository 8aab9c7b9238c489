/*
 * Represents a material file kept on the device and exposes it through a FileProvider content URI
 * under the app's files/materials directory.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;

import java.io.File;

public class MaterialFile {

  private String id;
  private String url;
  private String fileName;

  public MaterialFile(String id, String url, String fileName) {
    this.id = id;
    this.url = url;
    this.fileName = fileName;
  }

  public String getUrl() {
    return this.url;
  }

  public String getMimeType() {
    return getUrl();
  }

  /**
   * Gives the same result as getFileUri.
   */
  public Uri getUri(Context context) {
    return getFileUri(context);
  }

  /**
   * Builds <filesDir>/materials/ plus the name FileUtil.getFileName returns for fileName, then
   * asks FileProvider for a content URI under the fixed authority string; that path must be
   * covered by the provider's configured paths, or getUriForFile throws IllegalArgumentException.
   * Returns null when CampusUtils reports the context as not alive.
   */
  public Uri getFileUri(Context context) {
    if (CampusUtils.isContextAlive(context)) {
      String basepath = context.getFilesDir().getPath() + "/materials/";
      String name = FileUtil.getFileName(this.fileName);

      return FileProvider.getUriForFile(context, "com.dorvora.cached_file", new File(basepath, name));
    }
    return null;
  }
}
