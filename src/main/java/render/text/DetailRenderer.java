/*
 * Builds a bounded layer for a chart context and sets its inherited painter to a scatter painter
 * made from that same context.
 */
package render.text;

import app.charts.builders.settings.PlotSettings;
import app.builders.SeriesData;

public class DetailRenderer<ST extends PlotSettings, S extends SeriesData>
        extends
            BoundedLayer<ST, S> {

    public DetailRenderer(ChartContext<ST, S> context) {
        super(context);
        painter = new ScatterPainter<>(context);
    }

}
