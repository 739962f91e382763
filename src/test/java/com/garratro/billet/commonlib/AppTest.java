package com.garratro.billet.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.model.settings.ClientSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class AppTest {
    @Test
    public void onCreateOpensTheStoreAndTheConfigLoads() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(App.getRequestQueue());
        // onCreate logged its start into the store
        assertEquals(1, App.getBoxStore().boxFor(AuditEvent.class).count());
        assertEquals("https://localhost:8443", ClientSettings.getInstance().getHostUrl());
        // the configured branding names drawables that the app ships
        ImageView logo = new ImageView(RuntimeEnvironment.getApplication());
        ClientSettings.getInstance().setBrandingImage(logo, ClientSettings.getInstance().getLogo());
        assertNotNull(logo.getDrawable());
    }
}
