/*
 * Builds query URLs for batched requests. startRequest starts a URL with the key, language and
 * version; addParam appends numbered parameters, skipping ones already present; and isExpired
 * tells the caller when the batch is old or full enough to send. setUrl stores a ready URL and
 * leaves state, and so expiry, unchanged.
 */
package unnamed;

/**
 * 一个组装URL的类
 */
public final class UrlBuilder {

    public UrlBuilder nextBuilder;
    public String url;
    /** 1-startRequest; 2-setUrl */
    public int mode;
    private int state;
    private int paramCount;
    private long startTime;

    public final UrlBuilder setUrl(final String url) {
        this.url = url;
        this.mode = 2;
        return this;
    }

    public final UrlBuilder startRequest(final String key) {
        this.state = 2;
        this.url = StringUtils.baseUrl + "?a0=" + key + "&lng=" + DeviceInfo.language + "&ver=" + DeviceInfo.version + "&";
        this.startTime = System.currentTimeMillis();
        this.paramCount = 1;
        this.mode = 1;
        return this;
    }

    public final void addParam(final String param) {
        // Appending "&" lets the last parameter match too. For example, a URL ending "=foo" with
        // param "foo" is found and skipped. The test matches any text ending in the value, not
        // only whole parameters.
        if ((this.url + "&").indexOf(param + "&") < 0) {
            this.url = this.url + "&a" + this.paramCount + "=" + param;
            this.startTime = System.currentTimeMillis(); // 这单位是毫秒
            // Each parameter advances the index by 3, or by 5 if it starts with "img". Starting at
            // 1 gives a1 and then a4; an img parameter at a4 moves the next to a9.
            this.paramCount++;
            this.paramCount += 2;
            if (param.startsWith("img")) {
                this.paramCount += 2;
            }
        }
    }

    public final boolean isExpired() {
        if (this.state == 2) {
            // URLs containing "world" expire after half the batch window; others expire after the
            // full window or once the count passes maxParams.
            if (this.url.indexOf("world") >= 0 && System.currentTimeMillis() > this.startTime + StringUtils.batchWindowMs / 2) {
                return true;
            }
            if (this.paramCount > StringUtils.maxParams || System.currentTimeMillis() > this.startTime + StringUtils.batchWindowMs) {
                return true;
            }
        }
        return false;
    }
}
