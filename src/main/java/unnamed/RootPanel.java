package unnamed;

/**
 * A tab label of a carousel ("2dlabel"): a box as wide as its content.
 */
public final class RootPanel extends Component {

    public RootPanel(Component parent, Browser browser) {
        super(browser);
    }

    /** Flows the content in the whole width, then again in the width it used, so that it lies inside the box. */
    public final void layout(int x, int y, int maxWidth) {
        super.layout(x, y, maxWidth > 0 ? maxWidth : Browser.getContentWidth());
        super.layout(x, y, bounds.width);
    }
}
