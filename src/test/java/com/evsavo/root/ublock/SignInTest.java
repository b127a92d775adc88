package com.evsavo.root.ublock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void launcherWithNobodySignedInOpensLogin() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evsavo.root.ublock");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(Loading.class, launcher);
        Activity loading = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(loading).getNextStartedActivity();
        System.out.println("Started " + launch.getComponent().getClassName() + ", which opened " + next.getComponent().getClassName());
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }
}
