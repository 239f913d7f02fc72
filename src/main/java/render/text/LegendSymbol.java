package render.text;

/** How a legend entry sizes its symbol. */
public class LegendSymbol {
    public enum Type { FIXED, SIZED }
}
