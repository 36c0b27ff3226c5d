/*
 * Checks that RainbowManager turns a score from 0 to 100 into a hex colour along a red, yellow,
 * green spectrum, holding the end colour for scores above 100, and that setSpectrum rejects a name
 * that is not a colour.
 */
package com.talsadex.therapist.manager;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rainbowvis.InvalidColourException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RainbowManagerTest {

    @Test
    public void scoreMapsOntoRedYellowGreen() throws Exception {
        RainbowManager rainbowManager = new RainbowManager();
        rainbowManager.setSpectrum("red", "yellow", "green");
        assertEquals("#ff0000", rainbowManager.colorAt(0f));
        assertEquals("#ffff00", rainbowManager.colorAt(50f));
        // Worked value: 75 lies halfway from yellow to green, so the red channel falls from ff to
        // 80, because 255 / 2 = 127.5 rounds to 128.
        assertEquals("#80ff00", rainbowManager.colorAt(75f));
        assertEquals("#00ff00", rainbowManager.colorAt(100f));
        assertEquals("#00ff00", rainbowManager.colorAt(130f));
        // For 25, halfway from red to yellow, green rises to 80; Color.parseColor makes the
        // comparison one of integers rather than of strings.
        assertEquals(Color.rgb(0xff, 0x80, 0), Color.parseColor(rainbowManager.colorAt(25f)));
        try {
            rainbowManager.setSpectrum("red", "not-a-colour", "green");
            fail();
        } catch (InvalidColourException expected) {
        }
    }
}
