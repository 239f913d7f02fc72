/*
 * Keeps the settings of a radial chart as public mutable fields with defaults, on top of
 * PathSegment's shared settings, each read back by a getter that returns it unchanged. Three
 * colour bands each take a start, an end and a colour, and all their bounds default to 0. Tick
 * positions and tick labels are two separate arrays that both start empty.
 */
package app.builders.state;

import app.charts.builders.settings.PathSegment;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;

/** Settings of a radial chart: its ranges, ticks, fonts and needle. */
public class PaintState extends PathSegment {

    public double scale = 0.9;
    public boolean square = true;
    /**
     * PaintTarget's value runs from 0 to 1 of this sweep, so with the default 270 a value of 0.5
     * sits 135 along it.
     */
    public double sweepAngle = 270;
    public double ringThickness = 0.15;
    public int labelPadding = 5;
    public boolean showTicks = true;
    public boolean showTickLabels = true;
    /**
     * These start as empty arrays, not null, so a loop over them draws no ticks rather than
     * throwing a NullPointerException.
     */
    public double[] tickPositions = {};
    public String[] tickLabels = {};
    /**
     * With start and end both 0, a band has zero width until its bounds are set.
     */
    public double firstRangeStart = 0;
    public double firstRangeEnd = 0;
    public Color firstRangeColor = Color.GREEN;
    public double secondRangeStart = 0;
    public double secondRangeEnd = 0;
    public Color secondRangeColor = Color.ORANGE;
    public double thirdRangeStart = 0;
    public double thirdRangeEnd = 0;
    public Color thirdRangeColor = Color.RED;
    /**
     * These are separate from FontStyle's tickColor and tickStroke, because this class extends
     * PathSegment and not FontStyle.
     */
    public Color tickColor = Color.DARK_GRAY;
    public Stroke tickStroke = new BasicStroke(1f);
    /**
     * Tick labels use 12-point plain sans-serif; the value uses 14-point bold.
     */
    public Font labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    public Font valueFont = new Font(Font.SANS_SERIF, Font.BOLD, 14);
    public Color textColor = Color.BLACK;
    public boolean showTitle = true;
    public boolean showValue = true;
    /**
     * No default here, so getValueFormat returns null until a format is set.
     */
    public String valueFormat;
    public double needleLength = 0.8;
    public double needleWidth = 5;
    public double needleBase = 0.05;
    /**
     * The only boolean declared in this class that defaults to false.
     */
    public boolean showNeedleLabel = false;

    public double getScale() {
        return scale;
    }

    public boolean isSquare() {
        return square;
    }

    public double getSweepAngle() {
        return sweepAngle;
    }

    public double getRingThickness() {
        return ringThickness;
    }

    public int getLabelPadding() {
        return labelPadding;
    }

    public boolean isShowTicks() {
        return showTicks;
    }

    public boolean isShowTickLabels() {
        return showTickLabels;
    }

    public double[] getTickPositions() {
        return tickPositions;
    }

    public String[] getTickLabels() {
        return tickLabels;
    }

    public double getFirstRangeStart() {
        return firstRangeStart;
    }

    public double getFirstRangeEnd() {
        return firstRangeEnd;
    }

    public Color getFirstRangeColor() {
        return firstRangeColor;
    }

    public double getSecondRangeStart() {
        return secondRangeStart;
    }

    public double getSecondRangeEnd() {
        return secondRangeEnd;
    }

    public Color getSecondRangeColor() {
        return secondRangeColor;
    }

    public double getThirdRangeStart() {
        return thirdRangeStart;
    }

    public double getThirdRangeEnd() {
        return thirdRangeEnd;
    }

    public Color getThirdRangeColor() {
        return thirdRangeColor;
    }

    public Color getTickColor() {
        return tickColor;
    }

    public Stroke getTickStroke() {
        return tickStroke;
    }

    public Font getLabelFont() {
        return labelFont;
    }

    public Font getValueFont() {
        return valueFont;
    }

    public Color getTextColor() {
        return textColor;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public boolean isShowValue() {
        return showValue;
    }

    public String getValueFormat() {
        return valueFormat;
    }

    public double getNeedleLength() {
        return needleLength;
    }

    public double getNeedleWidth() {
        return needleWidth;
    }

    public double getNeedleBase() {
        return needleBase;
    }

    public boolean isShowNeedleLabel() {
        return showNeedleLabel;
    }
}
