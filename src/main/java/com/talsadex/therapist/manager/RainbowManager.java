package com.talsadex.therapist.manager;

import rainbowvis.HomogeneousRainbowException;
import rainbowvis.InvalidColourException;
import rainbowvis.Rainbow;

/**
 * Maps a score from 0 to 100 onto a colour spectrum, e.g. red-yellow-green for episode cards.
 */
public class RainbowManager {

    private final Rainbow rainbow = new Rainbow();

    public RainbowManager() {
        rainbow.setNumberRange(0, 100);
    }

    /**
     * Colours run from the low end to the high end; each is a name or a hex value.
     */
    public void setSpectrum(String lowColour, String middleColour, String highColour) throws HomogeneousRainbowException, InvalidColourException {
        rainbow.setSpectrum(lowColour, middleColour, highColour);
    }

    /**
     * @return the colour at the value as "#rrggbb", ready for Color.parseColor
     */
    public String colorAt(float value) {
        return "#" + rainbow.colourAt(value);
    }
}
