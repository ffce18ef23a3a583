/*
 * Base type for nodes chained both ways through previous and next, with abstract paint, input,
 * update and show hooks that every node supplies. push puts a node in front and calls its onShow,
 * insertAfter splices one in after this, unlink removes this one, and contains searches forward.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Node {
  public boolean opaque = false;
  public Node previous;
  public Node next;
  public String name;

  /**
   * Returns the new head, which is item placed before this with onShow called on it. If item is
   * this or already appears after this, nothing changes and this is returned.
   */
  public final Node push(Node item) {
    if (item == this) {
      return this;
    }
    Node cur = this.next;
    while (cur != null) {
      if (cur == item) {
        return this;
      }
      cur = cur.next;
    }
    this.previous = item;
    item.next = this;
    item.onShow();
    return item;
  }

  /**
   * Nothing happens when item is already next; otherwise item goes between this and the old next.
   */
  public final void insertAfter(Node item) {
    if (this.next != null) {
      if (this.next == item) {
        return;
      }
      Node tmp = this.next;
      tmp.previous = item;
      item.previous = this;
      this.next = item;
      item.next = tmp;
    } else {
      this.next = item;
      item.previous = this;
    }
  }

  /**
   * Clears both of this node's links and rejoins its neighbours. Returns previous when there is
   * one, otherwise next, so a caller can keep the result as the chain it works on.
   */
  public final Node unlink() {
    if (this.previous == null) {
      if (this.next != null) {
        this.next.previous = null;
      }
      Node next2 = this.next;
      this.next = null;
      this.previous = null;
      return next2;
    }
    Node next1 = this.previous;
    Node next2 = this.next;
    this.previous = null;
    this.next = null;
    Node ret;
    if (next1 != null) {
      next1.next = next2;
      ret = next1;
    } else {
      ret = next2;
    }
    if (next2 != null) {
      next2.previous = next1;
    }
    return ret;
  }

  /**
   * Walks forward from this through next and returns o if it is met, or null.
   */
  public final Node contains(Node o) {
    Node cur = this;
    do {
      if (cur == o) {
        return cur;
      }
    } while ((cur = cur.next) != null);
    return null;
  }

  public static int getScreenWidth() {
    return GameCanvas.width;
  }

  public static int getScreenHeight() {
    return GameCanvas.height;
  }

  public abstract void paint(Graphics g);

  public abstract void pointerPressed(int x, int y);

  public abstract void pointerDragged(int x, int y);

  public abstract void pointerReleased(int x, int y);

  public abstract void keyPressed(int keyCode);

  public abstract void keyReleased(int keyCode);

  public abstract void update();

  public abstract void onShow();

  public abstract int getSceneKind();

  public abstract void togglePickMode(int i);

  public abstract void processKeys();
}
