/*
 * Checks that a four-digit keypad hands a completed PIN to its listener exactly once, and that it
 * ignores keys while input is off or once the PIN is full.
 */
package com.garratro.billet.commonlib.control;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class PinKeypadNewTest {
    /**
     * Searches the whole view tree depth-first and clicks every button whose text equals the key,
     * whether it is shown or not.
     */
    private static void press(View view, String key) {
        if (view instanceof Button && key.contentEquals(((Button) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                press(((ViewGroup) view).getChildAt(i), key);
            }
        }
    }

    @Test
    public void theDigitThatCompletesThePinHandsItOnOnce() {
        PinKeypadNew keypad = new PinKeypadNew(RuntimeEnvironment.getApplication());
        List<String> ready = new ArrayList<>();
        keypad.setPinSize(4);
        keypad.setOnReadyListener(ready::add);

        // Trace: "12", then 3 gives "123", delete gives "12", 9 is dropped while input is off, and
        // 4 gives "124", which is still one digit short of four.
        keypad.setPin("12");
        press(keypad, "3");
        press(keypad, PinKeypadNew.DELETE_KEY);
        keypad.setInputEnabled(false);
        press(keypad, "9");
        keypad.setInputEnabled(true);
        press(keypad, "4");
        assertEquals(new ArrayList<String>(), ready);
        // 5 completes "1245" and triggers the one call to the listener; 6 arrives after the PIN is
        // full and changes neither the PIN nor the list.
        press(keypad, "5");
        press(keypad, "6");

        assertEquals(List.of("1245"), ready);
        assertEquals("1245", keypad.getPin());
    }
}
