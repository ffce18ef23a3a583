/*
 * Maintains a chat panel: a buffer of up to 30 wrapped messages drawn bottom-up over a tinted
 * tile, an optional horizontal strip of users, and up to four menu buttons placed around the
 * panel. Layout settings arrive first through handleCommand. setScreen must then run to size the
 * panel, compute the text columns, build the tiles and create the buttons. Incoming lines go
 * through handleIncoming: colon-prefixed lines change the nick, user list, default target or
 * smileys, and all other lines become messages. Each paint call initialises the buttons, steps
 * kinetic scrolling and draws, while the pointer and key handlers share static selection and
 * scroll state with it.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatView
{
  /**
   * Kind passed to every MessageItem built by addMessage and handleIncoming.
   */
  public static byte        messageKind         = 2;
  /**
   * Host button set by setScreen; when it is hidden, paint switches off the top, left and right
   * menus, and when it is locked, contains rejects every point.
   */
  public static Button      screen;

  /**
   * Panel origin; paint resets both to 0 before drawing.
   */
  public int                x, y;

  /**
   * Above 0, getTimestamp returns an hour:minute prefix, otherwise null; set by command 44.
   */
  public int                showTime            = 1;
  /**
   * When 1, handleIncoming drops lines whose author equals myNick; set by command 77.
   */
  public int                filterMode          = 0;
  /**
   * Size specs read by updateWidth and updateHeight: a number ending in % is a share of the
   * screen, anything else is pixels.
   */
  public String             widthSpec           = "70%";
  public String             heightSpec          = "40%";
  /**
   * Colour of both tiles built in setScreen, combined there with a fixed alpha.
   */
  public int                textColor           = 0xffffff;
  public static int         redColor            = 0xff0000, greenColor = 0xff00, cyanColor = 0xffff, yellowColor = 0xffff00, blueColor = 255;

  /**
   * Vertical offset added to every menu position; toggleUserList sets it to the height gained when
   * the panel grows to the full canvas, and back to 0 on close.
   */
  public int                scrollShift;

  /**
   * Button kind, offset and alignment for the left menu, filled by commands 69 and 70 and turned
   * into a position by StringUtils.computeX and computeY.
   */
  public int                leftMenuId, leftMenuX, leftMenuY, leftMenuAlign;
  /**
   * Joined with the selected user id to form MessageBox.primary.pendingUrl when key bit 0x100 is
   * handled.
   */
  public String             nickPrefix;

  public int                topMenuId, topMenuX, topMenuY, topMenuAlign;

  public int                rightMenuId, rightMenuX, rightMenuY, rightMenuAlign;

  /**
   * Extra menu settings, filled through the named values of command 81.
   */
  public int                extraMenuId, extraMenuX, extraMenuY, extraMenuAlign;

  /**
   * Height taken from the message area in paint while any menu is visible; onPointerDown also uses
   * it to locate the user strip.
   */
  public int                bottomMenuH         = 22;

  public static int         leftPadding          = 0;

  public static int         gapSize             = 3;

  /**
   * Computed by setScreen as 30% of the panel width less 6, and passed to MessageItem.wrap.
   */
  public static int         indentWidth         = 50;

  public static int         textLeft            = 0;

  /**
   * Computed by setScreen as 70% of the panel width less 6; the width messages are wrapped to.
   */
  public static int         textWidth         = 190;

  public static int         indentLeft            = 0;

  /**
   * 20×20 tiles built in setScreen from textColor; paint repeats backgroundTile over the whole
   * panel.
   */
  public static Image       backgroundTile;
  public static Image       highlightTile;

  public static Button      leftMenu, topMenu, rightMenu, extraMenu;

  /**
   * Message buffer, oldest first; once it holds messages.length entries, appendMessage drops index
   * 0 for each new one.
   */
  public MessageItem[]      messages            = new MessageItem[30];
  public static int         messageCount        = 0;

  /**
   * Selection indices, -1 when unset: keys move selectStart, and a touch on a message sets
   * selectedIndex. Both are decremented when the buffer drops its oldest entry.
   */
  public static int         selectStart         = -1, selectedIndex = -1;

  /**
   * Sum of message heights from recalcHeight; copied into contentHeight for the scroll code.
   */
  public int                totalHeight         = 0;

  public static Font        messageFont         = createMessageFont();
  public static Font        headerFont          = createHeaderFont();

  /**
   * Own nick, set by the :setnick line; used to mark the own user entry and to redirect actions
   * aimed at oneself.
   */
  public static String      myNick              = null;

  /**
   * Shown on the right menu in place of the own nick; replaced by the :todef line.
   */
  public static String      defaultTarget       = "All";

  /**
   * Index into users of the selected entry; the getters below return an empty string when it is
   * out of range.
   */
  public int                currentIndex        = 0;

  /**
   * ChatUser entries, rebuilt by each :UINFO line; static, so every instance sees the same list.
   */
  public static Vector      users               = new Vector();
  public Calendar           calendar            = Calendar.getInstance();

  /**
   * Panel visibility; when false, contains reports no hits.
   */
  public static boolean     visible             = true;

  /**
   * Size of one cell of the user strip, set by command 80.
   */
  public static int         entryHeight         = 70;
  public static int         entryWidth          = 90;

  /**
   * Cell fills: selfColor marks the own entry and takes precedence over selectedColor for the
   * current entry.
   */
  public static int         selectedColor       = 0x1e384c;
  public static int         selfColor           = 0x3c3c3c;

  /**
   * Offset of an entry's title inside its cell, parsed from an "x,y" setting.
   */
  public static int         textX, textY;

  /**
   * Offset of an entry's frames inside its cell, parsed from an "x,y" setting.
   */
  public static int         avatarX, avatarY;

  public static String      profileUrl          = "a=profile&objid=";

  public static boolean     userListOpen        = false;

  /**
   * Panel size saved when the user list opens and restored when it closes.
   */
  public int                savedWidth, savedHeight;

  /**
   * True after the first up or down key while the list is open; later up and down presses move
   * selectStart instead of jumping to the newest message.
   */
  public static boolean     selectMode          = false;

  /**
   * Pointer movement summed since the last scroll step (Y) or the last strip step (X).
   */
  public static int         dragAccumX, dragAccumY;

  /**
   * Offset subtracted from the bottom edge of the message area. At 0 the newest message sits at
   * the bottom, negative values reveal older messages, and the resting range runs from viewHeight
   * - contentHeight to 0.
   */
  public static int         scrollY             = 0;

  /**
   * Height of the message area from the last paint; updateScroll reads the previous frame's value.
   */
  public static int         viewHeight          = 0;

  /**
   * Margin that updateScroll uses to clamp scrollY once it runs past either end.
   */
  public static int         maxOverscroll       = 20;

  public static int         contentHeight       = 0;

  /**
   * Velocity in pixels per second, applied and damped by updateScroll; a drag limits it to
   * ±maxScrollSpeed.
   */
  public static int         scrollSpeed         = 0;

  /**
   * 0 at rest, negative while springing back from scrollY above 0, positive while springing back
   * past the oldest message.
   */
  public static int         scrollState         = 0;

  public static int         maxScrollSpeed      = 500;

  /**
   * Millisecond times: press time, last scroll step during a drag, and last physics step.
   */
  public static long        touchStartTime      = 0;

  public static long        lastDragTime        = 0;

  public static long        lastFrameTime       = 0;

  /**
   * True from press to release; dragged records any drag event in that span, and tapped, if set,
   * keeps selectedIndex on release.
   */
  public static boolean     dragging;

  public static boolean     dragged             = false;

  public static boolean     tapped              = false;

  /**
   * 0 when no touch is active, 1 for the message area, 2 for the user strip; chosen in
   * onPointerDown.
   */
  public static int         touchMode           = 0;

  /**
   * Panel size from updateWidth and updateHeight, replaced by the full canvas while the user list
   * is open.
   */
  public int                width;
  public int                height;

  /**
   * At the last entry, currentIndex goes to 0 only when wrap is true; with 3 users, index 2
   * becomes 0 with wrap and stays 2 without.
   */
  public final void moveSelectionForward(boolean wrap)
  {
    if (this.currentIndex + 1 < users.size())
    {
      this.currentIndex++;
    }
    else if (wrap)
    {
      this.currentIndex = 0;
    }
  }

  /**
   * Stops at 0 rather than wrapping.
   */
  public final void moveSelectionBack()
  {
    if (this.currentIndex > 0)
    {
      this.currentIndex--;
    }
  }

  /**
   * getSelectedNick returns the entry's title and getSelectedId its caption; the caption is what
   * selectUser, myNick and message authors are compared against.
   */
  public final String getSelectedNick()
  {
    return this.currentIndex >= 0 && this.currentIndex < users.size() ? ((ChatUser) users.elementAt(this.currentIndex)).title : "";
  }

  public final String getSelectedId()
  {
    return this.currentIndex >= 0 && this.currentIndex < users.size() ? ((ChatUser) users.elementAt(this.currentIndex)).caption : "";
  }

  /**
   * Small proportional plain font, also stored into messageFont as a side effect.
   */
  public static Font createMessageFont()
  {
    return messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  public static Font createHeaderFont()
  {
    return messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  /**
   * Runs at the start of every paint: it initialises each existing menu once, then advances scroll
   * physics one step, so scrolling animates at the frame rate.
   */
  public final void updateMenus()
  {
    if (topMenu != null && !topMenu.initialized)
    {
      topMenu.init();
    }
    if (leftMenu != null && !leftMenu.initialized)
    {
      leftMenu.init();
    }
    if (rightMenu != null && !rightMenu.initialized)
    {
      rightMenu.init();
    }
    if (extraMenu != null && !extraMenu.initialized)
    {
      extraMenu.init();
    }

    updateScroll();
  }

  /**
   * Draws the background under a temporary clip, then works out how much height is left for
   * messages below the menus and the open user strip.
   */
  public final void paint(final Graphics g)
  {
    updateMenus();

    this.x = 0;
    this.y = 0;
    final int clipX = g.getClipX();
    final int clipY = g.getClipY();
    final int clipW = g.getClipWidth();
    final int clipH = g.getClipHeight();

    g.setClip(this.x, this.y, this.width, this.height);

    // Tiles from the panel's top-left; the last row or column may overrun the panel, and the clip
    // crops it.
    for (int i = 0; i < this.width; i += backgroundTile.getWidth())
    {
      for (int j = 0; j < this.height; j += backgroundTile.getHeight())
      {
        g.drawImage(backgroundTile, this.x + i, this.y + j, 0);
      }
    }

    // Restores the caller's clip so later drawing is not confined to the panel.
    g.setClip(clipX, clipY, clipW, clipH);
    g.setFont(messageFont);

    int hh = this.height;
    if (topMenu != null || leftMenu != null || rightMenu != null || extraMenu != null)
    {
      // reserve room for the bottom menu bar when any of its buttons is shown
      int bs = 0;
      if (topMenu != null)
      {
        // When the host screen is hidden, the top, left and right menus are switched off here and
        // stay off until other code sets them visible again; the extra menu's flag is only read.
        if (screen != null && !screen.visible)
        {
          topMenu.visible = false;
        }
        if (topMenu.visible)
        {
          bs = this.bottomMenuH;
        }
      }
      if (leftMenu != null)
      {
        if (screen != null && !screen.visible)
        {
          leftMenu.visible = false;
        }
        if (leftMenu.visible)
        {
          bs = this.bottomMenuH;
        }
      }
      if (rightMenu != null)
      {
        if (screen != null && !screen.visible)
        {
          rightMenu.visible = false;
        }
        if (rightMenu.visible)
        {
          bs = this.bottomMenuH;
        }
      }
      if (extraMenu != null && extraMenu.visible)
      {
        bs = this.bottomMenuH;
      }
      hh -= bs;
    }

    // Messages never take more than their total height. With the strip open, it sits at the bottom
    // of the remaining area, and the message area shrinks by entryHeight: height 200, bar 22 and
    // strip 70 leave at most 108 px.
    int mh = Math.min(hh, this.totalHeight);
    if (users != null && userListOpen)
    {
      paintUserList(g, this.x, this.y + hh - entryHeight);
      mh = Math.min(hh - entryHeight, this.totalHeight);
    }
    // Stored for updateScroll, which uses it on the next frame.
    viewHeight = mh;
    paintMessages(g, this.x, this.y, mh);
  }

  /**
   * Chooses which message sits at the bottom, then walks backwards and draws each message whose
   * span overlaps the area, stopping once y passes the top.
   */
  public final void paintMessages(final Graphics g, final int xo, final int yo, final int mh)
  {
    int y = 0;
    int firstMessage = messageCount - 1;
    // With a key selection, firstMessage becomes the last message that still fits when messages
    // are stacked from selectStart, which keeps the selection in view. Example: heights 20, mh 50,
    // selectStart 5 of 10 messages: 5 ends at 20, 6 at 40, and 7 would reach 60, so firstMessage
    // is 6.
    if (selectStart >= 0)
    {
      int ah = 0;
      for (int i = selectStart; i < messageCount; i++)
      {
        if (ah + messages[i].getHeight() < mh)
        {
          firstMessage = i;
        }
        ah += messages[i].getHeight();
      }
    }
    // All messages fit, so any scroll offset is discarded.
    if (mh >= this.totalHeight)
    {
      scrollY = 0;
    }
    // messages are drawn bottom-up, newest last
    y = yo + mh - scrollY;
    for (int i = firstMessage; i >= 0; i--)
    {
      final boolean selected = i == selectedIndex || i == selectStart;
      final int dh = messages[i].getHeight();
      // A message spans y - dh to y and is drawn only when that span reaches into the area.
      if (y - dh < mh && y > 0)
      {
        messages[i].paint(g, y, mh, selected);
      }
      y -= dh;
      if (y < yo)
      {
        break;
      }
    }
  }

  /**
   * Lays entries left to right at entryWidth each and records each entry's x and y, which
   * handlePointer later uses to hit-test taps.
   */
  public final void paintUserList(final Graphics g, final int xo, final int y)
  {
    int totalW = users.size() * entryWidth;
    int x;
    // Example: canvas 240, entryWidth 90, five users give totalW 450. For currentIndex 2, r is 180
    // and off is 180 + 45 - 120 = 105, so entry 2 spans 75 to 165, centred on 120; off stays
    // between -75 and 375.
    if (totalW >= GameCanvas.width)
    {
      // keep the current entry centred, clamped to the ends of the list
      final int r = this.currentIndex * entryWidth;
      final int min = -(GameCanvas.width - entryWidth) / 2;
      final int max = totalW - (GameCanvas.width - entryWidth) / 2;
      int off = r + entryWidth / 2 - GameCanvas.width / 2;
      if (off < min)
      {
        off = min;
      }
      else if (off > max)
      {
        off = max;
      }
      x = xo - off;
    }
    else
    {
      // A list narrower than the canvas is centred as a block.
      x = xo + (GameCanvas.width - totalW) / 2;
    }
    g.setFont(messageFont);
    for (int i = 0; i < users.size(); i++)
    {
      final ChatUser uinfo = (ChatUser) users.elementAt(i);
      uinfo.x = x;
      uinfo.y = y;
      if (uinfo.caption.equals(myNick))
      {
        g.setColor(selfColor);
        g.fillRect(x, y, entryWidth, entryHeight);
      }
      else if (i == this.currentIndex)
      {
        g.setColor(selectedColor);
        g.fillRect(x, y, entryWidth, entryHeight);
      }
      uinfo.drawFrames(g, x + avatarX, y + avatarY);
      uinfo.drawTitle(g, messageFont, x + textX, y + textY);
      x += entryWidth;
    }
  }

  /**
   * Empty text is ignored; other text gets the current timestamp and goes through appendMessage.
   */
  public final void addMessage(final String nick, final String text)
  {
    if (text.length() == 0)
    {
      return;
    }
    appendMessage(new MessageItem(getTimestamp(), nick, text, messageKind));
  }

  /**
   * Bodies starting with a colon are control lines and are never shown. Each known prefix is
   * followed by one separator character, which the substring offsets skip, and any other colon
   * line is swallowed.
   */
  public final void handleIncoming(final String author, String body)
  {
    if (body != null && body.startsWith(":"))
    {
      if (body.startsWith(":setnick"))
      {
        // Offset 9 skips ":setnick" and the character after it.
        myNick = body.substring(9);

        return;
      }
      if (body.startsWith(":NICKS "))
      {
        return;
      }
      if (body.startsWith(":UINFO "))
      {
        // Rebuilds the user list from "&"-separated records, each split on ";": the first two
        // fields go to the ChatUser constructor and the rest are added as frames in order. The
        // previous selection is remembered by caption and restored afterwards.
        final String oldSelection = this.getSelectedId();
        ChatUser item = null;
        // The entry under the current selection is kept aside and reinserted at the front, unless
        // the new list has a user with the same caption as the old selection.
        if (this.currentIndex >= 0 && this.currentIndex < users.size())
        {
          item = (ChatUser) users.elementAt(this.currentIndex);
        }
        // Every old entry gets release() before the vector is cleared.
        for (int k = 0; k < users.size(); k++)
        {
          final ChatUser uinfo = (ChatUser) users.elementAt(k);
          uinfo.release();
        }
        users.removeAllElements();
        final String[] s = StringUtils.split(body.substring(7), "&");
        if (s != null)
        {
          for (int i = 0; i < s.length; i++)
          {
            final String uraw = s[i];
            final String[] fields = StringUtils.split(uraw, ";");
            final ChatUser uinfo2 = new ChatUser(fields[0], fields[1], fields.length - 2);
            if (uinfo2.caption.equals(oldSelection))
            {
              item = null;
            }
            for (int j = 2; j < fields.length; j++)
            {
              uinfo2.addFrame(fields[j]);
            }
            users.addElement(uinfo2);
          }
        }
        if (item != null)
        {
          users.insertElementAt(item, 0);
        }
        // With no earlier selection the own nick is selected, and selectUser falls back to index 0
        // when that nick is absent.
        if (oldSelection.length() == 0)
        {
          this.selectUser(myNick);
        }
        else
        {
          this.selectUser(oldSelection);
        }
        if (rightMenu != null)
        {
          // Label becomes defaultTarget when the own entry is selected, otherwise the selected
          // caption.
          rightMenu.setLabel(getTargetName());
        }

        return;
      }
      if (body.startsWith(":todef"))
      {
        // Offset 7 skips ":todef" and one separator.
        defaultTarget = body.substring(7);

        return;
      }
      if (body.startsWith(":setsmiles"))
      {
        // Offset 11 skips ":setsmiles" and one separator; SmileParser parses the remainder, and
        // its codes and icons are handed to MessageBox.
        body = body.substring(11);
        SmileParser.parse(body);
        MessageBox.setSmileys(SmileParser.smileCodes, SmileParser.smileIcons);

        return;
      }

      return;
    }
    // With filterMode 1, own lines are dropped; a leading colon on the author is stripped before
    // the message is stored.
    if (author.equals(myNick) && this.filterMode == 1)
    {
      return;
    }
    String nick;
    if (author.startsWith(":"))
    {
      nick = author.substring(1);
    }
    else
    {
      nick = author;
    }

    appendMessage(new MessageItem(this.getTimestamp(), nick, body, messageKind));
  }

  /**
   * Builds zero-padded hours and minutes joined by a colon and followed by two spaces, so 9:05
   * gives "09:05  ". Returns null when showTime is 0 or less.
   */
  public final String getTimestamp()
  {
    if (this.showTime > 0)
    {
      final Date date = new Date();
      this.calendar.setTime(date);
      String hh = new StringBuffer().append("").append(this.calendar.get(Calendar.HOUR_OF_DAY)).toString();
      String mm = new StringBuffer().append("").append(this.calendar.get(Calendar.MINUTE)).toString();
      String ss = new StringBuffer().append("").append(this.calendar.get(Calendar.SECOND)).toString();
      if (hh.length() < 2)
      {
        hh = new StringBuffer().append("0").append(hh).toString();
      }
      if (mm.length() < 2)
      {
        mm = new StringBuffer().append("0").append(mm).toString();
      }
      if (ss.length() < 2)
      {
        ss = new StringBuffer().append("0").append(ss).toString();
      }

      return new StringBuffer().append(hh).append(":").append(mm).append("  ").toString();
    }

    return null;
  }

  /**
   * defaultTarget stands in for the own nick, so the right menu names the default audience rather
   * than oneself.
   */
  private String getTargetName()
  {
    final String selected = this.getSelectedId();
    if (myNick != null && defaultTarget != null && myNick.equals(selected))
    {
      return defaultTarget;
    }
    return selected;
  }

  /**
   * When the buffer is full, every entry shifts down one and both selection indices follow, so a
   * selection on the dropped message becomes -1. The new message is then wrapped to the text
   * columns, and totalHeight is recomputed from scratch.
   */
  private void appendMessage(final MessageItem messageItem)
  {
    if (messageCount == messages.length)
    {
      // buffer full: drop the oldest message
      for (int i = 1; i < messages.length; i++)
      {
        messages[i - 1] = messages[i];
      }
      --messageCount;
      if (selectStart >= 0)
      {
        --selectStart;
      }
      if (selectedIndex >= 0)
      {
        --selectedIndex;
      }
    }
    messages[messageCount] = messageItem;
    if (messageCount < messages.length)
    {
      ++messageCount;
    }
    messageItem.wrap(textWidth, indentWidth);
    this.recalcHeight();
  }

  /**
   * contentHeight mirrors the total for the static scroll code.
   */
  public final void recalcHeight()
  {
    this.totalHeight = 0;
    for (int i = 0; i < messageCount; i++)
    {
      this.totalHeight += messages[i].getHeight();
    }
    contentHeight = this.totalHeight;
  }

  /**
   * A spec with % after at least one character is a percentage of Node.getScreenWidth(): "70%" on
   * a 240 px screen gives 168. Otherwise the whole string is parsed as pixels.
   */
  public final void updateWidth()
  {
    if (this.widthSpec.indexOf("%") > 0)
    {
      final int vw = StringUtils.parseInt(this.widthSpec.substring(0, this.widthSpec.length() - 1));
      this.width = Node.getScreenWidth() * vw / 100;
    }
    else
    {
      this.width = StringUtils.parseInt(this.widthSpec);
    }
  }

  /**
   * Same rule as updateWidth, measured against Node.getScreenHeight(): "40%" of 320 gives 128.
   */
  public final void updateHeight()
  {
    if (this.heightSpec.indexOf("%") > 0)
    {
      final String hspec = this.heightSpec.substring(0, this.heightSpec.length() - 1);
      final int vh = StringUtils.parseInt(hspec);
      this.height = Node.getScreenHeight() * vh / 100;
    }
    else
    {
      this.height = StringUtils.parseInt(this.heightSpec);
    }
  }

  /**
   * Closes the user list first if it is open, then shows or hides the top, left and right menus;
   * the extra menu keeps its state.
   */
  public final void setVisible(final boolean visible_)
  {
    System.out.println(new StringBuffer().append("set visible chat in ").append(visible_).toString());
    visible = visible_;
    if (userListOpen)
    {
      this.toggleUserList();
    }
    if (topMenu != null)
    {
      topMenu.visible = visible_;
    }
    if (leftMenu != null)
    {
      leftMenu.visible = visible_;
    }
    if (rightMenu != null)
    {
      rightMenu.visible = visible_;
    }
  }

  /**
   * Must follow the commands that set the specs and menu fields, because it reads them once to
   * size the panel and create the menus.
   */
  public final void setScreen(final Button screen)
  {
    ChatView.screen = screen;

    this.updateHeight();
    this.updateWidth();

    // Example: width 168 gives innerWidth 162, indentWidth 48, textWidth 113, textLeft 6 and
    // indentLeft 57.
    final int innerWidth = this.width - 6;
    leftPadding = 0;
    indentWidth = innerWidth * 30 / 100;

    textWidth = innerWidth * 70 / 100;
    gapSize = 3;

    textLeft = gapSize + 3 + leftPadding;

    indentLeft = textLeft + 3 + indentWidth;
    // 400 pixels fill one 20×20 ARGB tile; the background uses alpha 0xe0 and the highlight is
    // opaque.
    final int[] rgb1 = new int[400];
    final int[] rgb2 = new int[400];
    for (int i = 0; i < rgb1.length; i++)
    {
      rgb1[i] = 0xe0000000 | this.textColor;
      rgb2[i] = 0xff000000 | this.textColor;
    }
    backgroundTile = Image.createRGBImage(rgb1, 20, 20, true);
    highlightTile = Image.createRGBImage(rgb2, 20, 20, true);

    if (this.topMenuId > 0)
    {
      // A menu is created only when its id is positive, under a fresh id taken by decrementing
      // StringUtils.nextId, and is shown only on touch screens.
      topMenu = GameManager.createObject(GameManager.getWorld("game"), --StringUtils.nextId, this.topMenuId, StringUtils.computeX(this.topMenuAlign, this.width, this.topMenuX), StringUtils.computeY(this.topMenuAlign, this.height, this.topMenuY) + this.scrollShift, 0);

      topMenu.visible = GameCanvas.touchScreen;
    }

    if (this.leftMenuId > 0)
    {
      leftMenu = GameManager.createObject(GameManager.getWorld("game"), --StringUtils.nextId, this.leftMenuId, StringUtils.computeX(this.leftMenuAlign, this.width, this.leftMenuX), StringUtils.computeY(this.leftMenuAlign, this.height, this.leftMenuY) + this.scrollShift, 0);

      leftMenu.visible = GameCanvas.touchScreen;
    }

    if (this.rightMenuId > 0)
    {
      rightMenu = GameManager.createObject(GameManager.getWorld("game"), --StringUtils.nextId, this.rightMenuId, StringUtils.computeX(this.rightMenuAlign, this.width, this.rightMenuX), StringUtils.computeY(this.rightMenuAlign, this.height, this.rightMenuY) + this.scrollShift, 0);

      rightMenu.setLabel(defaultTarget);
      rightMenu.visible = GameCanvas.touchScreen;
    }

    if (this.extraMenuId > 0)
    {
      extraMenu = GameManager.createObject(GameManager.getWorld("game"), --StringUtils.nextId, this.extraMenuId, StringUtils.computeX(this.extraMenuAlign, this.width, this.extraMenuX), StringUtils.computeY(this.extraMenuAlign, this.height, this.extraMenuY) + this.scrollShift, 0);

      // Stays hidden until toggleUserList opens the list.
      extraMenu.visible = false;
    }

    // Reapplies a hidden state so the newly created menus are hidden too.
    if (!visible)
    {
      this.setVisible(visible);
    }
    layoutMenus();
  }

  /**
   * Recomputes every menu position from its alignment, offset and the current panel size, shifted
   * by scrollShift. It then moves the host screen by the same shift and sizes its viewport to the
   * canvas.
   */
  public final void layoutMenus()
  {
    if (topMenu != null)
    {
      topMenu.setPosition(StringUtils.computeX(this.topMenuAlign, this.width, this.topMenuX), StringUtils.computeY(this.topMenuAlign, this.height, this.topMenuY) + this.scrollShift);
    }
    if (leftMenu != null)
    {
      leftMenu.setPosition(StringUtils.computeX(this.leftMenuAlign, this.width, this.leftMenuX), StringUtils.computeY(this.leftMenuAlign, this.height, this.leftMenuY) + this.scrollShift);
    }
    if (rightMenu != null)
    {
      rightMenu.setPosition(StringUtils.computeX(this.rightMenuAlign, this.width, this.rightMenuX), StringUtils.computeY(this.rightMenuAlign, this.height, this.rightMenuY) + this.scrollShift);
    }
    if (extraMenu != null)
    {
      extraMenu.setPosition(StringUtils.computeX(this.extraMenuAlign, this.width, this.extraMenuX), StringUtils.computeY(this.extraMenuAlign, this.height, this.extraMenuY) + this.scrollShift);
    }
    if (screen != null)
    {
      screen.layoutAt(screen.screenX, 0, 0 + this.scrollShift);
      screen.setViewport(GameCanvas.width, GameCanvas.height);
    }
  }

  // applies one chat setting read from the stream; many values are read and discarded
  public final void handleCommand(final int command, final PackedBuffer in)
  {
  // The labelled block lets every case leave with a single break; a command outside 42 to 81 reads
  // nothing from in.
  COMMAND_SET: do
  {
    switch (command)
    {
      case 42:
        this.widthSpec = in.readCString();

        break COMMAND_SET;
      case 43:
        this.heightSpec = in.readCString();

        break COMMAND_SET;
      case 44:
        this.showTime = StringUtils.parseInt(in.readCString());

        break COMMAND_SET;
      case 45:
        final String nickEnabled = in.readCString();
        StringUtils.parseInt(nickEnabled);

        break COMMAND_SET;
      case 46:
        this.textColor = StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 47:
        redColor = StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 48:
        greenColor = StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 49:
        blueColor = StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 50:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 51:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 52:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 53:
        in.readCString();

        break COMMAND_SET;
      case 54:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 55:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 56:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 57:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 58:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 59:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 60:
        in.readCString();

        break COMMAND_SET;
      case 61:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 62:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 63:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 64:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 65:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 66:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 67:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 68:
        StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 69:
        leftMenuId = in.readVarInt();

        break COMMAND_SET;
      case 70:
        leftMenuX = in.readVarInt();
        leftMenuY = in.readVarInt();
        leftMenuAlign = in.readVarInt();

        break COMMAND_SET;
      case 71:
        nickPrefix = in.readCString();

        break COMMAND_SET;
      case 72:
        topMenuId = in.readVarInt();

        break COMMAND_SET;
      case 73:
        topMenuX = in.readVarInt();
        topMenuY = in.readVarInt();
        topMenuAlign = in.readVarInt();

        break COMMAND_SET;
      case 74:
        in.readVarInt();
        in.readVarInt();
        in.readVarInt();

        break COMMAND_SET;
      case 75:
        yellowColor = StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 76:
        cyanColor = StringUtils.parseHex(in.readCString());

        break COMMAND_SET;
      case 77:
        this.filterMode = in.readVarInt();

        break COMMAND_SET;
      case 78:
        rightMenuId = in.readVarInt();

        break COMMAND_SET;
      case 79:
        rightMenuX = in.readVarInt();
        rightMenuY = in.readVarInt();
        rightMenuAlign = in.readVarInt();

        break COMMAND_SET;
      case 80:
        // Carries a name and a value for user-strip settings. Some names must match exactly and
        // others only need to be contained, and "c_u_selColor" is tested before the containment
        // test for "c_u_selfColor". Unknown names are ignored after both strings are read.
        final String name = in.readCString();
        final String valueStr = in.readCString();
        if (name.equals("c_u_h"))
        {
          entryHeight = StringUtils.parseInt(valueStr);
        }
        else if (name.indexOf("c_u_w") >= 0)
        {
          entryWidth = StringUtils.parseInt(valueStr);
        }
        else if (name.equals("c_u_selColor"))
        {
          selectedColor = StringUtils.parseColor(valueStr);
        }
        else if (name.indexOf("c_u_selfColor") >= 0)
        {
          selfColor = StringUtils.parseColor(valueStr);
        }
        else if (name.equals("c_u_url"))
        {
          profileUrl = valueStr;
        }
        else if (name.equals("c_u_avaPos"))
        {
          // The value is "x,y", so "4,6" sets avatarX to 4 and avatarY to 6.
          final String[] s2 = StringUtils.split(valueStr, ",");
          avatarX = StringUtils.parseInt(s2[0]);
          avatarY = StringUtils.parseInt(s2[1]);
        }
        else if (name.indexOf("c_u_textPos") >= 0)
        {
          final String[] s2 = StringUtils.split(valueStr, ",");
          textX = StringUtils.parseInt(s2[0]);
          textY = StringUtils.parseInt(s2[1]);
        }

        break COMMAND_SET;
      case 81:
        // Carries named settings for the extra menu and the bottom bar height; the three
        // text-position values are parsed but not kept.
        final String name2 = in.readCString();
        final String valueStr2 = in.readCString();
        if (name2.equals("c_menuKind"))
        {
          extraMenuId = StringUtils.parseInt(valueStr2);
        }
        else if (name2.equals("c_menuPosX"))
        {
          extraMenuX = StringUtils.parseInt(valueStr2);
        }
        else if (name2.equals("c_menuPosY"))
        {
          extraMenuY = StringUtils.parseInt(valueStr2);
        }
        else if (name2.equals("c_menuPosAlign"))
        {
          extraMenuAlign = StringUtils.parseInt(valueStr2);
        }
        else if (name2.equals("c_menuTextPosX"))
        {
          StringUtils.parseInt(valueStr2);
        }
        else if (name2.equals("c_menuTextPosY"))
        {
          StringUtils.parseInt(valueStr2);
        }
        else if (name2.equals("c_menuTextPosAlign"))
        {
          StringUtils.parseInt(valueStr2);
        }
        else if (name2.equals("c_bottomMenuH"))
        {
          this.bottomMenuH = StringUtils.parseInt(valueStr2);
        }
    }
  } while (false);
  }

  /**
   * Opening grows the panel to the full canvas and sets scrollShift to the extra height, so menus
   * laid out from the bottom move down with it; a 128 px panel on a 320 px canvas gives a shift of
   * 192. Closing restores the saved size.
   */
  public final void toggleUserList()
  {
    if (!userListOpen)
    {
      this.savedWidth = this.width;
      this.savedHeight = this.height;
      this.width = GameCanvas.width;
      this.height = GameCanvas.height;
      this.scrollShift = this.height - this.savedHeight;
      if (rightMenu != null)
      {
        rightMenu.visible = false;
      }
      if (extraMenu != null)
      {
        extraMenu.visible = true;
      }
      this.layoutMenus();
    }
    else
    {
      this.width = this.savedWidth;
      this.height = this.savedHeight;
      this.scrollShift = 0;
      if (GameCanvas.touchScreen && rightMenu != null)
      {
        rightMenu.visible = true;
        rightMenu.setLabel(this.getTargetName());
      }
      if (extraMenu != null)
      {
        extraMenu.visible = false;
      }
      this.layoutMenus();
    }
    // Selections and scroll are reset in both directions because the message area height changes.
    selectStart = -1;
    selectedIndex = -1;
    scrollY = 0;
    userListOpen = !userListOpen;
  }

  /**
   * Bounds are strict: points on the panel's top or left edge, or at width or height, count as
   * outside.
   */
  public final boolean contains(final int x, final int y)
  {
    if (!visible)
    {
      return false;
    }
    if (screen != null && screen.locked)
    {
      return false;
    }
    if (x > 0 && x < this.width && y > 0 && y < this.height)
    {

      return true;
    }

    return false;
  }

  /**
   * Checks run in order: top, right and left menus, the extra menu, a touched message, then the
   * user strip. Only the three menus and a message whose author is in the list return true; a
   * strip tap returns false.
   */
  public final boolean handlePointer(final int x, final int y)
  {
    if (x > 0 && x < this.width && y > 0 && y < this.height)
    {
      if (topMenu != null && topMenu.visible && topMenu.contains(x, y))
      {
        // Opens MessageBox with an empty prefix for oneself, otherwise with the selected id
        // followed by a comma and a space.
        final String clientId = this.getSelectedId();
        if (clientId.equals(myNick))
        {
          MessageBox.show("", 10);
        }
        else
        {
          MessageBox.show(new StringBuffer().append(clientId).append(", ").toString(), 10);
        }

        return true;
      }
      if (rightMenu != null && rightMenu.visible && rightMenu.contains(x, y))
      {
        // Reselecting the current id also relabels the right menu before the list opens.
        this.selectUser(this.getSelectedId());
        this.toggleUserList();

        return true;
      }
      if (leftMenu != null && leftMenu.visible && leftMenu.contains(x, y))
      {
        this.toggleUserList();

        return true;
      }
      // Does not return, so the tap continues to the checks below.
      if (extraMenu != null && extraMenu.visible && extraMenu.contains(x, y))
      {
        GameManager.onSpriteAction(extraMenu);
      }
      // A touched message selects its author in the list; an author not in the list opens
      // MessageBox addressed to them.
      if (selectedIndex >= 0 && selectedIndex >= 0 && selectedIndex < messageCount)
      {
        final String uid = messages[selectedIndex].author;
        for (int i = 0; i < users.size(); i++)
        {
          final ChatUser uinfo = (ChatUser) users.elementAt(i);
          if (uinfo.caption.equals(uid))
          {
            this.currentIndex = i;

            return true;
          }
        }
        MessageBox.show(new StringBuffer().append(uid).append(", ").toString(), 10);
      }
      if (userListOpen)
      {
        for (int i = 0; i < users.size(); i++)
        {
          final ChatUser uinfo = (ChatUser) users.elementAt(i);
          if (x > uinfo.x && x < uinfo.x + entryWidth && y > uinfo.y && y < uinfo.y + entryHeight)
          {
            // Tapping the entry that is already selected opens MessageBox as the top menu does,
            // while tapping another entry only selects it.
            final String clientId2 = this.getSelectedId();
            if (clientId2.equals(uinfo.caption))
            {
              if (clientId2.equals(myNick))
              {
                MessageBox.show("", 10);
              }
              else
              {
                MessageBox.show(new StringBuffer().append(uinfo.caption).append(", ").toString(), 10);
              }

              return false;
            }
            this.selectUser(uinfo.caption);

            return false;
          }
        }
      }
    }

    return false;
  }

  /**
   * Linear search by caption that also relabels the right menu on a match. No match, including a
   * null uid, sets currentIndex to 0 and returns -1 without relabelling.
   */
  public final int selectUser(final String uid)
  {
    for (int i = 0; i < users.size(); i++)
    {
      final ChatUser uinfo = (ChatUser) users.elementAt(i);
      if (uid != null && uid.equals(uinfo.caption))
      {
        this.currentIndex = i;
        if (rightMenu != null)
        {
          rightMenu.setLabel(uid);
        }

        return i;
      }
    }
    this.currentIndex = 0;

    return -1;
  }

  /**
   * Defaults to the selected id. An id longer than two characters opens MessageBox addressed to
   * it, or with an empty prefix when it is the own nick; a shorter id opens it empty.
   */
  public final void writeTo(String clientId)
  {
    if (clientId == null)
    {
      clientId = this.getSelectedId();
    }
    if (clientId != null && clientId.length() > 2)
    {
      if (myNick != null && clientId.equals(myNick))
      {
        MessageBox.show("", 10);
      }
      else
      {
        MessageBox.show(new StringBuffer().append(clientId).append(", ").toString(), 10);
      }

      return;
    }
    MessageBox.show("", 10);
  }

  /**
   * Acts only while the user list is open. Left and right return true at once; the other key bits
   * are checked one after another, so several can act in one call, and each handled bit clears
   * GameCanvas.pressedKeys.
   */
  public final boolean handleKey(final int keys)
  {
    if (userListOpen)
    {
      if ((keys & GameCanvas.leftMask) != 0)
      {
        this.moveSelectionBack();
        GameCanvas.pressedKeys = 0;
        selectMode = false;

        return true;
      }
      if ((keys & GameCanvas.rightMask) != 0)
      {
        this.moveSelectionForward(false);
        GameCanvas.pressedKeys = 0;
        selectMode = false;

        return true;
      }
      if ((keys & 0x1000) != 0 && userListOpen && extraMenu != null)
      {
        GameManager.onSpriteAction(extraMenu);
        GameCanvas.pressedKeys = 0;
      }
      // Outside select mode this addresses the selected user; in select mode it selects the author
      // of the key-selected message and leaves select mode.
      if ((keys & 0x800) != 0)
      {
        GameCanvas.pressedKeys = 0;
        if (!selectMode)
        {
          this.writeTo(null);
        }
        else if (selectMode)
        {
          selectMode = false;
          if (selectStart >= 0)
          {
            this.selectUser(messages[selectStart].author);
          }
          selectStart = -1;
        }
        GameCanvas.pressedKeys = 0;
      }
      // The first up or down press selects the newest message and enters select mode; later
      // presses move the selection within the buffer.
      if ((keys & GameCanvas.upMask) != 0)
      {
        if (!selectMode)
        {
          ChatView.selectLatest();
          selectMode = true;
        }
        else
        {
          ChatView.selectPrevious();
        }
        GameCanvas.pressedKeys = 0;
      }
      if ((keys & GameCanvas.downMask) != 0)
      {
        if (!selectMode)
        {
          ChatView.selectLatest();
          selectMode = true;
        }
        else
        {
          ChatView.selectNext();
        }
        GameCanvas.pressedKeys = 0;
      }
      if ((keys & 0x100) != 0)
      {
        MessageBox.primary.pendingUrl = new StringBuffer().append(this.nickPrefix).append(this.getSelectedId()).toString();

        GameCanvas.pressedKeys = 0;
      }
      // Selects the own entry and leaves select mode; returns true only when the own nick is in
      // the list.
      if ((keys & 0x4000) != 0)
      {
        for (int i = 0; i < users.size(); i++)
        {
          final ChatUser uinfo = (ChatUser) users.elementAt(i);
          if (myNick.equals(uinfo.caption))
          {
            this.currentIndex = i;
            selectMode = false;
            GameCanvas.pressedKeys = 0;

            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * selectLatest jumps to the newest message, and the next two helpers move one step while staying
   * within 0 to messageCount - 1.
   */
  public static void selectLatest()
  {
    if (messageCount > 0)
    {
      selectStart = messageCount - 1;
    }
  }

  public static void selectPrevious()
  {
    if (selectStart > 0)
    {
      --selectStart;
    }
  }

  public static void selectNext()
  {
    if (selectStart < messageCount - 1)
    {
      ++selectStart;
    }
  }

  // kinetic scrolling with spring-back past either end of the message list
  public static void updateScroll()
  {
    // While the pointer is held, a press longer than 200 ms with no drag event stops any fling.
    if (dragging)
    {
      if (System.currentTimeMillis() > touchStartTime + 200 && !dragged)
      {
        scrollSpeed = 0;
      }
    }
    else
    {
      // After release, scrollY is clamped to within maxOverscroll of either end, and scrollState
      // records which end was passed: negative beyond the newest message, positive beyond the
      // oldest.
      if (scrollY > viewHeight - maxOverscroll)
      {
        scrollState = -2;
        scrollY = viewHeight - maxOverscroll;
      }
      if (scrollY > 0)
      {
        scrollState = -1;
      }
      if (scrollY < -contentHeight + maxOverscroll)
      {
        scrollY = -contentHeight + maxOverscroll;
        scrollState = 2;
      }
      if (scrollY < -contentHeight + viewHeight)
      {
        scrollState = 1;
      }
      // Spring speed is three times the overshoot, aimed back toward the resting range.
      if (scrollState < 0 && scrollSpeed < scrollY)
      {
        scrollSpeed = -scrollY * 3;
      }
      if (scrollState > 0)
      {
        scrollSpeed = (viewHeight - (contentHeight + scrollY)) * 3;
      }
      // Steps at most every 50 ms, with elapsed time capped at 100 ms. Speed 500 over 60 ms moves
      // 30 px, then the speed drops to 500 * 100 / 130 = 384, because the divisor grows with
      // speed.
      if (System.currentTimeMillis() > lastFrameTime + 50 && scrollSpeed != 0)
      {
        scrollY = (int) (scrollY + scrollSpeed * Math.min(100L, System.currentTimeMillis() - lastFrameTime) / 1000L);
        final int sd = 120 + Math.abs(scrollSpeed / 50);
        scrollSpeed = scrollSpeed * 100 / sd;
        lastFrameTime = System.currentTimeMillis();
      }
      // Within 3 px of the resting edge the spring snaps exactly onto it and stops.
      if (scrollState > 0)
      {
        if (scrollY + contentHeight > viewHeight - 3)
        {
          scrollY = viewHeight - contentHeight;
          scrollSpeed = 0;
          scrollState = 0;
        }
      }
      else if (scrollState < 0)
      {
        if (scrollY < 3)
        {
          scrollY = 0;
          scrollSpeed = 0;
          scrollState = 0;
        }
      }
    }
  }

  /**
   * Resets drag tracking and chooses touchMode: with the list closed, or above height -
   * entryHeight - bottomMenuH, a press targets the messages.
   */
  public final void onPointerDown(final int x, final int y)
  {
    dragAccumX = 0;
    dragAccumY = 0;
    touchStartTime = System.currentTimeMillis();
    lastDragTime = System.currentTimeMillis();
    dragging = true;
    dragged = false;
    tapped = false;
    // 1 = message area, 2 = user list strip
    if (!userListOpen || y <= this.height - entryHeight - this.bottomMenuH)
    {
      touchMode = 1;
    }
    else
    {
      touchMode = 2;
    }
    if (touchMode == 1)
    {
      // Newest messages are hit-tested first; the first one containing y becomes selectedIndex,
      // and the method returns before the trace line.
      for (int idx = messageCount - 1; idx >= 0; idx--)
      {
        if (messages[idx].contains(y))
        {
          System.out.println(new StringBuffer().append("select Text ").append(messages[idx].body).toString());
          selectedIndex = idx;
          return;
        }
      }
    }
    System.out.println(new StringBuffer().append("Select chat type = ").append(touchMode).toString());
  }

  /**
   * In the message area, drag distance is applied in steps at most every 200 ms. A step over 20 px
   * also sets a fling of 20 times the distance, opposite in sign and limited to ±maxScrollSpeed:
   * 30 px down gives -600, clamped to -500, and scrollY falls by 30.
   */
  public final void onPointerDrag(final int dx, final int dy)
  {
    dragged = true;
    dragAccumX += dx;
    dragAccumY += dy;
    if (touchMode == 1)
    {
      if (System.currentTimeMillis() > lastDragTime + 200)
      {
        if (Math.abs(dragAccumY) > 20)
        {
          scrollSpeed = -dragAccumY * 20;
          if (scrollSpeed > maxScrollSpeed)
          {
            scrollSpeed = maxScrollSpeed;
          }
          else if (scrollSpeed < -maxScrollSpeed)
          {
            scrollSpeed = -maxScrollSpeed;
          }
        }
        else
        {
          scrollSpeed = 0;
        }
        scrollY -= dragAccumY;
        lastDragTime = System.currentTimeMillis();
        dragAccumY = 0;
      }
    }
    else if (touchMode == 2 && userListOpen)
    {
      // On the strip, each half cell of horizontal movement moves the selection one entry, and
      // dragging right moves it back.
      if (dragAccumX > entryWidth / 2)
      {
        this.moveSelectionBack();
        dragAccumX = 0;
      }
      if (dragAccumX < -entryWidth / 2)
      {
        this.moveSelectionForward(false);
        dragAccumX = 0;
      }
    }
  }

  /**
   * A release without a drag counts as a tap and goes to handlePointer. Afterwards selectedIndex
   * is cleared unless tapped was set, and all drag flags reset; the result is always false.
   */
  public final boolean onPointerUp(final int x, final int y)
  {
    dragging = false;
    touchMode = 0;
    if (!dragged)
    {
      this.handlePointer(x, y);
    }
    if (!tapped)
    {
      selectedIndex = -1;
    }
    dragged = false;
    tapped = false;

    return false;
  }
}
