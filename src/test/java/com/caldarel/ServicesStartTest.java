/*
 * Checks, for each listed service class, that the manifest declares it and that it can be created
 * and destroyed. The declaration is found by resolving an explicit intent through the package
 * manager.
 */
package com.caldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServicesStartTest {

  @Test
  public void eachServiceIsDeclaredInTheManifestAndStarts() {
    Application app = RuntimeEnvironment.getApplication();
    for (Class<? extends Service> serviceClass : Arrays.asList(
        Audioplayer_1603999042_1e69dcff38_PlaylistManager.class, AudioCacheService.class, AudioCacheLoader.class,
        AudioCacheSaver.class, AudioCacheUpdater.class, FileDownloader.class)) {
      Intent intent = new Intent(app, serviceClass);
      // resolveService returns null when no declaration matches, and the assertion message then
      // names the missing class.
      ResolveInfo declared = app.getPackageManager().resolveService(intent, 0);
      assertNotNull(serviceClass.getName(), declared);
      assertEquals(serviceClass.getName(), declared.serviceInfo.name);
      // Any exception thrown from onCreate or onDestroy fails the test.
      Robolectric.buildService(serviceClass, intent).create().destroy();
    }
  }
}
