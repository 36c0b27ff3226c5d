// Small replacement of RainbowVis-Java's exception (the library is not on Maven): a colour that is neither hex nor a known name.
package rainbowvis;

public class InvalidColourException extends Exception {
    public InvalidColourException(String message) {
        super(message);
    }
}
