package com.belnotra.unzip;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import host.Host;
import host.Payload;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UnzipActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theScreenShowsFreeSpace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.boot();
        ShadowStatFs.registerStats(Host.STORAGE, 1 << 20, 1 << 19, 1 << 19);
        Payload.ship(temp.newFolder("assets"));
        UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
        assertEquals(app.getString(R.string.game_space) + " / 当前剩余2.0G ",
                ((TextView) activity.findViewById(R.id.tv_space)).getText().toString());
    }
}
