/*
 * Builds two series and draws three charts from them, each into its own 400 by 300 PNG file: a
 * line chart with two attached lines, a scatter chart and a radial gauge with one target. The draw
 * method runs each painting job on a fresh image. If the painters fail, the error is printed, and
 * the file is still written with whatever was drawn before the failure.
 */
package render.example;

import app.builders.PaintTarget;
import app.builders.Plot;
import app.builders.SeriesData;
import app.builders.state.PaintState;
import app.charts.builders.settings.PlotSettings;
import render.text.ChartContext;
import render.text.Charts;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/** Draws a line, a scatter and a radial chart from a few series into PNG files. */
public final class ChartsExample {

    private ChartsExample() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, SeriesData> series = new LinkedHashMap<>();
        // The sizes array is built from the length of x, so each series' y array matches its x
        // array here: four points for a, three for b.
        series.put("a", series("a", new double[] {1, 2, 3, 4}, new double[] {2, 5, 3, 8}, Color.BLUE));
        series.put("b", series("b", new double[] {1.5, 2.5, 3.5}, new double[] {6, 1, 4}, Color.RED));
        PlotSettings settings = new PlotSettings();
        // Both charts with axes share these ranges, so every series point lies within 0 to 5 on x
        // and 0 to 10 on y.
        double[] xRange = {0, 5};
        double[] yRange = {0, 10};

        draw("line.png", g -> {
            ChartContext<PlotSettings, SeriesData> context = Charts.context(settings, "Lines", series, xRange, yRange,
                    false, false, 400, 300);
            Plot<app.builders.DataSet> plot = new Plot<>(context);
            Charts.line(plot, 5, true);
            Charts.line(plot, 2.5, false);
            Charts.paintLines(context, plot, g);
        });
        draw("scatter.png", g -> Charts.paintScatter(
                Charts.context(settings, "Points", series, xRange, yRange, false, false, 400, 300), g));
        Map<String, PaintTarget> targets = new LinkedHashMap<>();
        PaintTarget speed = new PaintTarget();
        speed.title = "speed";
        speed.value = 0.6;
        targets.put("speed", speed);
        PaintState gauge = new PaintState();
        // The three ranges run from 0 to 0.5, 0.5 to 0.8 and 0.8 to 1, each starting where the
        // last ends, so the target value 0.6 lies in the second.
        gauge.firstRangeEnd = 0.5;
        gauge.secondRangeStart = 0.5;
        gauge.secondRangeEnd = 0.8;
        gauge.thirdRangeStart = 0.8;
        gauge.thirdRangeEnd = 1;
        gauge.tickPositions = new double[] {0, 0.5, 1};
        // One label for each tick position, in the same order.
        gauge.tickLabels = new String[] {"0", "50", "100"};
        // The gauge is laid out at 300 by 300, so it fills only part of the 400 by 300 image.
        draw("radial.png", g -> Charts.paintRadial(Charts.radialContext(gauge, "Gauge", targets, 300, 300), g));
    }

    private static SeriesData series(String title, double[] x, double[] y, Color color) {
        SeriesData data = new SeriesData();
        data.title = title;
        data.xValues = x;
        data.yValues = y;
        data.sizes = new double[x.length];
        java.util.Arrays.fill(data.sizes, 8);
        data.fillColor = color;
        return data;
    }

    private interface Job {
        void paint(Graphics2D g);
    }

    private static void draw(String file, Job job) throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            job.paint(g);
            System.out.println(file + ": drawn");
        } catch (RuntimeException | LinkageError e) {
            System.out.println(file + ": the chart's painters stopped: " + e);
        } finally {
            g.dispose();
        }
        // The file is written after the graphics context is disposed, whether painting finished or
        // failed.
        ImageIO.write(image, "png", new File(file));
    }
}
