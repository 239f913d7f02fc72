package app.builders.core.data;

/**
 * An entry of built data.
 */
public class DataEntry {
}
