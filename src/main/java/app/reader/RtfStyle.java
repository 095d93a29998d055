/*
 * The character and paragraph state of one RTF group. RtfToHtml pushes a copy on '{' and
 * restores it on '}'.
 */
package app.reader;

public final class RtfStyle {
    // suppressed: inside a destination group whose text is not shown; starPending: a \* was read.
    public boolean suppressed, bold, italic, underline, strike, inPicture, starPending;
    // Characters to skip after each Unicode escape, as set by the uc control word.
    public int ucSkip = 1;
    // In half-points; 24 is the base size shown as 1em.
    public int fontSize = 24;
    // Paragraph alignment, written into text-align.
    public String align = "left";
    // Data-URI subtype of the current picture, "png" or "jpeg"; empty when unknown.
    public String imageType = "";
}
