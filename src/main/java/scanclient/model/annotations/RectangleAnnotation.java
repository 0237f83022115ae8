/*
 * Holds the text, font and text colour of a rectangle annotation; position and size come from
 * Annotation, and the setters here store values without checking them.
 */
package scanclient.model.annotations;

import java.awt.Color;

/**
 * A rectangle with a text; the font is given as "name:style:size".
 */
public class RectangleAnnotation extends Annotation {
    private String displayText;
    /**
     * Stored as given; nothing here parses or checks the name:style:size form.
     */
    private String font;
    private Color textColor;

    public RectangleAnnotation() {
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getFont() {
        return font;
    }

    public Color getTextColor() {
        return textColor;
    }
}
