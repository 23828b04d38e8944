/*
 * Pairs a label with an integer kind. toString wraps the label in angle brackets for kind 1, for
 * example "<name>", and otherwise uses Object's default.
 */
package app.layout;

public final class LabeledValue {
    public final int kind;
    public final String label;

    public LabeledValue(String label, int kind) {
        this.kind = kind;
        this.label = label;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                return "<" + this.label + ">";
            default:
                return super.toString();
        }
    }
}
