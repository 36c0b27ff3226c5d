// Small replacement of RainbowVis-Java's Rainbow (the library is not on Maven): maps a number range onto a
// spectrum of two or more colours, linear in RGB between neighbouring colours.
package rainbowvis;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Rainbow {
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        String[] pairs = {"black", "000000", "white", "ffffff", "red", "ff0000", "green", "00ff00", "blue", "0000ff",
                "yellow", "ffff00", "orange", "ffa500", "purple", "800080", "cyan", "00ffff", "magenta", "ff00ff",
                "gray", "808080", "grey", "808080"};
        for (int i = 0; i < pairs.length; i += 2) {
            NAMES.put(pairs[i], pairs[i + 1]);
        }
    }

    private int[][] colours = {{0xff, 0, 0}, {0xff, 0xff, 0}, {0, 0xff, 0}, {0, 0, 0xff}};
    private double minNum = 0;
    private double maxNum = 100;

    /** Sets the colours (hex "rrggbb", "#rrggbb" or a colour name), from the low end to the high end. */
    public void setSpectrum(String... spectrum) throws HomogeneousRainbowException, InvalidColourException {
        if (spectrum.length < 2) {
            throw new HomogeneousRainbowException("Rainbow must have two or more colours.");
        }
        int[][] parsed = new int[spectrum.length][];
        for (int i = 0; i < spectrum.length; i++) {
            parsed[i] = parse(spectrum[i]);
        }
        colours = parsed;
    }

    public void setNumberRange(double minNumber, double maxNumber) {
        minNum = minNumber;
        maxNum = maxNumber;
    }

    /** Returns the colour at the number as "rrggbb"; numbers outside the range take the end colours. */
    public String colourAt(double number) {
        double range = maxNum - minNum;
        double t = range == 0 ? 0 : (number - minNum) / range;
        t = Math.max(0, Math.min(1, t)) * (colours.length - 1);
        int segment = Math.min((int) t, colours.length - 2);
        double f = t - segment;
        int[] a = colours[segment];
        int[] b = colours[segment + 1];
        StringBuilder hex = new StringBuilder();
        for (int c = 0; c < 3; c++) {
            hex.append(String.format(Locale.US, "%02x", (int) Math.round(a[c] + (b[c] - a[c]) * f)));
        }
        return hex.toString();
    }

    private static int[] parse(String colour) throws InvalidColourException {
        String hex = colour == null ? null : colour.trim().toLowerCase(Locale.US);
        if (hex != null && NAMES.containsKey(hex)) {
            hex = NAMES.get(hex);
        } else if (hex != null && hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex == null || !hex.matches("[0-9a-f]{6}")) {
            throw new InvalidColourException(colour + " is not a valid colour.");
        }
        int v = Integer.parseInt(hex, 16);
        return new int[]{v >> 16 & 0xff, v >> 8 & 0xff, v & 0xff};
    }
}
