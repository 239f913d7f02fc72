package app.charts.builders.settings;

public class PathSegment {
}
