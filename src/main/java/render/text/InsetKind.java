package render.text;

/** How a marker sizes its legend symbol. */
public class InsetKind {
    public enum KINDS { fixed, wide }
}
