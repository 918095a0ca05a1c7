package app.core.data;

/** A label and its formatted value, one row of a list card. */
public class LabelValue {
    public String label;
    public String value;
}
