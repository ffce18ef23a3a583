package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One chat message. wrap splits it into drawable runs and caches its height.
 */
public final class MessageItem {

    public String time; // Message title (drawn for type 2)
    public byte type; // Type: 1 or 2 (type 2 shows title and author)
    public String author; // Author name
    public int height; // Total height in pixels
    public int lineHeight; // Pixel height of one line of text
    public boolean highlighted; // Highlighted if sent by the current user
    public boolean matched; // Highlighted if it mentions the current user's nick
    public String body; // The actual message text content
    public int top;
    public int bottom;
    public Vector runs; // Vector of SmileParser objects

    /**
     * A null time or author leaves the field null. For type 1 or 2 with myNick set, author and
     * body must be non-null.
     */
    public MessageItem(String time, String author, String body, byte type) {
        this.type = 1;
        this.highlighted = false;
        this.matched = false;
        this.runs = new Vector(1);

        this.type = type;

        if (time != null) {
            this.time = time;
        }

        if (author != null) {
            this.author = author;
        }

        this.body = body;

        // Logic to highlight message if it belongs to the current user or mentions them
        if (this.type == 1) {
            if (ChatView.myNick != null) {
                if (author.equals(ChatView.myNick)) {
                    this.highlighted = true;
                }

                if (body.indexOf(ChatView.myNick) >= 0) {
                    this.matched = true;
                }
            }
        } else if (this.type == 2 && ChatView.myNick != null) {
            if (author.equals(ChatView.myNick)) {
                this.highlighted = true;
            }

            if (body.indexOf(ChatView.myNick) >= 0) {
                this.matched = true;
            }
        }
    }

    /**
     * Call this only once per item, because runs are only appended to and the height is cached
     * after the first computation.
     */
    public final void wrap(int lineWidth, int indentWidth) {
        int currentWidth = 0;
        int bodyLength = this.body.length();
        
        // Calculate line height based on global settings
        this.lineHeight = Math.max(ChatView.messageFont.getHeight() + 2, SmileParser.minLineHeight);

        // Handle title for type 2 messages
        if (this.type == 2 && this.time != null) {
            // The title and author widths count toward the first line.
            currentWidth = ChatView.headerFont.stringWidth(this.time);
            SmileParser titleRun = new SmileParser(this.time, ChatView.headerFont, SmileParser.titleStyle);
            this.runs.addElement(titleRun);
        }

        // Handle author name for type 2 messages
        if (this.type == 2) {
            String authorStr = new String(this.author) + ": ";
            currentWidth += ChatView.headerFont.stringWidth(authorStr);
            SmileParser authorRun = new SmileParser(authorStr, ChatView.headerFont, SmileParser.authorStyle);
            this.runs.addElement(authorRun);
            // Type 2 items are painted from textLeft instead of indentLeft, so they get
            // indentWidth of extra line width.
            lineWidth += indentWidth;
        }

        // Main text wrapping logic (handles smiles and characters)
        if (this.type == 1 || this.type == 2) {
            String word = "";
            String buffer = "";
            int charIndex = 0;

            while (charIndex < bodyLength) {
                char currentChar = this.body.charAt(charIndex);
                int charWidth = ChatView.messageFont.charWidth(currentChar);
                int matchingSmileIndex = -1;

                // Check for smile codes starting at this position
                if (SmileParser.smileCodes != null) {
                    // Iterate through all smile codes
                    for (int i = 0; i < SmileParser.smileCodes.length && matchingSmileIndex < 0; i++) {
                        // Codes that would run past the end of the body are skipped.
                        if (charIndex + SmileParser.smileCodes[i].length() <= bodyLength) {
                            boolean isMatch = true;
                            // Compare chars
                            for (int j = 0; j < SmileParser.smileCodes[i].length(); j++) {
                                if (this.body.charAt(charIndex + j) != SmileParser.smileCodes[i].charAt(j)) {
                                    isMatch = false;
                                }
                            }
                            if (isMatch) {
                                matchingSmileIndex = i;
                            }
                        }
                    }
                }

                // If a smile is found
                if (matchingSmileIndex >= 0) {
                    // Push any accumulated text before the smile
                    if (word.length() > 0 || buffer.length() > 0) {
                        String accumulated = new StringBuffer().append(buffer).append(word).toString();
                        SmileParser textRun = new SmileParser(accumulated, ChatView.messageFont, SmileParser.bodyStyle);
                        this.runs.addElement(textRun);
                        buffer = "";
                        word = "";
                    }

                    // If smile would exceed line width, throw to next line
                    if (currentWidth + SmileParser.smileWidth > lineWidth) {
                        SmileParser lastRun = (SmileParser) this.runs.lastElement();
                        lastRun.markLineEnd();
                        currentWidth = 0;
                    }

                    // Add Smile
                    SmileParser smileRun = new SmileParser(matchingSmileIndex);
                    this.runs.addElement(smileRun);
                    currentWidth += SmileParser.smileWidth;
                    charIndex += SmileParser.smileCodes[matchingSmileIndex].length();
                    // continue skips the end-of-text check, so a body that ends in a smile adds no
                    // trailing text run.
                    continue;
                }

                // Add character to word buffer
                word = new StringBuffer().append(word).append(currentChar).toString();

                // Check if line is full
                if (currentWidth + charWidth > lineWidth) {
                    // A word longer than a line is split here
                    if (ChatView.messageFont.stringWidth(word) > lineWidth) {
                        buffer = new StringBuffer().append(buffer).append(word.substring(0, word.length() - 1)).toString();
                        word = word.substring(word.length() - 1);
                    }
                    // Push what we have and wrap; the pending word starts the next line
                    SmileParser textRun = new SmileParser(buffer, ChatView.messageFont, SmileParser.bodyStyle);
                    this.runs.addElement(textRun);
                    textRun.markLineEnd();
                    // charWidth is added back below. For example, a 3-char word 18 px wide with 6
                    // px chars gives 12, then 18.
                    currentWidth = ChatView.messageFont.stringWidth(word) - charWidth;
                    buffer = "";
                } else if (currentChar == ' ' || currentChar == '\r' || currentChar == '\n' || 
                           currentChar == '\t' || currentChar == '.' || currentChar == ',' || 
                           currentChar == ':' || currentChar == ';') {
                    // Word boundary Found, commit word to buffer
                    buffer = new StringBuffer().append(buffer).append(word).toString();
                    word = "";
                }

                // End of text check
                if (charIndex == bodyLength - 1) {
                    String finalStr = new StringBuffer().append(buffer).append(word).toString();
                    SmileParser finalRun = new SmileParser(finalStr, ChatView.messageFont, SmileParser.bodyStyle);
                    this.runs.addElement(finalRun);
                } else {
                    currentWidth += charWidth;
                }
                charIndex++;
            }
        }
        
        // Calculate total height
        getHeight();
    }

    /**
     * A height of 0 means not yet computed. The result is one line plus one more for each run that
     * ends a line.
     */
    public final int getHeight() {
        if (this.height == 0) {
            this.height = this.lineHeight; // Start with one line height
            
            for (int i = 0; i < this.runs.size(); i++) {
                SmileParser run = (SmileParser) this.runs.elementAt(i);
                if (run.endsLine) {
                    this.height += this.lineHeight;
                }
            }
        }
        return this.height;
    }

    /**
     * bottomY is the bottom edge. The returned height lets the caller stack messages upward. top
     * and bottom include translateY so contains can hit-test.
     */
    public final int paint(Graphics graphics, int bottomY, int layoutHeight, boolean selected) {
        this.top = bottomY - this.height + graphics.getTranslateY();
        this.bottom = this.top + this.height;

        // Store clip rect to restore later
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();

        int clipW = ChatView.textWidth + ChatView.indentWidth;

        // Clip to the visible part of the message
        if (bottomY > layoutHeight) {
            // Cuts the clip by the overshoot. For example, height 40, bottomY 110 and layoutHeight
            // 100 give a clip height of 30.
            graphics.setClip(ChatView.textLeft, bottomY - this.height, clipW, this.height - (bottomY - layoutHeight));
        } else {
            graphics.setClip(ChatView.textLeft, bottomY - this.height, clipW, this.height);
        }

        // Draw highlight background
        if (selected && this.height > 0 && (ChatView.selectMode || ChatView.selectedIndex >= 0 || ChatView.selectedIndex >= 0)) {
            for (int x = ChatView.textLeft; x < ChatView.textLeft + clipW; x += ChatView.highlightTile.getWidth()) {
                for (int y = 0; y < this.height; y += ChatView.highlightTile.getHeight()) {
                    graphics.drawImage(ChatView.highlightTile, x, bottomY - this.height + y, Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setColor(16756224);
        }

        // Draw Content
        if (this.body != null) {
            int textColor = ChatView.redColor;
            // Determine text color based on status
            if (this.highlighted) {
                textColor = ChatView.cyanColor;
            }
            
            // A mention colour takes precedence over the own-message colour.
            if (this.matched) {
                textColor = ChatView.yellowColor;
            }

            int runY = bottomY - this.height;
            
            // Determine start X for text block
            int startX = ChatView.indentLeft;
            if (this.type == 2) {
                startX = ChatView.textLeft;
            }

            int runX = startX;

            // Iterate through parsed runs and draw them
            for (int i = 0; i < this.runs.size(); i++) {
                SmileParser run = (SmileParser) this.runs.elementAt(i);
                
                // Draw the run and get its width
                int runWidth = run.draw(graphics, runX, runY, this.lineHeight, textColor);
                runX += runWidth;

                // Wrap to next line if needed
                if (run.endsLine) {
                    runX = startX;
                    runY += this.lineHeight;
                }
            }
        }

        // Restore original clipping
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        return this.height;
    }

    // Check if a specific Y coordinate is within this message's bounds
    public final boolean contains(int y) {
        // Both edges count as inside.
        if (y >= this.top && y <= this.bottom) {
            return true;
        }
        
        return false;
    }
}
