package unnamed;

import java.util.Vector;

/**
 * Parses page markup into a tree of AttributeNode: a tag's name (lower
 * case), its attributes (values in double, single or no quotes) and its
 * children; the text inside a tag, trimmed, becomes its text. Tags closed
 * by "/>" and the empty tags (br, img, mimg, input, option, post, act,
 * data) have no children; a closing tag closes every tag opened inside
 * the one it names, and a closing tag nothing opened is skipped. The
 * entities lt, gt, amp, quot, apos and nbsp are decoded.
 */
public final class MarkupParser {

    private static final String[] EMPTY_TAGS = {"br", "img", "mimg", "input", "option", "post", "act", "data"};

    private MarkupParser() {
    }

    /** The tree of the markup's first tag; fails if the markup does not start with a tag. */
    public static AttributeNode parseElement(String markup) {
        String source = markup.trim();
        if (!source.startsWith("<")) {
            throw new IllegalArgumentException("no markup");
        }
        Vector open = new Vector();
        Vector openChildren = new Vector();
        Vector openTexts = new Vector();
        AttributeNode root = null;
        int length = source.length();
        int pos = 0;
        while (pos < length && (root == null || !open.isEmpty())) {
            if (source.charAt(pos) != '<') {
                int end = source.indexOf('<', pos);
                if (end < 0) {
                    end = length;
                }
                if (!open.isEmpty()) {
                    ((StringBuffer) openTexts.lastElement()).append(source.substring(pos, end));
                }
                pos = end;
            } else if (source.startsWith("<!--", pos)) {
                int end = source.indexOf("-->", pos);
                pos = end < 0 ? length : end + 3;
            } else if (source.startsWith("</", pos)) {
                int end = source.indexOf('>', pos);
                if (end < 0) {
                    end = length;
                }
                String name = source.substring(pos + 2, end).trim().toLowerCase();
                pos = end + 1;
                for (int i = open.size() - 1; i >= 0; i--) {
                    if (((AttributeNode) open.elementAt(i)).tag.equals(name)) {
                        while (open.size() > i) {
                            close(open, openChildren, openTexts);
                        }
                        break;
                    }
                }
            } else {
                int start = pos + 1;
                pos = start;
                while (pos < length && " \t\r\n/>".indexOf(source.charAt(pos)) < 0) {
                    pos++;
                }
                AttributeNode node = new AttributeNode(source.substring(start, pos).toLowerCase());
                boolean closed = false;
                while (pos < length) {
                    char ch = source.charAt(pos);
                    if (ch == '>') {
                        pos++;
                        break;
                    } else if (ch == '/') {
                        closed = true;
                        pos++;
                    } else if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
                        pos++;
                    } else {
                        int nameStart = pos;
                        while (pos < length && " \t\r\n=/>".indexOf(source.charAt(pos)) < 0) {
                            pos++;
                        }
                        String key = source.substring(nameStart, pos);
                        String value = "";
                        while (pos < length && source.charAt(pos) == ' ') {
                            pos++;
                        }
                        if (pos < length && source.charAt(pos) == '=') {
                            pos++;
                            while (pos < length && source.charAt(pos) == ' ') {
                                pos++;
                            }
                            char quote = pos < length ? source.charAt(pos) : ' ';
                            int valueEnd;
                            if (quote == '"' || quote == '\'') {
                                valueEnd = source.indexOf(quote, pos + 1);
                                if (valueEnd < 0) {
                                    valueEnd = length;
                                }
                                value = source.substring(pos + 1, valueEnd);
                                pos = Math.min(valueEnd + 1, length);
                            } else {
                                valueEnd = pos;
                                while (valueEnd < length && " \t\r\n>".indexOf(source.charAt(valueEnd)) < 0
                                        && !source.startsWith("/>", valueEnd)) {
                                    valueEnd++;
                                }
                                value = source.substring(pos, valueEnd);
                                pos = valueEnd;
                            }
                        }
                        node.setAttribute(key, decode(value));
                        closed = false;
                    }
                }
                if (root == null) {
                    root = node;
                } else if (!open.isEmpty()) {
                    ((Vector) openChildren.lastElement()).addElement(node);
                }
                if (!closed && !isEmptyTag(node.tag)) {
                    open.addElement(node);
                    openChildren.addElement(new Vector());
                    openTexts.addElement(new StringBuffer());
                }
            }
        }
        while (!open.isEmpty()) {
            close(open, openChildren, openTexts);
        }
        return root;
    }

    private static void close(Vector open, Vector openChildren, Vector openTexts) {
        int last = open.size() - 1;
        AttributeNode node = (AttributeNode) open.elementAt(last);
        Vector children = (Vector) openChildren.elementAt(last);
        String text = decode(openTexts.elementAt(last).toString()).trim();
        open.removeElementAt(last);
        openChildren.removeElementAt(last);
        openTexts.removeElementAt(last);
        if (children.size() > 0) {
            node.children = new AttributeNode[children.size()];
            children.copyInto(node.children);
        }
        if (text.length() > 0) {
            node.text = text;
        }
    }

    private static boolean isEmptyTag(String tag) {
        for (int i = 0; i < EMPTY_TAGS.length; i++) {
            if (EMPTY_TAGS[i].equals(tag)) {
                return true;
            }
        }
        return false;
    }

    private static String decode(String text) {
        int amp = text.indexOf('&');
        if (amp < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer(text.length());
        int pos = 0;
        while (amp >= 0) {
            out.append(text.substring(pos, amp));
            int semi = text.indexOf(';', amp);
            String entity = semi < 0 ? "" : text.substring(amp + 1, semi);
            char ch = 0;
            if (entity.equals("lt")) {
                ch = '<';
            } else if (entity.equals("gt")) {
                ch = '>';
            } else if (entity.equals("amp")) {
                ch = '&';
            } else if (entity.equals("quot")) {
                ch = '"';
            } else if (entity.equals("apos")) {
                ch = '\'';
            } else if (entity.equals("nbsp")) {
                ch = ' ';
            }
            if (ch != 0) {
                out.append(ch);
                pos = semi + 1;
            } else {
                out.append('&');
                pos = amp + 1;
            }
            amp = text.indexOf('&', pos);
        }
        out.append(text.substring(pos));
        return out.toString();
    }
}
