/*
 * Paints small charts and checks pixels and computed positions: a radial gauge with one range and
 * a needle, a logarithmic axis, and an x/y chart context's legend height and value-to-screen
 * mapping. radial builds the gauge state and one target, then paints through RadialChartPainter
 * onto a 300 by 300 RGB image. Untouched pixels of that image stay black, so black at a point
 * means nothing was drawn there.
 */
package render.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import app.builders.PaintTarget;
import app.builders.SeriesData;
import app.builders.state.PaintState;
import app.charts.builders.settings.PlotSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ChartsTest {

    private static BufferedImage radial(boolean visible) {
        return radial(visible, "g");
    }

    private static BufferedImage radial(boolean visible, String title, String... tickLabels) {
        PaintState gauge = new PaintState();
        gauge.firstRangeEnd = 0.5;
        gauge.firstRangeColor = Color.GREEN;
        gauge.tickLabels = tickLabels;
        // One zero position for each tick label keeps the two arrays the same length.
        gauge.tickPositions = new double[tickLabels.length];
        PaintTarget target = new PaintTarget();
        target.title = title;
        target.value = 0.6;
        target.fillColor = Color.BLUE;
        target.visible = visible;
        ChartContext<PaintState, PaintTarget> context = Charts.radialContext(gauge, null, Map.of("g", target), 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        new RadialChartPainter<>(context).paint(Charts.KEY, (long) Charts.MID, g);
        g.dispose();
        return image;
    }

    @Test
    void radialChartPutsRangeOnItsArcAndNeedleAtTheValue() {
        BufferedImage image = radial(true);
        // the first range runs over the left of the ring; the needle at 0.6 of 270 degrees points up right
        assertEquals(Color.GREEN.getRGB(), image.getRGB(25, 150));
        assertNotEquals(Color.BLACK.getRGB(), image.getRGB(174, 102));
        // A hidden target leaves the needle's pixel black.
        assertEquals(Color.BLACK.getRGB(), radial(false).getRGB(174, 102));
    }

    @Test
    void radialChartWithEmptyTitleOrTickLabelStillDrawsItsNeedle() {
        for (String title : new String[] {"", null}) {
            assertNotEquals(Color.BLACK.getRGB(), radial(true, title).getRGB(174, 102));
        }
        assertNotEquals(Color.BLACK.getRGB(), radial(true, "g", "").getRGB(174, 102));
    }

    @Test
    void logAxisPlacesTicksByDecade() {
        Axis axis = new Axis(null, Axis.Alignment.X, null, 1, 1000, true, 3);
        axis.bounds = new java.awt.geom.Rectangle2D.Double(0, 0, 300, 0);
        // On a log scale 100 lies two decades into a three-decade range from 1 to 1000, so it maps
        // to 2/3 of 300, which is 200.
        assertEquals(200, axis.position(100, 300), 1e-9);
        List<Double> positions = axis.getTicks().getPositions();
        // Rounding removes the floating error of the logarithms before comparing against the
        // decades 1, 10, 100 and 1000 at 0, 100, 200 and 300.
        assertEquals(List.of(0.0, 100.0, 200.0, 300.0), positions.stream().map(p -> (double) Math.round(p)).toList());
        assertEquals(10, axis.getTicks().getValues().get(1), 1e-9);
        // With minimum and maximum both 3, the range is empty, and the value is expected in the
        // middle: 50 of 100.
        assertEquals(50, new Axis(null, Axis.Alignment.Y, null, 3, 3, false, 1).position(3, 100), 1e-9);
    }

    @Test
    void legendHasAnEntryPerVisibleSeriesAndContextMapsValuesIntoThePlot() {
        Map<String, SeriesData> series = new LinkedHashMap<>();
        for (String name : new String[] {"a", "b", "c"}) {
            SeriesData data = new SeriesData();
            data.title = name;
            series.put(name, data);
        }
        series.get("c").visible = false;
        PlotSettings settings = new PlotSettings();
        ChartContext<PlotSettings, SeriesData> context = Charts.context(settings, "t", series,
                new double[] {0, 10}, new double[] {0, 100}, false, false, 400, 300);
        // Each legend entry is as tall as the 20-pixel symbol minimum plus spacing. With a spacing
        // of 5, the two visible series give 2 × 25 + 5 = 55, and the hidden c adds nothing.
        double entry = 20 + settings.getSpacing();
        assertEquals(2 * entry + settings.getSpacing(), context.getLegend().getBounds(1, (byte) 1, 1).getHeight(), 1e-9);
        java.awt.geom.Rectangle2D plot = context.getPlotArea().getBounds(1, (byte) 1, 1);
        // 5 is the middle of the x range 0 to 10, so it maps to the plot's centre.
        assertEquals(plot.getCenterX(), context.toScreenX('\1', 1, 5, 1), 1e-9);
        // Screen y grows downward, so the y minimum 0 maps to the plot's bottom edge.
        assertEquals(plot.getMaxY(), context.toScreenY('\1', 0, '\1', 1), 1e-9);
        // a value outside the range lands outside the plot
        assertEquals(plot.getY() - plot.getHeight(), context.toScreenY('\1', 200, '\1', 1), 1e-9);
    }
}
