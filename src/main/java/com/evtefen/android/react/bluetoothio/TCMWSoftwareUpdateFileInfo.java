/*
 * Holds the details of one software update file: its absolute path, a major, minor and revision
 * version that the constructor sets to 0, and a destination path that starts empty. The fields are
 * package-visible, so same-package code can set them directly, while the public methods only read
 * them.
 */
package com.evtefen.android.react.bluetoothio;

public class TCMWSoftwareUpdateFileInfo {
  private static final String TAG = "TCMWSoftwareUpdateFileInfo";

  TCMWSoftwareUpdateFileInfo(String filePath) {
    m_absoluteFilePath = filePath;
    m_versionNumberMajor = 0;
    m_versionNumberMinor = 0;
    m_versionNumberRevison = 0;
    m_destinationFilePath = "";
  }

  public String absoluteFilePath() { return m_absoluteFilePath; }
  public int versionNumberMajor() { return m_versionNumberMajor; }
  public int versionNumberMinor() { return m_versionNumberMinor; }
  public int versionNumberRevison(){ return m_versionNumberRevison; }
  public String destinationFilePath() { return m_destinationFilePath; }

  String m_absoluteFilePath;
  int m_versionNumberMajor;
  int m_versionNumberMinor;
  int m_versionNumberRevison;
  String m_destinationFilePath;
}
