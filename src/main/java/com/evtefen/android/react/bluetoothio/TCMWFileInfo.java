/*
 * Resolves the path that JS gives once, in the constructor, into a path with no scheme and a flag
 * for assets, and the other methods work only from those two values. The size comes from the file
 * system for a plain path and from the asset manager for an asset; try-with-resources closes the
 * opened descriptor.
 */
package com.evtefen.android.react.bluetoothio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * A file to upload, named as JS gives it: a plain or "file://" path, or a "bundle-assets://" path
 * into the app's assets.
 */
public class TCMWFileInfo {
  private static final String TAG = "TCMWFileInfo";
  private static final String FileScheme = "file://";
  private static final String AssetsScheme = "bundle-assets://";

  private final Context m_context;
  private final String m_pathRaw;
  private final String m_path;
  private final boolean m_isAsset;

  public TCMWFileInfo(String pathRaw, Context context) {
    m_context = context;
    m_pathRaw = pathRaw;
    m_isAsset = pathRaw.startsWith(AssetsScheme);
    if (m_isAsset) {
      m_path = pathRaw.substring(AssetsScheme.length());
    } else if (pathRaw.startsWith(FileScheme)) {
      m_path = pathRaw.substring(FileScheme.length());
    } else {
      m_path = pathRaw;
    }
  }

  public String pathRaw() { return m_pathRaw; }
  public String path() { return m_path; }
  public boolean isAsset() { return m_isAsset; }

  // "logs/notes.txt" gives "notes.txt".
  public String name() {
    // With no slash, lastIndexOf gives -1, so adding 1 takes the whole path as the name.
    return m_path.substring(m_path.lastIndexOf('/') + 1);
  }

  // "notes.txt" gives "txt"; a name without a dot gives "".
  public String extension() {
    String name = name();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  public long sizeBytes() {
    if (!m_isAsset) {
      // File.length() gives 0 for a path that does not exist, the same value the asset branch
      // returns when the open fails.
      return new File(m_path).length();
    }
    try (AssetFileDescriptor assetFileDescriptor = m_context.getAssets().openFd(m_path)) {
      return assetFileDescriptor.getLength();
    } catch (IOException e) {
      Log.e(TAG, String.format("Cannot open asset: %s", m_path), e);
      return 0;
    }
  }
}
