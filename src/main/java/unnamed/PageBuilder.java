/*
 * Turns a markup string into a tree of components, then tracks a scrolled viewport and a cursor
 * over that tree. The constructor drops newlines and tabs, parses the text with MarkupParser,
 * reads page-wide attributes, builds components recursively through buildChildren and
 * buildElement, lays them out and tries to focus the first highlightable item. After that,
 * clickAt, scrollBy and moveCursor move the cursor or the viewport, and activateFocused hit-tests
 * the cursor against the tree to highlight an item or follow its link. While a 2dcontrol carousel
 * exists, movement and activation go to it instead.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PageBuilder {
  private Browser owner;
  /**
   * Its first and second are cursor and contentSize. x and y are the scroll offset; width and
   * height are the visible size, clipped to the content by relayout.
   */
  public PairWidget viewport;
  /**
   * Cursor point in content coordinates; clickAt sets it to a screen point plus the viewport
   * offset.
   */
  public Rect cursor;
  private Rect contentSize;
  private Highlightable focusedItem;
  private Component root;
  /**
   * Each 2dcontrol element sets this while building, so the last one wins. While it is non-null,
   * moveCursor and activateFocused send input to it.
   */
  public CarouselWidget activeControl = null;
  public int bgColor = 0xFFFFFF;
  /**
   * The constructor replaces this with the page's fontcolor or 0. It is the default color for text
   * blocks and input labels.
   */
  public int fontColor = 0xFFFFFF;
  public int viewWidth;
  public int viewHeight;
  public int offsetX;
  public int offsetY;
  /**
   * Set when an act element with val close, hide or play is built.
   */
  public boolean closeRequested = false;
  public boolean noCache = false;
  /**
   * moveCursor does nothing and returns false while this is false, which is its value during
   * construction.
   */
  public boolean ready = false;
  /**
   * The panel item chosen while Browser.lastAction was 1. focusNearest activates the carousel when
   * lastAction is 2 and the cursor is still on this item.
   */
  public Component lastSelected;

  public PageBuilder(String htmlContent, Browser browser) {
    this.owner = browser;
    this.contentSize = new Rect();
    this.viewport = new PairWidget();
    this.cursor = new Rect();
    this.viewport.first = cursor;
    this.viewport.second = this.contentSize;
    // Newlines, carriage returns and tabs are removed rather than turned into spaces, so text
    // broken across lines is joined directly.
    char[] chars = htmlContent.toCharArray();
    StringBuffer cleaned = new StringBuffer(chars.length);
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == '\n' || chars[i] == '\r' || chars[i] == '\t') {
        continue;
      }
      cleaned.append(chars[i]);
    }
    String sanitized = cleaned.toString();
    AttributeNode tree = MarkupParser.parseElement(sanitized);

    root = new Component(browser);
    String bg;
    if ((bg = tree.getAttribute("bgcolor")) != null) {
      bgColor = StringUtils.parseColor(bg);
    }
    String fontAttr;
    if ((fontAttr = tree.getAttribute("fontcolor")) != null) {
      fontColor = StringUtils.parseColor(fontAttr);
    } else {
      // Without fontcolor the default becomes 0, not the field's initial value.
      fontColor = 0;
    }
    root.align = 0;
    // max_w, when present, is parsed and passed to computeWidth; otherwise 0 is passed.
    if (tree.getAttribute("max_w") == null) {
      root.width = owner.computeWidth(0);
    } else {
      int w = StringUtils.parseInt(tree.getAttribute("max_w"));
      root.width = owner.computeWidth(w);
    }
    Browser.setButtons(tree.getAttribute("btn_back"),
        tree.getAttribute("btn_close"),
        tree.getAttribute("btn_loading"));
    // Layout must follow building so that bounds exist before focusFirst reads them.
    buildChildren(tree.children, root);
    relayout();

    focusFirst(root, 0, 0);
  }

  /**
   * Depth-first search for the first Highlightable; it returns true once moveCursor has been
   * called for it. An item taller than the available height minus 50 ends the scan of its parent
   * with false, so the caller one level up goes on to the next sibling. Nothing is searched while
   * GameCanvas.paused is set.
   */
  private boolean focusFirst(Component parent, int offsetX, int offsetY) {
    if (!GameCanvas.paused) {
      for (int i = 0; i < parent.childCount; i++) {
        if (parent.children[i] instanceof Highlightable) {
          if (parent.children[i].getHeight() > owner.computeHeight() - 50) {
            return false;
          }
          moveCursor(parent.children[i].getY(), parent.children[i].getHeight(), true);
          return true;
        } else if (parent.children[i].childCount > 0) {
          if (focusFirst(parent.children[i], offsetX + parent.getChildX(),
              offsetY + parent.getChildY())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Example: with screen width 240 and view width 180, 180 < 210, so offsetX is (240 - 180) / 2 =
   * 30. Content taller than the available height gets offsetY 15 instead. The offsetY < 15 test
   * always holds because offsetY was just reset.
   */
  public final void centerContent() {
    viewHeight = viewport.height;
    viewWidth = viewport.width;
    offsetX = 0;
    offsetY = 0;
    if (viewWidth < GameCanvas.width - 30) {
      offsetX = (GameCanvas.width - viewWidth) / 2;
    }
    if (viewHeight < owner.computeHeight() - 30) {
      offsetY = (owner.computeHeight() - viewHeight) / 2;
    } else if (viewHeight > owner.computeHeight() && offsetY < 15) {
      offsetY = 15;
    }
  }

  public final void refreshIfNeeded() {
    if (root.isDirty()) {
      relayout();
    }
  }

  /**
   * The root is laid out at the negated viewport offset, so component bounds are relative to the
   * screen, and hit tests must subtract the viewport from the cursor. The viewport size is then
   * clipped to the smaller of the available area and the content.
   */
  private void relayout() {
    root.layout(-viewport.x, -viewport.y, 0);
    contentSize.resize(root.bounds.width, root.bounds.height);
    viewport.resize(Math.min(Browser.getContentWidth(), contentSize.width),
        Math.min(owner.computeHeight(), contentSize.height));
  }

  /**
   * Returns, as an Enumeration, whatever root.collectItems adds to a fresh Vector.
   */
  public final Enumeration getComponents() {
    Vector links = new Vector();
    root.collectItems(links);
    return links.elements();
  }

  /**
   * Returns the component under the cursor, or null, and moves the highlight to it if it is
   * Highlightable; it follows the link when activate is true. With a carousel active, true
   * activates the carousel and false refocuses inside it through focusNearest, and null is
   * returned in both cases.
   */
  public final Component activateFocused(boolean activate) {
    if (activeControl != null) {
      if (activate) {
        activeControl.activate();
      } else {
        focusNearest();
      }
      return null;
    }

    // The cursor is converted to the root's screen-relative frame for findAt and restored right
    // after, so its stored value stays in content coordinates.
    cursor.shift(-viewport.x, -viewport.y);
    Component target = root.findAt(cursor);
    cursor.shift(viewport.x, viewport.y);

    // The old highlight is cleared even when the target is the same item, which is then
    // highlighted again below.
    if (focusedItem != null) focusedItem.unhighlight();

    if (target instanceof Highlightable) {
      focusedItem = (Highlightable) target;
      focusedItem.highlight();
      if (activate) {
        focusedItem.applyLink();
      }
    } else {
      focusedItem = null;
    }
    return target;
  }

  /**
   * Each delta is extended by the distance from the cursor to the viewport edge on its side. With
   * viewport.x 0, width 200 and cursor.x 50, dx 10 becomes 10 + 150 = 160, while dx -10 becomes
   * -10 + (0 - 50) = -60.
   */
  public final void scrollBy(int dx, int dy, boolean refocus) {
    if (dx < 0) dx = dx + (viewport.x - cursor.x);
    else dx = dx + (viewport.x + viewport.width - cursor.x);

    if (dy < 0) dy = dy + (viewport.y - cursor.y);
    else dy = dy + (viewport.y + viewport.height - cursor.y);

    moveCursor(dx, dy, refocus);
  }

  /**
   * Returns true only when the move went to the active carousel. Otherwise the viewport is
   * shifted, and the root is moved by the opposite of the change between the viewport's positions
   * before and after shift, so the root follows only what shift actually applied.
   */
  public final boolean moveCursor(int x, int y, boolean refocus) {
    if (!ready) {
      return false;
    }

    if (activeControl != null) {
      activeControl.move(x, y);
      return true;
    } else {
      int prevX = viewport.x;
      int prevY = viewport.y;

      viewport.shift(x, y);

      int dx = prevX - viewport.x;
      int dy = prevY - viewport.y;
      if (refocus) {
        activateFocused(false);
      }
      if (dx != 0 || dy != 0) {
        root.moveBy(dx, dy);
      }
      return false;
    }
  }

  public final void clearRoot() {
    root.children = null;
  }

  /**
   * Works in the carousel's current panel. The item under the cursor takes the highlight when it
   * isn't the selected entry, or when Browser.lastAction is 1 and it isn't lastSelected. Returns
   * early when the carousel has no selection.
   */
  private void focusNearest() {
    if (activeControl.selectedIndex < 0) {
      return;
    }
    cursor.shift(-viewport.x, -viewport.y);
    FocusList activePanel =
        (FocusList) activeControl.panels.elementAt(activeControl.selectedIndex);

    for (int i = 0; i < activePanel.items.size(); i++) {
      Component candidate = (Component) activePanel.items.elementAt(i);
      if (candidate.bounds.contains(cursor.x, cursor.y)) {
        if (activePanel.selectedIndex != i
            || (Browser.lastAction == 1 && candidate != lastSelected)) {

          // The panel's old entry is fetched by its index and unhighlighted before the candidate
          // takes the highlight.
          focusedItem = (Highlightable) activePanel.items
              .elementAt(activePanel.selectedIndex);
          focusedItem.unhighlight();

          focusedItem = (Highlightable) candidate;
          focusedItem.highlight();

          activePanel.selectedIndex = i;
          if (Browser.lastAction == 1) {
            lastSelected = candidate;
          }
        }
        if (Browser.lastAction == 2 && candidate == lastSelected) {
          activeControl.activate();
        }
      }
    }
    // Carousel items are hit-tested with cursor x plus CarouselWidget.scrollOffset, and the first
    // match becomes the carousel's selectedIndex.
    for (int i = 0; i < activeControl.items.size(); i++) {
      Component ctrlItem = (Component) activeControl.items.elementAt(i);
      if (ctrlItem.bounds.contains(cursor.x + CarouselWidget.scrollOffset, cursor.y)) {
        activeControl.selectedIndex = i;
        break;
      }
    }
    cursor.shift(viewport.x, viewport.y);
  }

  /**
   * x and y are screen coordinates; adding the viewport offset stores the cursor in content
   * coordinates before the hit test.
   */
  public final Component clickAt(int x, int y, boolean followLinks) {
    int sx = x + viewport.x;
    int sy = y + viewport.y;
    cursor.setPosition(sx, sy);
    return activateFocused(followLinks);
  }

  private int getRootHeight() {
    return root.getHeight();
  }

  public final void paint(Graphics g) {
    this.root.paint(g);
  }

  /**
   * A single br only marks that the next element starts a new line, and each further br in a row
   * adds a 1x10 spacer. For a, br, br, b, the second br adds a spacer and b starts a new line. Any
   * non-br child resets the flag, even one that builds nothing.
   */
  private void buildChildren(AttributeNode[] children, Component parent) {
    if (children == null) {
      return;
    }
    boolean newLine = false;
    for (int i = 0; i < children.length; i++) {
      if (children[i].tag.equals("br")) {
        if (newLine) {
          Component brSpacer = new Component(owner);
          brSpacer.startNewLine();
          brSpacer.bounds.resize(1, 10);
          parent.addChild(brSpacer);
        }
        newLine = true;
      } else {
        Component built;
        if ((built = buildElement(children[i], parent, newLine)) != null) {
          parent.addChild(built);
        }
        newLine = false;
      }
    }
  }

  /**
   * Maps one tag to a component. act, data and unknown tags return null: the first two act through
   * side effects and the last are dropped. When lineBreak is set, the result starts a new line.
   */
  private Component buildElement(AttributeNode node, Component parent, boolean lineBreak) {
    Component result = null;
    if (node.tag.equals("a")) {
      result = new LinkBlock(node.text, node.getAttribute("href"), owner);
      if (node.getAttribute("color") != null) {
        ((LinkBlock) result).setColor(node.getAttribute("color"));
      }
    } else if (node.tag.equals("b")) {
      result = buildText(node);
    } else if (node.tag.equals("font")) {
      result = buildText(node);
    } else if (node.tag.equals("p")) {
      result = buildText(node);
    } else if (node.tag.equals("img")) {
      result = buildImage(node);
    } else if (node.tag.equals("mimg")) {
      result = buildMovingImage(node);
    } else if (node.tag.equals("table") || node.tag.equals("td") || node.tag.equals("tr")) {
      result = buildTable(node, parent);
    } else if (node.tag.equals("input")) {
      result = new LabelWidget(node.getAttribute("name"), node.getAttribute("val"), owner);
      ((LabelWidget) result).textColor = fontColor;
      if (node.getAttribute("l") != null) {
        ((LabelWidget) result).lineCount = StringUtils.parseInt(node.getAttribute("l"));
      }
      result.width = parseSize(node.getAttribute("w"), parent.width);
    } else if (node.tag.equals("select")) {
      result = buildSelect(node);
      result.width = parseSize(node.getAttribute("w"), parent.width);
    } else if (node.tag.equals("anchor")) {
      result = buildAnchor(node);
    } else if (node.tag.equals("act")) {
      String act = node.getAttribute("val");
      if (act != null) {
        if (node.getAttribute("val").equals("close") ||
            node.getAttribute("val").equals("hide")) {
          MessageBox.close();
          closeRequested = true;
        }
        if (node.getAttribute("val").equals("play")) {
          closeRequested = true;
          MessageBox.close();
          GameManager.playScene();
        }
        if (node.getAttribute("val").equals("nocache")) {
          noCache = true;
        }
      }
    } else if (node.tag.equals("data")) {
      GameManager.applySetting(node.getAttribute("name"), node.getAttribute("val"));
    } else if (node.tag.equals("world")) {
      result = buildWorld(node);
    } else if (node.tag.equals("2dcontrol")) {
      result = buildControl(node, parent);
      activeControl = (CarouselWidget) result;
    } else if (node.tag.equals("2dlabel")) {
      result = buildLabel(node, parent);
    } else if (node.tag.equals("2ddir")) {
      result = buildDirection(node, parent);
    } else if (node.tag.equals("2ditem")) {
      result = buildItem(node, parent);
    }
    if (lineBreak && result != null) {
      result.startNewLine();
    }
    return result;
  }

  private TextBlock buildText(AttributeNode node) {
    TextBlock result = new TextBlock(node.text, 1, owner);
    try {
      // parseColor throws NullPointerException when color is absent; the catch falls back to
      // fontColor.
      result.textColor = parseColor(node.getAttribute("color"));
    } catch (NullPointerException ex) {
      result.textColor = fontColor;
    }
    // Only b elements call select on the block; p and font don't.
    if (node.tag.equals("b")) {
      result.select();
    }
    AttributeNode[] kids;
    if ((kids = node.children) != null && kids.length > 0) {
      buildChildren(kids, result);
    }
    return result;
  }

  private Component buildImage(AttributeNode node) {
    String imageKey;
    if ((imageKey = node.getAttribute("src")) != null) {
      // A positive numeric src becomes a key of "img_" plus the number, e.g. "12" gives "img_12",
      // and is loaded through getImage. Any other src goes through getOrCreateImage. Without src,
      // the key passed on is null.
      if (StringUtils.parseInt(imageKey) > 0) {
        imageKey = new StringBuffer().append("img_").append(imageKey).toString();
        AssetManager.getImage(imageKey, true);
      } else {
        AssetManager.getOrCreateImage(imageKey, true);
      }
    }
    // An href gives an ImageItem with that link target; otherwise the result is a StaticImage.
    if (node.getAttribute("href") != null) {
      ImageItem imgWithLink = new ImageItem(
          StringUtils.parseInt(node.getAttribute("w")),
          StringUtils.parseInt(node.getAttribute("h")),
          imageKey, owner);
      if (node.getAttribute("href") != null) {
        imgWithLink.linkTarget = node.getAttribute("href");
      }
      return imgWithLink;
    }
    return new StaticImage(
        StringUtils.parseInt(node.getAttribute("w")),
        StringUtils.parseInt(node.getAttribute("h")),
        imageKey, owner);
  }

  private ImageLayer buildMovingImage(AttributeNode node) {
    String spriteKey = node.getAttribute("src");
    ImageLayer layer = new ImageLayer(
        StringUtils.parseInt(node.getAttribute("w")),
        StringUtils.parseInt(node.getAttribute("h")),
        spriteKey, owner);
    if (node.getAttribute("href") != null) {
      layer.linkTarget = node.getAttribute("href");
    }
    return layer;
  }

  /**
   * table, tr and td all become a plain container. Its border color comes from bordercolor or is
   * inherited from a parent that has a border.
   */
  private Component buildTable(AttributeNode node, Component parent) {
    Component tableRoot = new Component(owner);
    tableRoot.width = parseSize(node.getAttribute("w"), parent.width);
    tableRoot.align = parseAlign(node.getAttribute("align"));
    tableRoot.valign = parseValign(node.getAttribute("valign"));
    String part;
    if ((part = node.getAttribute("bordercolor")) != null) {
      tableRoot.setBorderColor(parseColor(part));
    } else if (parent.hasBorder) {
      tableRoot.setBorderColor(parent.borderColor);
    }
    if ((part = node.getAttribute("bgcolor")) != null) {
      tableRoot.setBgColor(parseColor(part));
    }
    buildChildren(node.children, tableRoot);
    return tableRoot;
  }

  /**
   * Two passes: the first counts option children to size the arrays, and the second fills labels
   * from text and values from val, in order.
   */
  private Menu buildSelect(AttributeNode node) {
    AttributeNode[] kids = node.children;
    int optionCount = 0;
    for (int i = 0; i < kids.length; i++) {
      if (kids[i].tag.equals("option")) {
        optionCount++;
      }
    }
    String[] labels = new String[optionCount];
    String[] values = new String[optionCount];
    int index = 0;
    for (int i = 0; i < kids.length; i++) {
      if (kids[i].tag.equals("option")) {
        labels[index] = kids[i].getAttribute("text");
        values[index] = kids[i].getAttribute("val");
        index++;
      }
    }
    return new Menu(node.getAttribute("name"), labels, values, owner);
  }

  /**
   * Each post child adds a name/value pair to the link, and an img attribute loads the image
   * before setImage is called.
   */
  private Document buildAnchor(AttributeNode node) {
    AttributeNode[] children = node.children;
    Document link = new Document(node.getAttribute("text"),
        node.getAttribute("href"), owner);
    link.fieldName = node.getAttribute("name");
    if (node.getAttribute("action") != null) {
      link.action = node.getAttribute("action");
    }
    if (node.getAttribute("sms_num") != null) {
      link.smsNumber = node.getAttribute("sms_num");
    }
    if (node.getAttribute("sms_text") != null) {
      link.smsText = node.getAttribute("sms_text");
    }
    if (node.getAttribute("img") != null) {
      String key;
      if ((key = node.getAttribute("img")) != null) {
        AssetManager.getOrCreateImage(key, true);
      }
      link.setImage(node.getAttribute("img"),
          node.getAttribute("w"),
          node.getAttribute("h"));
    }
    if (node.getAttribute("v") != null) {
      link.version = node.getAttribute("v");
    }
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        if (children[i].tag.equals("post")) {
          link.addPost(children[i].getAttribute("name"), children[i].getAttribute("val"));
        }
      }
    }
    return link;
  }

  private WorldItem buildWorld(AttributeNode node) {
    String worldId = node.getAttribute("name");
    return new WorldItem(worldId, node.text, owner);
  }

  private CarouselWidget buildControl(AttributeNode node, Component parent) {
    CarouselWidget carousel = new CarouselWidget(
        Browser.getContentWidth(), owner.computeHeight(), owner);
    carousel.width = parseSize(node.getAttribute("w"), parent.width);
    carousel.align = parseAlign(node.getAttribute("align"));
    carousel.valign = parseValign(node.getAttribute("valign"));
    // selcolor is written to the owner's highlightColor.
    owner.highlightColor = StringUtils.parseColor(node.getAttribute("selcolor"));
    StringUtils.parseColor(node.getAttribute("btncolor"));
    this.buildChildren(node.children, carousel);
    return carousel;
  }

  private RootPanel buildLabel(AttributeNode node, Component parent) {
    RootPanel panel = new RootPanel(parent, owner);
    panel.align = parseAlign(node.getAttribute("align"));
    panel.valign = parseValign(node.getAttribute("valign"));
    this.buildChildren(node.children, panel);
    return panel;
  }

  private FocusList buildDirection(AttributeNode node, Component parent) {
    FocusList list = new FocusList(parent, owner);
    list.width = parseSize(node.getAttribute("w"), parent.width);
    list.align = parseAlign(node.getAttribute("align"));
    list.valign = parseValign(node.getAttribute("valign"));
    this.buildChildren(node.children, list);
    return list;
  }

  private HighlightWidget buildItem(AttributeNode node, Component parent) {
    HighlightWidget item = new HighlightWidget(parent, owner);
    item.width = parseSize(node.getAttribute("w"), parent.width);
    item.align = parseAlign(node.getAttribute("align"));
    item.valign = parseValign(node.getAttribute("valign"));
    item.setHref(node.getAttribute("href"));
    this.buildChildren(node.children, item);
    return item;
  }

  /**
   * A leading # is dropped and the rest is read as hex. A null string throws.
   */
  static final int parseColor(String color) {
    if (color.charAt(0) == '#') {
      return parseHex(color.substring(1));
    }
    return parseHex(color);
  }

  /**
   * Digits are weighted by powers of 16 from the right, so "1A" gives 1*16 + 10 = 26. A character
   * that isn't a hex digit counts as 0 but still takes a position.
   */
  static final int parseHex(String hex) {
    int result = 0;
    int len = hex.length();
    for (int i = 0, value = 0; i < len; i++, value = 0) {
      char ch = hex.charAt(i);
      if (ch >= '0' && ch <= '9') {
        value = ch - '0';
      } else if (ch >= 'A' && ch <= 'F') {
        value = 10 + (ch - 'A');
      } else if (ch >= 'a' && ch <= 'f') {
        value = 10 + (ch - 'a');
      }
      result += value * (1 << ((len - i - 1) << 2));
    }
    return result;
  }

  /**
   * center maps to 1 and bottom to 2; null or anything else maps to 0.
   */
  private static final int parseValign(String align) {
    if (align != null) {
      if (align.equals("center")) {
        return 1;
      }
      if (align.equals("bottom")) {
        return 2;
      }
    }
    return 0;
  }

  /**
   * center maps to 1 and right to 2; null or anything else maps to 0.
   */
  private static final int parseAlign(String align) {
    if (align != null) {
      if (align.equals("center")) {
        return 1;
      }
      if (align.equals("right")) {
        return 2;
      }
    }
    return 0;
  }

  /**
   * null gives the parent size, and "50%" with a parent of 240 gives 50 * 240 / 100 = 120. Other
   * text goes to Integer.parseInt, which throws NumberFormatException if it isn't a plain integer.
   */
  private static final int parseSize(String value, int parentDim) {
    if (value == null) {
      return parentDim;
    }
    int last;
    if (value.charAt(last = value.length() - 1) == '%') {
      return Integer.parseInt(value.substring(0, last)) * parentDim / 100;
    }
    return Integer.parseInt(value);
  }

  /**
   * True while the viewport's bottom edge lies above the root's height.
   */
  public final boolean hasMoreBelow() {
    if (viewport.y + viewport.height < getRootHeight()) {
      return true;
    }
    return false;
  }

  public final boolean hasMoreAbove() {
    if (viewport.y > 0) {
      return true;
    }
    return false;
  }
}
