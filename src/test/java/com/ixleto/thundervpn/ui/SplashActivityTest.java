package com.ixleto.thundervpn.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixleto.thundervpn.AppTestBase;
import com.ixleto.thundervpn.data.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void launcherIntentFindsDomainAndOpensLogin() {
        grantPermissions();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent[] next = {null};
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(LoginActivity.class.getName(), started(next[0]));
        assertEquals(DOMAIN, AppPrefs.getDomain());
    }
}
