/*
 * Checks that SettingsDataSource's shared instance keeps the flags it is given and that
 * deleteSettingsData resets them to defaults: logged in false, beep sound and auto scan true.
 */
package com.fendatro.databases;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsDataSourceTest {

    @Test
    public void flagsAreStoredAndResetToDefaults() {
        SettingsDataSource settings = SettingsDataSource.sharedInstance(RuntimeEnvironment.getApplication());
        // Clearing first keeps flags left by earlier tests on the shared instance from skewing the
        // starting state.
        settings.deleteSettingsData();
        assertFalse(settings.isUserLoggedIn());

        settings.setUserLoggedIn(true);
        settings.setBeepSoundEnabled(false);
        assertTrue(settings.isUserLoggedIn());
        assertFalse(settings.isBeepSoundEnabled());
        assertTrue(settings.isAutoScanEnabled());

        settings.deleteSettingsData();
        assertFalse(settings.isUserLoggedIn());
        assertTrue(settings.isBeepSoundEnabled());
    }
}
