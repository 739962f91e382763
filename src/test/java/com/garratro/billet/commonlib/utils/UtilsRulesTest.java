package com.garratro.billet.commonlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class UtilsRulesTest {
    @Test
    public void cardNumbersMustPassTheLuhnCheck() {
        assertTrue(ViewUtils.isValidPan("4111 1111 1111 1111"));
        assertFalse(ViewUtils.isValidPan("4111 1111 1111 1112"));
        assertFalse(ViewUtils.isValidPan("4111"));
    }

    @Test
    public void aConfirmDialogRunsCancelOnlyWhenClosedWithoutConfirming() {
        List<String> runs = new ArrayList<>();
        AlertDialog dialog = ViewUtils.showConfirmDialog(RuntimeEnvironment.getApplication(), "t", "m", "OK", 0,
                () -> runs.add("ok"), () -> runs.add("cancel"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("ok"), runs);

        ViewUtils.showDialog(RuntimeEnvironment.getApplication(), "t", "m", "OK", 0,
                () -> runs.add("ok"), () -> runs.add("cancel")).cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("ok", "cancel"), runs);
    }

    @Test
    public void languageNamesMapBackToTheirCodes() {
        for (String name : DateFormatUtils.getLocaleItems()) {
            assertEquals(name, DateFormatUtils.toLocaleItem(DateFormatUtils.toLocaleCode(name)));
        }
        assertEquals("English", DateFormatUtils.getLanguageName("en"));
        assertEquals("bg", DateFormatUtils.getLocaleCode(DateFormatUtils.getLanguageName("bg")));
    }
}
