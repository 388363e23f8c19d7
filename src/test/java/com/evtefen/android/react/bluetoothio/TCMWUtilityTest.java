/*
 * Checks the utility module under Robolectric: resolving a display name from a content or file
 * URL, sharing a local file as an ACTION_VIEW intent through the FileProvider, and answering
 * canOpenUrl. setUp clears FileProvider's cached roots, builds an activity and hands it to the
 * React context via onHostResume, then writes report.txt into the app's files directory. The
 * sharing tests read the started intent from that activity's shadow.
 */
package com.evtefen.android.react.bluetoothio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TCMWUtilityTest {
  static final String ProviderUri = "content://com.evtefen.android.react.bluetoothio.provider/files/";

  Application m_application = RuntimeEnvironment.getApplication();
  TrackerHost m_host;
  Activity m_activity;
  String m_reportUrl;

  @Before
  public void setUp() throws Exception {
    // FileProvider keeps the roots it has read in a static cache, and each test has a files
    // directory of its own.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
    m_host = new TrackerHost();
    m_activity = Robolectric.buildActivity(Activity.class).setup().get();
    m_host.context.onHostResume(m_activity);
    File report = new File(m_application.getFilesDir(), "report.txt");
    Files.write(report.toPath(), "report".getBytes());
    // A file URL of the absolute path inside the files directory; the tests expect it to map to
    // ProviderUri + "report.txt".
    m_reportUrl = "file://" + report.getPath();
  }

  void addTextViewer() throws Exception {
    // The shadow PackageManager resolves no viewer until one is added; this VIEW filter for
    // text/plain in the DEFAULT category makes report.txt resolvable.
    ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
    shadowOf(m_application.getPackageManager()).addActivityIfNotPresent(viewer);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("text/plain");
    shadowOf(m_application.getPackageManager()).addIntentFilterForActivity(viewer, filter);
  }

  Object canOpen(String url) {
    // The tests rely on the callback running before the call returns; the array lets the lambda
    // store the value, and null means no callback ran.
    Object[] result = new Object[1];
    m_host.utility.canOpenUrl(url, value -> result[0] = value);
    return result[0];
  }

  @Test
  public void getContentResolverGivesTheDisplayName() {
    Object[] name = new Object[1];
    m_host.utility.getContentResolver(ProviderUri + "report.txt", value -> name[0] = value);
    assertEquals("report.txt", name[0]);

    // A file URL outside the provider still yields its last path segment.
    m_host.utility.getContentResolver("file:///sdcard/logs/track.log", value -> name[0] = value);
    assertEquals("track.log", name[0]);
  }

  @Test
  public void shareLocalFileViewsItThroughTheProvider() throws Exception {
    addTextViewer();
    WritableMap options = Arguments.createMap();
    options.putString("url", m_reportUrl);
    options.putString("title", "Report");
    options.putString("message", "Today's report");
    m_host.utility.shareLocalFile(options);

    Intent intent = shadowOf(m_activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(ProviderUri + "report.txt", intent.getData().toString());
    assertEquals("text/plain", intent.getType());
    // The flag grants the viewer read access to the content URI.
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("Report", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Today's report", intent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void shareLocalFileStartsNothingWithoutUrlOrViewer() {
    m_host.utility.shareLocalFile(Arguments.createMap());
    WritableMap options = Arguments.createMap();
    options.putString("url", m_reportUrl);
    // The first call has no url, this one no registered viewer, and neither may start an activity.
    m_host.utility.shareLocalFile(options);
    assertNull(shadowOf(m_activity).getNextStartedActivity());
  }

  @Test
  public void canOpenUrlNeedsAViewerAndAProviderPath() throws Exception {
    assertEquals(false, canOpen(m_reportUrl));
    addTextViewer();
    assertEquals(true, canOpen(m_reportUrl));
    // Even with a viewer, a path outside the files directory gives false, as does a mailto URL.
    assertEquals(false, canOpen("file:///sdcard/logs/report.txt"));
    assertEquals(false, canOpen("mailto:someone@example.com"));
  }
}
