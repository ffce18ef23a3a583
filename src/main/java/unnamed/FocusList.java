/*
 * Keeps a vertical list of HighlightWidget children with one selected entry, moves the highlight
 * among entries that have an href, and shifts the children while painting so the selected entry
 * stays within viewHeight. layout collects the entries once and selects the first one with a link,
 * after which moveSelection and activateSelected act on selectedIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class FocusList extends Component {
  public Vector items = new Vector(5);
  public boolean initialized = false;

  public int viewHeight = 0;
  public int selectedIndex;

  public FocusList(Component parent, Browser browser) {
    super(browser);
  }

  public final void activateSelected() {
    ((HighlightWidget) items.elementAt(selectedIndex)).applyLink();
  }

  public final void paint(Graphics g) {
    if (items.size() > 0) {
      HighlightWidget listItem = (HighlightWidget) items.elementAt(selectedIndex);
      int yOffset;
      // This is the bottom of the selected item measured from the list's top. For example, an item
      // 80 below the top and 30 high gives 110; with viewHeight 100 that shifts every child up by
      // 10 and sets extraScroll to 10.
      if ((yOffset = (listItem.bounds.y - bounds.y) + listItem.bounds.height) <= viewHeight) {
        Browser.extraScroll = 0;
        super.paint(g);
      } else {
        // shift children so the selected item stays inside the visible height
        int offset = viewHeight - yOffset;
        Browser.extraScroll = -offset;
        for (int i = 0; i < childCount; i++) {
          children[i].moveBy(0, offset);
        }
        super.paint(g);
        // Children are moved back after painting, so the shift applies only to this paint.
        for (int i = 0; i < childCount; i++) {
          children[i].moveBy(0, -offset);
        }
      }
    } else {
      Browser.extraScroll = 0;
      super.paint(g);
    }
  }

  public final void layout(int x, int y, int maxWidth) {
    if (!initialized) {
      for (int i = 0; i < childCount; i++) {
        if (children[i].getClass() == HighlightWidget.class) {
          items.addElement(children[i]);
          // The !initialized test lets only the first entry with an href be selected and
          // highlighted.
          if (!initialized && ((HighlightWidget) items.lastElement()).href != null) {
            initialized = true;
            selectedIndex = items.size() - 1;
            ((Highlightable) children[i]).highlight();
          }
        }
      }
      // This is set even when no entry has an href, so items is collected only once and
      // selectedIndex stays 0.
      initialized = true;
    }
    super.layout(x, y, maxWidth);
  }

  /**
   * With hrefs [a, null, b] and index 0, moving forward skips 1 and lands on 2. The forward scan
   * stops at the last index even if that entry has no href, and the backward scan stops below 0.
   * An index that ends out of range restores the start and leaves the highlight unchanged.
   */
  public final void moveSelection(int dir) {
    int startIndex = this.selectedIndex;
    if (dir >= 0) {
      this.selectedIndex++;
      while (this.selectedIndex < items.size() - 1
          && ((HighlightWidget) items.elementAt(this.selectedIndex)).href == null) {
        this.selectedIndex++;
      }
    } else {
      this.selectedIndex--;
      while (this.selectedIndex >= 0 &&
          ((HighlightWidget) items.elementAt(this.selectedIndex)).href == null) {
        this.selectedIndex--;
      }
    }
    if (this.selectedIndex < 0 || this.selectedIndex >= items.size()) {
      this.selectedIndex = startIndex;
      return;
    }
    if (startIndex != this.selectedIndex) {
      ((Highlightable) items.elementAt(startIndex)).unhighlight();
      ((Highlightable) items.elementAt(this.selectedIndex)).highlight();
    }
  }
}
