package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Builds the multipart/form-data body of a page form. body stays null
 * until a form is ended (the page is then posted instead of fetched);
 * boundary is the boundary between the parts.
 */
public final class HttpRequest {

    public byte[] body;
    public String boundary = "----------mf2bnd7Rx0";
    private ByteArrayOutputStream out;

    public HttpRequest(byte[] body) {
        this.body = body;
    }

    /** Forgets the last body once it went out. */
    public final void clearBody() {
        body = null;
        out = null;
    }

    public final void beginMultipart() {
        out = new ByteArrayOutputStream();
    }

    public final void addTextField(String name, String value) {
        write("--" + boundary + "\r\n");
        write("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        write(value);
        write("\r\n");
    }

    public final void addFileField(String name, byte[] data) {
        write("--" + boundary + "\r\n");
        write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + ".jpg\"\r\n");
        write("Content-Type: image/jpeg\r\n\r\n");
        out.write(data, 0, data.length);
        write("\r\n");
    }

    public final void endMultipart() {
        write("--" + boundary + "--\r\n");
        body = out.toByteArray();
        out = null;
    }

    private void write(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        out.write(bytes, 0, bytes.length);
    }
}
