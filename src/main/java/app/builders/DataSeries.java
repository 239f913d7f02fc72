package app.builders;

import app.charts.builders.render.elements.Element;

/** A series drawn by a texture layer, in one of its target modes. */
public class DataSeries extends Element {

    public enum TargetMode { MODE_F, MODE_G }
}
