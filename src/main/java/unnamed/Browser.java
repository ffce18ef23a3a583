/*
 * Runs an in-app page viewer as a scene node: it parses markup into a page, draws it in a framed,
 * clipped viewport with a toolbar, and turns key and pointer input into cursor moves, scrolling,
 * activation, back and close. Each update first calls refresh, which sends any queued URL through
 * AssetManager when nothing is in flight, then handles keys and, on touch screens, pointer
 * actions. openPage replaces the current page and pushes the old one onto a small history stack
 * that goBack pops. submit and submitMultipart build a multipart form from the page's labeled
 * components and queue the document's action URL for the next refresh. Hit testing and painting
 * share the static margin, padding and button-bar sizes, so both must change together.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Browser extends Node
{

	/**
	 * Font slots filled by the constructor: 0 is white with an outline, 1 plain white, 2 bold
	 * black (used for menus); the other slots stay null.
	 */
	public static TextMetrics[] fonts = new TextMetrics[5];
	
	public int mode = 0;

	public int highlightColor = 0xFFCC66;

	private PageBuilder page;
	/**
	 * Remembered by paint so that a page change forces the underlying node to repaint.
	 */
	private PageBuilder lastPainted;

	/**
	 * History of earlier pages. openPage pushes only while stackDepth is below length - 1, so at
	 * most six slots are used; when they are full, the replaced page is dropped instead of pushed.
	 */
	private PageBuilder[] pageStack = new PageBuilder[7];
	private int stackDepth = 0;
	
	public int width;
	public int height;
	public int scrollX;
	public int scrollY;

	private HttpRequest form;
	/**
	 * Nonzero while a request is in flight. loadUrl sets it to 1 and openPage clears it. While it
	 * is set, pointer input, submit and flushPendingUrl all do nothing.
	 */
	public int busy;
	private final Hashtable cache;
	/**
	 * URL waiting to be loaded; submit sets it and flushPendingUrl sends it once busy is 0.
	 */
	public String pendingUrl;
	
	private final SmileTextBox smileBox;

	private final Overlay overlay;

	private final KeyState keys;
	private final Pointer pointer;
	
	private boolean pressed;

	public static int marginLeft = 7;
	public static int marginTop = 7;
	public static int padding = 5;
	public static int buttonBarHeight = 24;
	
	public static int contentWidth;
	public static int maxWidth = 300;
	// toolbar third hit by the pointer: 0 back, 1 middle, 2 close; -1 none
	public static int pressedZone = -1;
	/**
	 * Added to the y of a press more than 50 pixels below the content top while the active control
	 * has items, so the hit test lands in the control's scrolled list.
	 */
	public static int extraScroll = 0;
	private Component pressTarget = null;
	private Component focusedTarget = null;
	private int pressX;
	private int pressY;
	
	public static int lastAction = 0;
	
	public static Image backgroundImage;

	public static int paintCounter = 0;
	
	public static boolean repaintNeeded = false;
	
	public static Button backButton;
	
	public static Button closeButton;
	
	public static Button cursorButton;

	public static Document currentDocument;

	/**
	 * Parsed values of zero or less leave the current maximum unchanged.
	 */
	public static void setMaxWidth(String param)
	{
		int w = StringUtils.parseInt(param);
		if (w > 0)
		{
			maxWidth = w;
		}
	}

	private static void setFont(TextMetrics font, int index)
	{
		fonts[index] = font;
	}

	/**
	 * Returns null for an empty slot or an index past the end of the array.
	 */
	public static TextMetrics getFont(int index)
	{
		if (index < fonts.length)
		{
			if (fonts[index] == null)
			{
				return null;
			}

			return fonts[index];
		}
		return null;
	}

	/**
	 * Fonts are created in slot order. If one throws, that slot and any later ones stay null.
	 */
	public Browser(int width, int height, KeyState keys, Pointer pointer, SmileTextBox smileBox)
	{
		super();

		this.smileBox = smileBox;
		this.width = width;
		this.height = height;
		this.keys = keys;
		this.pointer = pointer;
		this.overlay = new Overlay(this);
		this.form = new HttpRequest(null);
		this.cache = new Hashtable();
		this.busy = 0;
		try
		{
			StringUtils.preload("/amigaFontV2");
			TextMetrics font;
			font = new BitmapTextMetrics(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			font.setColor(0xFFFFFF);
			font.setOutlineColor(0);

			setFont(font, 0);

			font = new BitmapTextMetrics(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			font.setColor(0xFFFFFF);
			setFont(font, 1);

			font = new BitmapTextMetrics(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			font.setColor(0);
			setFont(font, 2);
		}
		catch (Exception ex)
		{
			// fonts that failed to load stay unset
		}
	}

	public final void togglePickMode(int i)
	{

	}

	public final int getSceneKind()
	{
		return 1;
	}

	public final void onShow()
	{

	}

	/**
	 * Refresh comes first so a queued URL goes out before this frame's input is handled.
	 */
	public final void update()
	{
		refresh();

		processKeys();

		// pointer input is only handled on touch screens
		if (GameCanvas.touchScreen)
		{
			processPointer();
		}
	}

	/**
	 * Pointer action codes 1 press, 3 drag and 2 release match the cases in processPointer.
	 */
	public final void pointerPressed(int x, int y)
	{
		pointer.update(x, y, (byte) 1);
	}

	public final void pointerDragged(int x, int y)
	{
		pointer.update(x, y, (byte) 3);
	}

	public final void pointerReleased(int x, int y)
	{
		pointer.update(x, y, (byte) 2);
	}

	public final void keyPressed(int keyCode)
	{
		keys.press(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		keys.release(keyCode);
	}

	/**
	 * Makes the previous page current; does nothing when the history is empty.
	 */
	private void goBack()
	{
		if (stackDepth > 0)
		{
			page = pageStack[stackDepth - 1];
			stackDepth--;
		}
	}

	/**
	 * If a URL is still queued, the markup is ignored: busy is cleared, the URL is sent instead,
	 * and false is returned. On a parse failure with showErrorPage set, the markup is retried once
	 * wrapped in a paragraph, with showErrorPage false so the retry cannot recurse. Returns false
	 * when there is no page or the new page asks to close.
	 */
	public final boolean openPage(String markup, boolean showErrorPage)
	{
		System.out.println("page\n" + markup);
		if (pendingUrl != null)
		{
			busy = 0;
			flushPendingUrl();
			return false;
		}

		try
		{
			// Pages marked noCache or closeRequested are never kept in history.
			if (page != null && stackDepth < pageStack.length - 1)
			{
				if (!page.noCache && !page.closeRequested)
				{
					pageStack[stackDepth++] = page;
				}
			}
			page = new PageBuilder(markup, this);
			page.centerContent();
			page.ready = true;
			repaintNeeded = true;

			busy = 0;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (showErrorPage)
			{
				openPage("<body><p>" + markup + "</p></body>", false);
			}
		}

		busy = 0;
		if (page == null || page.closeRequested)
		{
			return false;
		}

		return true;
	}

	/**
	 * A width of 0 means automatic: the screen width minus both margins and paddings, capped at
	 * maxWidth. For example, 240 - 14 - 10 = 216, which stays under 300. A positive width is used
	 * as given, and a negative one leaves the uncapped width. The result is also stored in the
	 * static contentWidth.
	 */
	public final int computeWidth(int width)
	{
		contentWidth = this.width - 2 * marginLeft - 2 * padding;

		if (width == 0)
		{
			if (contentWidth > maxWidth)
			{
				contentWidth = maxWidth;
			}

		}
		else if (width > 0)
		{
			contentWidth = width;
		}

		return contentWidth;
	}

	public static int getContentWidth()
	{
		return contentWidth;
	}

	/**
	 * For a height of 320: 320 - 14 - 15 - 24 = 267. On screens taller than 480 the bar becomes
	 * 36, and because the field is static it stays 36.
	 */
	public final int computeHeight()
	{
		if (GameCanvas.height > 480)
		{
			buttonBarHeight = 36;
		}

		return height - 2 * marginTop - 3 * padding - buttonBarHeight;
	}

	/**
	 * A request with no form body goes through sendUrl; one with a body is sent with its boundary.
	 * The body is cleared afterwards so the next load does not resend it.
	 */
	private void loadUrl(String url)
	{
		busy = 1;

		if (form.body == null)
		{
			AssetManager.sendUrl(AssetManager.buildUrl(url, 2));
		}
		else
		{
			AssetManager.sendRequest(AssetManager.buildUrl(url, 2), form.body, form.boundary, 2);
		}

		form.clearBody();
	}

	/**
	 * clearHistory dereferences the current page, so this expects a page to be open.
	 */
	public static void closeBrowser(Browser instance)
	{
		instance.clearHistory();

		GameManager.activeScene = instance.unlink();

		GameCanvas.pressedKeys = 0;
		instance.busy = 0;

	}

	public final void refresh()
	{
		flushPendingUrl();

		if (page != null)
		{
			page.refreshIfNeeded();
		}

	}

	/**
	 * A point inside the content rectangle is converted to page-local coordinates and hit-tested.
	 * A point in the band from the frame top to the bottom of the toolbar instead sets pressedZone
	 * to its third of the view. For example, with viewWidth 210, a local x of 150 gives 150 / 70 =
	 * 2, the close zone. Toolbar hits return null.
	 */
	private Component componentAt(int x, int y)
	{
		int yOffset = 0;

		if (GameCanvas.touchScreen)
		{
			yOffset = buttonBarHeight;
		}

		if (page != null)
		{
			if (x > marginLeft + padding + page.offsetX
				&& x < marginLeft + padding + page.offsetX + page.viewWidth
				&& y > marginTop + 2 * padding + page.offsetY + yOffset
				&& y < marginTop + 2 * padding + yOffset + page.offsetY + page.viewHeight)
			{
				pressedZone = -1;

				if (page.activeControl != null)
				{
					if (page.activeControl.items != null)
					{
						if (y > marginTop + 2 * padding + page.offsetY + yOffset + 50)
						{
							if (extraScroll > 0)
							{
								y += extraScroll;
							}
						}
					}
				}

				return page.clickAt(x - marginLeft - padding - page.offsetX, y - yOffset - marginTop - 2 * padding - page.offsetY, false);
			}
			else if (y > marginTop + page.offsetY && y < marginTop + 2 * padding + buttonBarHeight + page.offsetY)
			{
				pressedZone = (x - marginLeft - padding - page.offsetX) / (page.viewWidth / 3);
				return null;
			}
		}

		pressedZone = -1;
		return null;
	}

	private void processPointer()
	{
		// The action is consumed even when there is no page or a request is busy, so stale input
		// is discarded rather than replayed later.
		lastAction = pointer.consumeAction();

		if (page == null)
		{
			return;
		}

		if (busy != 0)
		{
			return;
		}

		switch (lastAction)
		{
			case 1: // pressed
				pressed = true;
				pressX = pointer.x;
				pressY = pointer.y;

				pressTarget = componentAt(pointer.x, pointer.y);
				focusedTarget = pressTarget;
				break;
			case 2: // released
				// Toolbar zones act on release: zone 0 goes back and zone 2 closes.
				if (pressedZone >= 0)
				{
					if (pressedZone == 0)
					{
						goBack();
					}
					else if (pressedZone == 1)
					{
						// the middle zone has no action
					}
					else if (pressedZone == 2)
					{
						closeBrowser(this);

					}
					pressedZone = -1;

				}

				// A tap activates the focused component only when press and release hit the same
				// non-null component. While the overlay is shown, the release goes to the overlay
				// instead.
				if (pressed)
				{
					if (overlay.visible)
					{
						overlay.click(pointer.x, pointer.y);
					}
					else
					{
						Component released = componentAt(pointer.x, pointer.y);
						if (released == pressTarget && pressTarget != null)
						{
							page.activateFocused(true);
						}

					}
				}
				else if (focusedTarget != null
					&& focusedTarget instanceof Highlightable)
				{
					((Highlightable) focusedTarget).unhighlight();
				}
				pressed = false;
				break;

			case 3: // moved
				// Moving more than 20 pixels on either axis, for example from x 100 to 121, turns
				// the press into a drag and removes the highlight from the pressed component.
				if (Math.abs(pressX - pointer.x) > 20
					|| Math.abs(pressY - pointer.y) > 20)
				{
					pressed = false;
					if (pressTarget != null
						&& pressTarget instanceof Highlightable)
					{
						((Highlightable) pressTarget).unhighlight();
					}
					pressTarget = null;
				}

				if (overlay.visible)
				{
					overlay.scroll(pointer.deltaY);
					pressedZone = -1;
					break;
				}

				// Once a press has become a drag, movement scrolls the page opposite to the
				// finger. With an active control, only the vertical delta moves its cursor
				// instead.
				if (!pressed)
				{
					if (page.activeControl != null)
					{
						page.moveCursor(0, pointer.deltaY, false);
					}
					else
					{
						page.scrollBy(-pointer.deltaX, -pointer.deltaY, false);
					}
					pressedZone = -1;
					break;
				}
		}

	}

	/**
	 * Releases the root of every stacked page and of the current page, then empties the cache. The
	 * current page must be non-null.
	 */
	private void clearHistory()
	{
		System.out.println("CLEAR BROWSER HISTORY");

		for (int i = 0; i < pageStack.length; i++)
		{
			if (pageStack[i] != null)
			{
				pageStack[i].clearRoot();
				pageStack[i] = null;
			}
		}

		stackDepth = 0;

		page.clearRoot();
		page = null;

		cache.clear();
	}

	public final void processKeys()
	{
		// Masks are compared exactly, so a combination of keys matches none of the single-key
		// cases.
		int keyMask = keys.takeLastMask();

		// While a capture player exists, 256 releases the capture and any other key takes a
		// snapshot. All other handling is skipped.
		if (VideoCaptureScreen.player != null)
		{
			if (keyMask != 0)
			{
				System.out.println("check m_Player");

				if (keyMask == 256)
				{
					VideoCaptureScreen.releaseCapture();
				}
				else
				{
					VideoCaptureScreen.takeSnapshot();
				}
			}

			GameCanvas.pressedKeys = 0;
			return;
		}
		else if (overlay.visible)
		{
			switch (keyMask)
			{
				case 1:
					overlay.selectPrevious();
					break;
				case 4:
					overlay.selectNext();
					break;
				case 64:
					overlay.activate();
					break;
				default:
					break;
			}

			return;
		}
		else
		{
			switch (keyMask)
			{
				case 64:
					// When this browser is MessageBox.secondary, activation unlinks it from the
					// scene instead of activating the page.
					if (this == MessageBox.secondary)
					{
						GameManager.activeScene = unlink();
					}
					else
					{
						page.activateFocused(true);
					}
					GameCanvas.pressedKeys = 0;
					return;

				case 128:
					goBack();
					break;

				case 256:
					closeBrowser(this);

					break;

				// Held keys step the cursor 6 pixels. Masks 8 and 4096 move left, 2 and 16384
				// right, 1 and 1024 up, 4 and 65536 down. The first match on each axis wins, and
				// the keys are reset when moveCursor reports a move.
				default:
					int dx = 0;
					int dy = 0;
					if (keys.hasKey(8))
					{
						dx = -6;
					}
					else if (keys.hasKey(2))
					{
						dx = 6;
					}
					else if (keys.hasKey(4096))
					{
						dx = -6;
					}
					else if (keys.hasKey(16384))
					{
						dx = 6;
					}

					if (keys.hasKey(1))
					{
						dy = -6;
					}
					else if (keys.hasKey(4))
					{
						dy = 6;
					}
					else if (keys.hasKey(1024))
					{
						dy = -6;
					}
					else if (keys.hasKey(65536))
					{
						dy = 6;
					}

					if ((dx != 0 || dy != 0) && page.moveCursor(dx, dy, true))
					{
						keys.reset();
					}
			}
		}
	}

	/**
	 * Because loadUrl sets busy, only one request is in flight at a time; later URLs wait in
	 * pendingUrl.
	 */
	private void flushPendingUrl()
	{

		if (busy == 0 && pendingUrl != null)
		{
			loadUrl(pendingUrl);
			pendingUrl = null;
		}
	}

	/**
	 * Builds a solid, fully opaque 20x20 tile. It is created once from the first page's bgColor
	 * and kept static, so later pages reuse it.
	 */
	private static void makeBackground(int color)
	{
		int size = 20;
		int[] array = new int[size * size];
		for (int i = 0; i < array.length; ++i)
		{
			array[i] = 0xFF000000 | color;
		}

		backgroundImage = Image.createRGBImage(array, size, size, true);
	}

	/**
	 * A null argument leaves that button as it was.
	 */
	public static void setButtons(String back, String close, String loading)
	{
		if (back != null)
		{
			setBackButton(back);
		}

		if (close != null)
		{
			setCloseButton(close);
		}

		if (loading != null)
		{
			setLoadingButton(loading);
		}

	}

	/**
	 * The parsed number is used as both width and height of a "br" world object placed at padding;
	 * drawToolbar later moves it.
	 */
	public static void setBackButton(String src)
	{
		int width = StringUtils.parseInt(src);
		if (width > 0)
		{
			backButton = GameManager.createObject("br", width, width, padding, padding, 0);
		}

	}

	public static void setCloseButton(String src)
	{
		int width = StringUtils.parseInt(src);
		if (width > 0)
		{
			closeButton = GameManager.createObject("br", width, width, padding, padding, 0);
		}

	}

	public static void setLoadingButton(String src)
	{
		int width = StringUtils.parseInt(src);
		if (width > 0)
		{
			GameManager.createObject("br", width, width, padding, padding, 0);
		}

	}

	public static void setCursorButton(String src)
	{
		int width = StringUtils.parseInt(src);
		if (width > 0)
		{
			cursorButton = GameManager.createObject("br", width, width, padding, padding, 0);
		}

	}

	/**
	 * When the page asks to close, the current document is submitted and nothing is drawn this
	 * frame; submit itself returns if busy. Otherwise, the node below is repainted on every other
	 * frame or after a page change. The drawing order is background, clipped page, toolbar, scroll
	 * arrows and overlay, and the caller's clip is restored between stages.
	 */
	public final void paint(Graphics g)
	{
		if (page != null && page.closeRequested)
		{	
			submit(currentDocument);
			repaintNeeded = true;
			return;
		}
		
		if (page != null)
		{
			if (next != null  && !opaque)
			{

				if (paintCounter % 2 == 0 
					|| lastPainted !=  page)
				{
					lastPainted = page;
					repaintNeeded = true;
				
					if (DeviceInfo.fps > 35 || repaintNeeded)
					{				
						next.paint(g);
						repaintNeeded = false;
					}
				}
				
				++paintCounter;
			}

			if (backgroundImage == null)
			{
				makeBackground(page.bgColor);
			}

			drawBackground(g);

			// Content starts two paddings below the top margin, plus the button bar on touch
			// screens, the same offset componentAt uses.
			int yOffset = 2 * padding;

			if (GameCanvas.touchScreen)
			{
				yOffset += buttonBarHeight;
			}

			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			drawPage(g, yOffset);

			g.setClip(clipX, clipY, clipWidth, clipHeight);
			// Touch screens draw the toolbar above the content, and other devices draw it below
			// the view.
			int nextY = marginTop + padding + page.offsetY;

			if (!GameCanvas.touchScreen)
			{
				nextY += page.viewHeight + padding;
			}

			drawToolbar(g, nextY);

			drawScrollArrows(g, page);

			drawOverlay(g);

			g.setClip(clipX, clipY, clipWidth, clipHeight);

			g.translate(-(GameCanvas.width - getContentWidth()) / 2, 0);
			g.translate(-scrollX, -scrollY);
		}
	}

	/**
	 * Drawn only on key-driven devices with no active control, at the cursor's position relative
	 * to the viewport. The fallback red arrow extends the clip by 10 pixels so its tip below the
	 * cursor is not cut off, then shrinks it back.
	 */
	private void drawCursor(Graphics g)
	{
		if (page.activeControl == null && !GameCanvas.touchScreen)
		{
			int gx = page.cursor.x - page.viewport.x;
			int gy = page.cursor.y - page.viewport.y;

			if (cursorButton == null)
			{
				g.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() + 10);
				{
					g.setColor(0xEE2222);
					g.drawLine(gx, gy, gx + 5, gy + 10);
					g.drawLine(gx + 5, gy + 10, gx + 5, gy + 5);
					g.drawLine(gx + 5, gy + 5, gx + 10, gy + 5);
					g.drawLine(gx + 10, gy + 5, gx, gy);
				}
				g.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() - 10);

			}
			else
			{
				cursorButton.visible = true;
				cursorButton.setPosition(gx, gy);
			}
		}
	}

	/**
	 * Tiles the whole frame, content plus toolbar and paddings; the clip trims the partial tiles
	 * on the right and bottom edges.
	 */
	private void drawBackground(Graphics g)
	{
		g.setClip(marginLeft + page.offsetX, marginTop + page.offsetY, page.viewWidth + 2 * padding, page.viewHeight + 4 * padding + buttonBarHeight);

		for (int x = 0; x < page.viewWidth + 2 * padding; x += backgroundImage.getWidth())
		{
			for (int y = 0; y < page.viewHeight + 4 * padding + buttonBarHeight; y += backgroundImage.getHeight())
			{
				g.drawImage(backgroundImage, marginLeft + x + page.offsetX, marginTop + y + page.offsetY, 0);
			}
		}
	}

	/**
	 * Translates so the page paints in local coordinates, then undoes the translation exactly for
	 * the later stages.
	 */
	private void drawPage(Graphics g, int yOffset)
	{

		g.setClip(marginLeft + padding + page.offsetX, yOffset + marginTop + page.offsetY, page.viewWidth, page.viewHeight);
		g.translate(marginLeft + padding + page.offsetX, yOffset + marginTop + page.offsetY);

		page.paint(g);

		drawCursor(g);

		g.translate(-marginLeft - padding - page.offsetX, -yOffset - marginTop - page.offsetY);
	}

	private void drawOverlay(Graphics g)
	{
		if (overlay.visible)
		{
			g.translate(marginLeft + padding, marginTop + padding);
			overlay.paint(g);
			g.translate(-marginLeft - padding, -marginTop - padding);
		}

	}

	/**
	 * The back control appears only when history exists. Each control is an image button if one
	 * was set, or else a text label centred vertically in the bar. The "br" world holding the
	 * buttons is painted last.
	 */
	private void drawToolbar(Graphics g, int nextY)
	{
		g.setFont(ChatView.messageFont);
		g.setColor(0);

		int textHeight = g.getFont().getHeight();
		if (stackDepth > 0)
		{
			if (backButton != null)
			{
				backButton.visible = true;
			}
			else
			{
				g.drawString(StringUtils.backLabel,
					marginLeft + padding + page.offsetX,
					nextY + (buttonBarHeight - textHeight) / 2,
					Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			if (backButton != null)
			{
				backButton.visible = false;
			}
		}
		if (closeButton != null)
		{
			closeButton.visible = true;
		}
		else
		{
			g.drawString(StringUtils.closeLabel,
				marginLeft + padding + page.offsetX + page.viewWidth,
				nextY + (buttonBarHeight - textHeight) / 2,
				Graphics.TOP | Graphics.RIGHT);
		}

		if (backButton != null && backButton.visible)
		{
			backButton.x = marginLeft + padding + page.offsetX;
			backButton.y = nextY;
		}

		if (closeButton != null && closeButton.visible)
		{
			closeButton.x = marginLeft + 2 * padding + page.offsetX + page.viewWidth;
			closeButton.y = nextY;
		}

		World world;
		if ((world = GameManager.getWorld("br")) != null)
		{
			world.paint(g);
		}
	}

	/**
	 * Each arrow is four lines, 6, 4, 2 and 0 pixels long, stepping one pixel each, which forms a
	 * small triangle. The down arrow sits below the frame, and the up arrow, mirrored, sits near
	 * its top.
	 */
	private void drawScrollArrows(Graphics g, PageBuilder pageBuilder)
	{
		g.setColor(0);
		// draw down arrow
		boolean more = pageBuilder.hasMoreBelow();

		if (more)
		{
			for (int i = 0; i <= 3; i++)
			{
				int x = marginLeft + page.offsetX + (pageBuilder.viewWidth + 2 * padding) / 2 - 3;
				int y = marginTop + page.offsetY + pageBuilder.viewHeight + 4 * padding
					+ 4;

				if (GameCanvas.touchScreen)
				{
					y += buttonBarHeight - 2 * padding;
				}

				g.drawLine(x + i,
					y + i,
					x + i + (6 - 2 * i),
					y + i);
			}
		}

		// draw up arrow
		more = pageBuilder.hasMoreAbove();
		if (more)
		{
			for (int i = 0; i <= 3; i++)
			{
				int x = marginLeft + page.offsetX + (pageBuilder.viewWidth + 2 * padding) / 2;
				int y = marginTop + page.offsetY
					+ 2 + 3;

				g.drawLine(x - i,
					y - i,
					x - i - (6 - 2 * i),
					y - i);
			}
		}
	}

	public final void showMenu(Menu menu)
	{
		overlay.show(menu, 3, fonts[2]);
	}

	public final void showSmileBox(StringListener caller, String src)
	{
		smileBox.show(caller, 0, src);
	}

	/**
	 * Unlike submit, this skips the busy check and the loading indicator, and adds the given bytes
	 * as a file field under the document's fieldName.
	 */
	public final void submitMultipart(byte[] data)
	{
		boolean isLabel;
		Labeled item;
		Enumeration list = page.getComponents();

		form.beginMultipart();

		boolean mapNames = currentDocument.usesNameMap();
		Object element = list.nextElement();

		while (list.hasMoreElements())
		{

			if (element instanceof Labeled)
			{
				item = (Labeled) element;
				isLabel = !mapNames && (item != currentDocument);

				if (isLabel)
				{
					form.addTextField(item.getName(), item.getValue());
				}
			}

			element = list.nextElement();
		}

		form.addFileField(currentDocument.fieldName, data);

		form.endMultipart();
		pendingUrl = currentDocument.action;
	}

	/**
	 * Without a name map, fields are sent under their own names. With one, each name is passed
	 * through mapName, and fields it maps to null are left out. The action URL is only queued;
	 * refresh sends it once busy is 0.
	 */
	public final void submit(Document document)
	{
		if (busy != 0)
		{
			return;
		}

		boolean isLabel;
		Labeled item;
		Enumeration list = page.getComponents();

		form.beginMultipart();

		boolean mapNames = document.usesNameMap();
		Object element = list.nextElement();

		while (list.hasMoreElements())
		{

			if (element instanceof Labeled)
			{
				item = (Labeled) element;
				isLabel = !mapNames;

				if (isLabel)
				{
					form.addTextField(item.getName(), item.getValue());
				}
				else
				{
					String value = null;
					if ((value = document.mapName(item.getName())) != null)
					{
						form.addTextField(value, item.getValue());
					}
				}
			}

			element = list.nextElement();
		}

		form.addTextField(document.fieldName, "");
		form.endMultipart();
		pendingUrl = document.action;

		GameManager.setLoadingShown(true);

	}

	/**
	 * Re-centres the current page, if any, then stores the new size for later width and height
	 * calculations.
	 */
	public final void setSize(int w, int h)
	{
		
		if (page != null)
		{
			page.centerContent();
		}

		width = w;
		height = h;
	}

}
