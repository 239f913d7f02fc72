/*
 * FontStyle settings under another type name, with no members added.
 */
package app.builders.state;

public class RenderState extends FontStyle {
}
