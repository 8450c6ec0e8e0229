/*
 * Checks under Robolectric that every generated R id resolves back to a resource with the same
 * type and name. It also checks that the manifest requests INTERNET and points its label, icon,
 * theme and game mode meta-data at those ids.
 */
package com.tellefen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyIdNamesItsResourceAndTheManifestUsesThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        int fields = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getFields()) {
                // Each nested R class is a resource type, and each of its fields must map back to
                // package:type/name.
                assertEquals("com.tellefen.client:" + type.getSimpleName() + "/" + f.getName(),
                        res.getResourceName(f.getInt(null)));
                fields++;
            }
        }
        // Exactly seven ids exist, so adding or removing a resource changes this count.
        assertEquals(7, fields);
        assertEquals("Tellefen", res.getString(R.string.app_name));
        // Without GET_META_DATA, metaData stays null and the last check would fail.
        PackageInfo p = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
        assertTrue(Arrays.asList(p.requestedPermissions).contains(Manifest.permission.INTERNET));
        ApplicationInfo a = p.applicationInfo;
        assertEquals(R.string.app_name, a.labelRes);
        assertEquals(R.mipmap.ic_launcher, a.icon);
        assertEquals(R.style.AppTheme, a.theme);
        assertEquals(R.xml.game_mode_config, a.metaData.getInt("android.game_mode_config"));
    }
}
