// Small replacement of RainbowVis-Java's exception (the library is not on Maven): a spectrum needs two or more colours.
package rainbowvis;

public class HomogeneousRainbowException extends Exception {
    public HomogeneousRainbowException(String message) {
        super(message);
    }
}
