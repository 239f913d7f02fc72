package app.builders.options;

import app.builders.DataSeries;
import app.builders.state.FontStyle;

/** Chart settings that also pick how a texture layer fills its area. */
public class ChartOptions extends FontStyle {

    public DataSeries.TargetMode targetMode = DataSeries.TargetMode.MODE_F;

    public DataSeries.TargetMode getTargetMode() {
        return targetMode;
    }
}
