/*
 * Gives JS file helpers built on Android content and intent APIs: finding a display name for a
 * URL, opening a local file in another app, and checking ahead whether that open would find a
 * handler. The open and the check build the same ACTION_VIEW intent, with a FileProvider content
 * URI and a MIME type taken from the path's last dot-separated segment. The check matches the open
 * only while both keep building that intent the same way.
 */
package com.evtefen.android.react.bluetoothio;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;

public class TCMWUtility extends ReactContextBaseJavaModule  {
  private static final String TAG = TCMWUtility.class.getSimpleName();
   private static final boolean D = DebugHelper.isDebug();
  private final ReactApplicationContext m_reactContext;
   void DbgLog(String message) {
     if (D) {
       Log.d(TAG, message);
     }
   }

  public TCMWUtility(ReactApplicationContext reactContext) {
    super(reactContext);
    m_reactContext = reactContext;
  }

  @Override
  public String getName() {
    return TAG;
  }

  @ReactMethod
  public void getContentResolver(String contentUrl, Promise promise) {
    DbgLog(String.format("getContentResolver contentUrl: %s", contentUrl));
    Uri uri = Uri.parse(contentUrl);
    // query returns null when no provider answers the URI, and the name then comes from the path
    // below.
    Cursor returnCursor = m_reactContext.getContentResolver().query(uri, null, null, null, null);
    String displayName = null;

    if (returnCursor != null) {
      try {
        if (returnCursor.moveToFirst()) {
          // Only the first row is read, and only its DISPLAY_NAME column.
          displayName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
      } finally {
          // The finally closes the cursor even when reading the column throws.
          returnCursor.close();
      }
    }

    // Fallback to the last path segment: /storage/logs/track.gpx gives track.gpx, and a path with
    // no slash is used whole.
    if (displayName == null) {
      displayName = uri.getPath();
      int cut = displayName.lastIndexOf('/');
      if (cut != -1) {
        displayName = displayName.substring(cut + 1);
      }
    }
    promise.resolve(displayName);
  }

  @ReactMethod
  public void shareLocalFile(ReadableMap options) {
     String url = "";
     try {
        if (!options.hasKey("url")) {
           throw new IllegalArgumentException("url not found");
        }
         url = options.getString("url");
         Uri uri = Uri.parse(url);
         // Splitting on dots: /files/report.v2.csv gives three segments and the extension csv,
         // while a path with no dot gives one segment and an empty extension.
         String[] segments = uri.getPath().split("\\.");

         String extension = "";
         if (segments.length >= 2) {
          // file has one or more extensions
          extension = segments[segments.length-1];
         }

         MimeTypeMap mime = MimeTypeMap.getSingleton();
         // An unknown or empty extension yields null here, and the intent then goes out without a
         // MIME type.
         String type = mime.getMimeTypeFromExtension(extension);
         File file = new File(uri.getPath());
         // FileProvider needs this authority to match a provider declared in the app manifest;
         // getUriForFile throws IllegalArgumentException for a file outside its configured paths.
         String authstrg = m_reactContext.getApplicationContext().getPackageName() + ".provider";
         Uri contentUri = FileProvider.getUriForFile(m_reactContext, authstrg, file);
         Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.setDataAndType(contentUri, type);
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         // READ_URI_PERMISSION lets the app that receives the intent read the content URI for this
         // file.
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

         if (options.hasKey("title")) {
             intent.putExtra(Intent.EXTRA_SUBJECT, options.getString("title"));
         }

         if (options.hasKey("message")) {
             intent.putExtra(Intent.EXTRA_TEXT, options.getString("message"));
         }

         // With no current activity, or no app that handles the intent, the method returns after a
         // debug log, and JS gets no signal either way.
         Activity currentActivity = getCurrentActivity();
         if (currentActivity == null) {
             DbgLog(String.format("No activity available to handle action: %s", url));
             return;
         }

         if (intent.resolveActivity(currentActivity.getPackageManager()) == null) {
             DbgLog(String.format("No Intent available to handle action: %s", url));
             return;
         }
         currentActivity.startActivity(intent);

     } catch (IllegalArgumentException e) {
       // A missing url and FileProvider path errors end here and are only logged.
       Log.e(TAG, String.format("IllegalArgumentException shareLocalFile: %s", url), e);

     } catch (Exception e) {
       Log.e(TAG, String.format("Unexpected exception shareLocalFile: %s", url), e);
       e.printStackTrace();
       // Any other failure is rethrown as IllegalArgumentException and leaves the method.
       throw new IllegalArgumentException(String.format("Unexpected exception shareLocalFile: %s", e.getMessage()));
     }
  }

   @ReactMethod
   public void canOpenUrl(String url, Promise promise) {
     try {
       Uri uri = Uri.parse(url);
       String[] segments = uri.getPath().split("\\.");
       String extension = "";

       if (segments.length >= 2) {
         extension = segments[segments.length-1];
       }

       MimeTypeMap mime = MimeTypeMap.getSingleton();
       String type = mime.getMimeTypeFromExtension(extension);
       File file = new File(uri.getPath());
       String authstrg = m_reactContext.getApplicationContext().getPackageName() + ".provider";
       // Builds the same intent as shareLocalFile, but only to test whether it can be handled.
       Uri contentUri = FileProvider.getUriForFile(m_reactContext, authstrg, file);
       Intent intent = new Intent(Intent.ACTION_VIEW);
       intent.setDataAndType(contentUri, type);
       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

       Activity currentActivity = getCurrentActivity();
       if (currentActivity == null) {
         promise.resolve(false);
         return;
       }

       if (intent.resolveActivity(currentActivity.getPackageManager()) == null) {
         promise.resolve(false);
         return;
       }

       // Resolves true only when an activity exists and some app handles the intent; every other
       // path, exceptions included, resolves false.
       promise.resolve(true);

     } catch (IllegalArgumentException e) {
       Log.e(TAG, String.format("IllegalArgumentException shareLocalFile: %s", url), e);
       promise.resolve(false);

     } catch (Exception e) {
       Log.e(TAG, String.format("Unexpected exception shareLocalFile: %s", url), e);
       e.printStackTrace();
       promise.resolve(false);
     }
   }
}
