package app.builders;

import render.text.ChartContext;

/** A chart of data of type T, with the context its renderers draw through. */
public class Plot<T> {
    private final ChartContext<?, ?> context;

    public Plot(ChartContext<?, ?> context) {
        this.context = context;
    }

    public ChartContext getContext() {
        return context;
    }
}
