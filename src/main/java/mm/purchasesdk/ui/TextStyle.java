package mm.purchasesdk.ui;

/**
  * A group of presentation attributes for the text of dynamically created views.
  */
public class TextStyle {
    /**
     * The label text.
     */
    public String label;
    /**
     * The value text.
     */
    public String mValue;
    /**
     * The hint text.
     */
    public String hint;
    /**
     * The color for text information, gray by default.
     */
    public int    textColor = -8289919;
    /**
     * The background color for the text element, black by default.
     */
    public int    backgroundColor = -16777216;
}
