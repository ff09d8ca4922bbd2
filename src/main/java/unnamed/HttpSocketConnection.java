package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class HttpSocketConnection implements HttpConnection {
    private SocketConnection socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Response headers in arrival order, stored as alternating name and value strings, so a name
     * sits at an even index and its value right after it; repeated names each get their own pair.
     */
    private Vector headerFields = new Vector();
    /**
     * Request headers in the same alternating name/value layout; buildRequestHead writes them in
     * this order.
     */
    private Vector requestHeaders = new Vector();
    private String url;
    private String host;
    private String path;
    private int port;
    private String requestMethod = "GET";
    private int responseCode;
    private String responseMessage;
    private String httpVersion = "1.0";
    /**
     * Set once at the start of connect and never cleared, so the request is sent at most once per
     * instance, even after close.
     */
    private boolean connected;
    /**
     * Reused by every readLine call; each call returns its own String, so the buffer can be
     * overwritten by the next line.
     */
    private StringBuffer responseLineBuffer = new StringBuffer(100);
    public HttpSocketConnection(String url) throws java.io.IOException {
        this.url = url;
        String urlValue = url;
        String prefix = "http://";
        if (!urlValue.startsWith(prefix)) {
            throw new java.io.IOException(new StringBuffer("Invalid url:").append(urlValue)
                    .append(", expected:").append(prefix).toString());
        }
        this.host = urlValue.substring(prefix.length());
        int slash;
        // The path keeps everything from the first slash, including any query and fragment, which
        // getFile, getQuery and getRef later pick apart.
        if ((slash = this.host.indexOf('/')) != -1) {
            this.path = this.host.substring(slash);
            this.host = this.host.substring(0, slash);
        } else {
            this.path = "/";
        }
        int colon;
        // The colon is searched only after the path is removed, so colons inside the path are not
        // taken as a port separator; a non-numeric port becomes an IOException whose message
        // carries the URL.
        if ((colon = this.host.indexOf(':')) != -1) {
            try {
                this.port = Integer.parseInt(this.host.substring(colon + 1));
            } catch (Exception ex) {
                throw new java.io.IOException(new StringBuffer("Unable to parse port number from url:\"")
                        .append(urlValue).append("\"").append(" ")
                        .append(ex.toString()).toString());
            }
            this.host = this.host.substring(0, colon);
        } else {
            this.port = 80;
        }
        // The Host value always carries the port, even the default, e.g. "h:80".
        this.requestHeaders.addElement("Host");
        this.requestHeaders.addElement(new StringBuffer(String.valueOf(this.host)).append(":")
                .append(this.port).toString());
        this.requestHeaders.addElement("User-Agent");
        this.requestHeaders.addElement("Profile/MIDP-2.0 Configuration/CLDC-1.1 Tools/XpressSuite");
        this.requestHeaders.addElement("Accept-Language");
        this.requestHeaders.addElement("en-US");
    }

    /**
     * Runs the whole exchange first, so the returned stream is already past the status line and
     * headers and starts at the body.
     */
    public final InputStream openInputStream() {
        connect();
        return inputStream;
    }

    /**
     * connect has already written the request head, ending in its blank line, by the time this
     * returns, so whatever is written here follows the head on the same socket.
     */
    public final OutputStream openOutputStream() {
        connect();
        return outputStream;
    }

    /**
     * Each stream and the socket is closed on its own with errors swallowed, so a failure on one
     * does not skip the others; the fields are nulled so a second close does nothing. connected
     * stays true, so later calls do not reopen the socket.
     */
    public final void close() {
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (Throwable ex) {
            }
            this.outputStream = null;
        }
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (Throwable ex) {
            }
            this.inputStream = null;
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Throwable ex) {
            }
            this.socket = null;
        }
    }

    /**
     * Everything is wrapped so that any throwable, including a checked IOException, leaves
     * unchanged through sneakyThrow, as these public methods declare no checked exceptions.
     */
    private void connect() {
        try {
            if (!this.connected) {
                // The flag is set before the socket is opened, so if any later step throws,
                // further calls do not try again.
                this.connected = true;
                this.socket = (SocketConnection) Connector.open(new StringBuffer("socket://")
                        .append(this.host).append(":").append(this.port)
                        .toString());
                try {
                    // Options 3 and 4 are raised to 1024 when they report less; any error here is
                    // ignored so the request is still sent.
                    if (this.socket.getSocketOption((byte) 3) < 1024) {
                        this.socket.setSocketOption((byte) 3, 1024);
                    }
                    if (this.socket.getSocketOption((byte) 4) < 1024) {
                        this.socket.setSocketOption((byte) 4, 1024);
                    }
                } catch (Throwable ex) {
                }
                // The head is built once, here, so request method or headers changed after the
                // first connect have no effect.
                String request = buildRequestHead();
                this.outputStream = this.socket.openOutputStream();
                this.outputStream.write(request.getBytes());
                // readLine pulls bytes one at a time from this wrapped stream.
                this.inputStream = new BufferedInput(this.socket.openInputStream());
                String statusLine = readLine();
                int slashPos;
                int spacePos;
                // For "HTTP/1.0 200 OK": the slash is at 4 and the next space at 8, so codeEnd is
                // 12, the code is "200" and the message is "OK". A line without a slash and later
                // space, or shorter than codeEnd, leaves the code at 0 and the message null.
                if ((slashPos = statusLine.indexOf('/')) >= 0
                        && (spacePos = statusLine.indexOf(' ', slashPos)) >= 0) {
                    statusLine.substring(slashPos + 1, spacePos);
                    int codeEnd;
                    if ((codeEnd = spacePos + 1 + 3) <= statusLine.length()) {
                        try {
                            this.responseCode = Integer.parseInt(statusLine.substring(spacePos + 1, codeEnd));
                        } catch (Exception ignored) {
                        }
                        this.responseMessage = statusLine.substring(codeEnd).trim();
                    }
                }
                // Reads up to the blank line, leaving the input stream at the start of the body.
                readHeaders();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Produces the request line, one "Name: value" line per stored pair, and a final empty line,
     * each ended by CRLF, e.g. "GET / HTTP/1.0", then "Host: h:80", and so on. Pairs are walked
     * two elements at a time; no Content-Length is added here.
     */
    private String buildRequestHead() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(this.requestMethod).append(" ").append(this.path).append(" ")
                .append("HTTP/").append(this.httpVersion);
        buffer.append("\r\n");
        int size = this.requestHeaders.size();
        for (int index = 0; index < size; index += 2) {
            String name = (String) this.requestHeaders.elementAt(index);
            String value = (String) this.requestHeaders.elementAt(index + 1);
            buffer.append(name).append(": ").append(value);
            buffer.append("\r\n");
        }
        buffer.append("\r\n");
        return buffer.toString();
    }

    /**
     * Reads single bytes until a line feed (10) or end of stream, casting each byte straight to a
     * char. It returns null only when not even one byte was read, and strips a trailing "\n" or
     * "\r\n", so "Date: x\r\n" becomes "Date: x" while a lone trailing "\r" is kept.
     */
    private String readLine() throws java.io.IOException {
        this.responseLineBuffer.setLength(0);
        int read;
        while ((read = this.inputStream.read()) >= 0) {
            this.responseLineBuffer.append((char) read);
            if (read == 10) {
                break;
            }
        }
        StringBuffer buffer;
        if ((buffer = this.responseLineBuffer.length() == 0 ? null : this.responseLineBuffer) == null) {
            return null;
        }
        int length = buffer.length();
        int trim = 0;
        if (length > 0 && buffer.charAt(length - 1) == '\n') {
            trim++;
            if (length > 1 && buffer.charAt(length - 2) == '\r') {
                trim++;
            }
        }
        buffer.setLength(length - trim);
        return buffer.toString();
    }

    /**
     * Stops at the first empty or whitespace-only line, or at end of stream. Lines starting with a
     * space or tab continue the previous value, joined by one space: "X: a" then " b" stores "X"
     * with "a b". A header is stored only when the next one starts, so the last one needs the
     * flush after the loop.
     */
    private void readHeaders() throws java.io.IOException {
        String name = null;
        StringBuffer buffer = new StringBuffer();
        String line;
        while ((line = readLine()) != null && line.trim().length() > 0) {
            if (line.charAt(0) != ' ' && line.charAt(0) != '\t') {
                if (name != null) {
                    this.headerFields.addElement(name);
                    this.headerFields.addElement(buffer.toString());
                }
                int colon;
                // A line without a colon is skipped, and so are any lines that continue it.
                if ((colon = line.indexOf(":")) < 0) {
                    name = null;
                    continue;
                }
                // Both name and value are trimmed; the name keeps its case as received.
                name = line.substring(0, colon).trim();
                buffer.setLength(0);
                buffer.append(line.substring(colon + 1).trim());
            } else {
                buffer.append(' ');
                buffer.append(line.trim());
            }
        }
        // Stores the header still pending when the loop ended.
        if (name != null) {
            this.headerFields.addElement(name);
            this.headerFields.addElement(buffer.toString());
        }
    }

    public final String getURL() {
        return this.url;
    }

    public final String getProtocol() {
        return "http";
    }

    /**
     * Returns the last path segment with any query and fragment cut off: for "/a/b.txt?x=1#r", the
     * last slash is at 2, the segment is "b.txt?x=1#r", and the result is "b.txt". A path ending
     * in a slash gives null.
     */
    public final String getFile() {
        String file = null;
        int slash;
        if ((slash = this.path.lastIndexOf('/') + 1) != 0 && slash < this.path.length()) {
            int queryStart;
            if ((queryStart = (file = this.path.substring(slash)).indexOf("?")) != -1) {
                file = file.substring(0, queryStart);
            }
            int fragmentStart;
            if ((fragmentStart = file.indexOf("#")) != -1) {
                file = file.substring(0, fragmentStart);
            }
        }
        return file;
    }

    /**
     * Text after the last '#', or null when there is none or nothing follows it.
     */
    public final String getRef() {
        String ref = null;
        int hash;
        if ((hash = this.path.lastIndexOf('#') + 1) != 0 && hash < this.path.length()) {
            ref = this.path.substring(hash);
        }
        return ref;
    }

    /**
     * Text after the last '?', or null; a fragment after it stays in, so "/a?x=1#r" gives "x=1#r".
     */
    public final String getQuery() {
        String query = null;
        int mark;
        if ((mark = this.path.lastIndexOf('?') + 1) != 0 && mark < this.path.length()) {
            query = this.path.substring(mark);
        }
        return query;
    }

    public final String getHost() {
        return this.host;
    }

    public final int getPort() {
        return this.port;
    }

    public final String getRequestMethod() {
        return this.requestMethod;
    }

    /**
     * Only stored; it reaches the wire when connect builds the head.
     */
    public final void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public final String getRequestProperty(String name) {
        return HttpHeaderUtil.findHeader(name, this.requestHeaders);
    }

    /**
     * Name and value must be non-null, since both are trimmed. Names are compared ignoring case,
     * so "host" replaces the default Host value in place and keeps its position; an unknown name
     * is appended, so new headers are sent in the order first set.
     */
    public final void setRequestProperty(String name, String value) {
        String trimmedName = name.trim();
        String trimmedValue = value.trim();
        int size = this.requestHeaders.size();
        for (int index = 0; index < size; index += 2) {
            String storedName = (String) this.requestHeaders.elementAt(index);
            String wantedKey = trimmedName;
            String storedKey = storedName;
            int matched;
            // Same object means a match without comparing characters.
            if (storedName == wantedKey) {
                matched = 1;
            } else if (wantedKey != null && wantedKey.length() == storedKey.length()) {
                int len = storedKey.length();
                String wantedChars = wantedKey;
                String storedChars = storedKey;
                int same = 1;
                // Compares from the last character back. Differing characters are folded to lower
                // case, ASCII capitals by adding 32 and characters above 0x7F by
                // Character.toLowerCase, and must then be equal: 'C' against 'c' gives 'C' + 32 =
                // 'c', a match.
                while (len > 0) {
                    len--;
                    char storedChar = storedChars.charAt(len);
                    char wantedChar = wantedChars.charAt(len);
                    if (storedChar == wantedChar) {
                        continue;
                    }
                    if (storedChar >= 'A' && storedChar <= 'Z') {
                        storedChar = (char) (storedChar + 32);
                    } else if (storedChar > '\u007f') {
                        storedChar = Character.toLowerCase(storedChar);
                    }
                    if (wantedChar >= 'A' && wantedChar <= 'Z') {
                        wantedChar = (char) (wantedChar + 32);
                    } else if (wantedChar > '\u007f') {
                        wantedChar = Character.toLowerCase(wantedChar);
                    }
                    if (storedChar != wantedChar) {
                        same = 0;
                        break;
                    }
                }
                if (same != 0) {
                    matched = 1;
                } else {
                    matched = 0;
                }
            } else {
                matched = 0;
            }

            if (matched != 0) {
                this.requestHeaders.setElementAt(trimmedValue, index + 1);
                return;
            }
        }

        this.requestHeaders.addElement(trimmedName);
        this.requestHeaders.addElement(trimmedValue);
    }

    /**
     * 0 when the status line could not be parsed.
     */
    public final int getResponseCode() {
        connect();
        return this.responseCode;
    }

    public final String getResponseMessage() {
        connect();
        return this.responseMessage;
    }

    public final String getHeaderField(String name) {
        connect();
        return HttpHeaderUtil.findHeader(name, this.headerFields);
    }

    /**
     * The value of the pair at index sits at 2 * index + 1, so index 0 reads element 1; an index
     * past the last pair gives null.
     */
    public final String getHeaderField(int index) {
        connect();
        int valueIndex = index + (index + 1);
        String value = null;
        if (valueIndex < this.headerFields.size()) {
            value = (String) this.headerFields.elementAt(valueIndex);
        }
        return value;
    }

    /**
     * The name of the pair at index sits at 2 * index; past the last pair gives null.
     */
    public final String getHeaderFieldKey(int index) {
        connect();
        int keyIndex = index + index;
        String key = null;
        if (keyIndex < this.headerFields.size()) {
            key = (String) this.headerFields.elementAt(keyIndex);
        }
        return key;
    }

    /**
     * A missing header makes parseInt(null) throw, and so does a non-numeric value; either way
     * defaultValue is returned.
     */
    public final int getHeaderFieldInt(String name, int defaultValue) {
        String headerValue = getHeaderField(name);
        int parsed;
        try {
            parsed = Integer.parseInt(headerValue);
        } catch (Exception ex) {
            parsed = defaultValue;
        }
        return parsed;
    }

    public final java.io.DataInputStream openDataInputStream() {
        return new java.io.DataInputStream(openInputStream());
    }

    public final java.io.DataOutputStream openDataOutputStream() {
        return new java.io.DataOutputStream(openOutputStream());
    }

    public final String getType() {
        String type = null;
        try {
            if (false) {
                throw new java.io.IOException();
            }
            type = getHeaderField("content-type");
        } catch (java.io.IOException ignored) {
        }
        return type;
    }

    public final String getEncoding() {
        String encoding = null;
        try {
            if (false) {
                throw new java.io.IOException();
            }
            encoding = getHeaderField("content-encoding");
        } catch (java.io.IOException ignored) {
        }
        return encoding;
    }

    /**
     * The content-length value widened to long, or -1 when it is missing or not an int.
     */
    public final long getLength() {
        long length = -1L;
        try {
            if (false) {
                throw new java.io.IOException();
            }
            length = getHeaderFieldInt("content-length", -1);
        } catch (java.io.IOException ignored) {
        }
        return length;
    }

    /**
     * Walks the header text once, skipping whitespace, commas and nested parenthesized comments.
     * Numbers are placed by what follows them and by which fields are already set, and words are
     * matched against a fixed table of names. Any conflict, unknown token or missing year, month
     * or day breaks out to the throw after the loop, which is caught so the caller's result comes
     * back unchanged; a missing header does the same.
     */
    public final long getHeaderFieldDate(String name, long result) {
        connect();
        String headerValue = getHeaderField(name);
        try {
            String text = headerValue;
            int year = Integer.MIN_VALUE;
            byte month = -1;
            byte day = -1;
            int hour = -1;
            byte minute = -1;
            byte second = -1;
            int minutesBehind = 0;
            int pos = 0;
            char prev = 0;
            if (text != null) {
                int len = text.length();
                parse:
                while (true) {
                    if (pos >= len) {
                        if (year == Integer.MIN_VALUE || month < 0 || day < 0) {
                            break;
                        }

                        // A two-digit year is placed in the 100 years starting at a base year,
                        // taken as the current year minus 80 and cached in HttpHeaderUtil: the
                        // base's century is added, plus 100 more when the sum is still below the
                        // base.
                        if (year < 100) {
                            if (HttpHeaderUtil.baseYear == 0) {
                                HttpHeaderUtil.baseYear = Calendar.getInstance().get(Calendar.YEAR) - 80;
                            }
                            year += HttpHeaderUtil.baseYear / 100 * 100;
                            if (year < HttpHeaderUtil.baseYear) {
                                year += 100;
                            }
                        }

                        // Missing time parts default to zero, so a date alone means midnight.
                        if (second < 0) {
                            second = 0;
                        }
                        if (minute < 0) {
                            minute = 0;
                        }
                        if (hour < 0) {
                            hour = 0;
                        }

                        Calendar instance;
                        (instance = Calendar.getInstance(TimeZone.getTimeZone("GMT"))).set(Calendar.YEAR, year);
                        instance.set(Calendar.MONTH, month);
                        instance.set(Calendar.DATE, day);
                        instance.set(Calendar.HOUR_OF_DAY, hour);
                        instance.set(Calendar.MINUTE, minute);
                        instance.set(Calendar.SECOND, second);
                        instance.set(Calendar.MILLISECOND, 0);
                        // Adds the zone's minutes behind GMT to reach UTC: "EST" has code 10300,
                        // giving 300 minutes, or 18,000,000 ms added.
                        result = instance.getTime().getTime() + minutesBehind * 60000L;
                        return result;
                    }

                    char ch = text.charAt(pos++);

                    if (ch > ' ' && ch != ',') {
                        // Nested parentheses are tracked by depth; an unclosed comment runs to the
                        // end of the text.
                        if (ch == '(') {
                            int depth = 1;
                            while (pos < len) {
                                char inner = text.charAt(pos++);
                                if (inner == '(') {
                                    depth++;
                                    continue;
                                }
                                if (inner == ')' && --depth <= 0) {
                                    break;
                                }
                            }
                            continue;
                        }

                        if ('0' <= ch && ch <= '9') {
                            int number = ch - 48;
                            // Gathers the remaining digits; ch ends up holding the character after
                            // the number, or its last digit when the number ends the text.
                            while (pos < len && '0' <= (ch = text.charAt(pos)) && ch <= '9') {
                                number = number * 10 + ch - 48;
                                pos++;
                            }

                            // A number right after '+' is always dropped, and one after '-' once a
                            // year is known, so numeric offsets such as "+0100" do not change the
                            // result; a '-' before the year, as in "06-Nov-94", keeps the number.
                            if (prev == '+' || (prev == '-' && year != Integer.MIN_VALUE)) {
                                prev = 0;
                                continue;
                            }

                            // A number of 70 or more is the year, unless a year is already set or
                            // it runs straight into other text.
                            if (number >= 70) {
                                if (year != Integer.MIN_VALUE
                                        || (ch > ' ' && ch != ',' && ch != '/')
                                        && pos < len) {
                                    break;
                                }
                                year = number;
                            } else if (ch == ':') {
                                if (hour < 0) {
                                    hour = (byte) number;
                                } else if (minute < 0) {
                                    minute = (byte) number;
                                } else {
                                    break;
                                }
                            } else if (ch == '/') {
                                if (month < 0) {
                                    month = (byte) (number - 1);
                                } else if (day < 0) {
                                    day = (byte) number;
                                } else {
                                    break;
                                }
                            } else if (pos < len && ch != ',' && ch > ' ' && ch != '-') {
                                break;
                            } else if (hour >= 0 && minute < 0) {
                                minute = (byte) number;
                            } else if (minute >= 0 && second < 0) {
                                second = (byte) number;
                            } else if (day < 0) {
                                day = (byte) number;
                            } else if (year != Integer.MIN_VALUE || month < 0 || day < 0) {
                                break;
                            } else {
                                year = number;
                            }
                            prev = 0;
                            continue;
                        }

                        // The separator is remembered only for the check on the next number.
                        if (ch == '/' || ch == ':' || ch == '+' || ch == '-') {
                            prev = ch;
                            continue;
                        }

                        // Scans a run of ASCII letters; a one-character token, or one starting
                        // with a symbol, fails the parse.
                        int wordStart = pos - 1;

                        while (pos < len) {
                            char wordChar = text.charAt(pos);
                            if (('A' > wordChar || wordChar > 'Z') && ('a' > wordChar || wordChar > 'z')) {
                                break;
                            }
                            pos++;
                        }

                        if (pos > wordStart + 1) {
                            // Built once and shared through HttpHeaderUtil.
                            if (HttpHeaderUtil.DATE_WORDS == null) {
                                HttpHeaderUtil.DATE_WORDS = new String[]{
                                        "am", "pm", "monday", "tuesday", "wednesday", "thursday", "friday",
                                        "saturday", "sunday", "january", "february", "march", "april",
                                        "may", "june", "july", "august", "september", "october",
                                        "november", "december", "gmt", "ut", "utc", "est", "edt",
                                        "cst", "cdt", "mst", "mdt", "pst", "pdt"
                                };
                            }

                            int wordIdx = HttpHeaderUtil.DATE_WORDS.length;
                            // Searches from the end of the table; the text word must be a prefix
                            // of a table word, so "Nov" matches "november" but "Novembers" matches
                            // nothing. When several share the prefix, the higher index wins, so
                            // "Ju" means "july".
                            while (true) {
                                if (--wordIdx >= 0) {
                                    if (!HttpHeaderUtil.DATE_WORDS[wordIdx].regionMatches(true, 0, text, wordStart, pos - wordStart)) {
                                        continue;
                                    }
                                    if (HttpHeaderUtil.DATE_WORD_VALUES == null) {
                                        // 14 = am, 1 = pm, 2..13 = month + 2, 10000 + minutes behind GMT = time zone
                                        int[] fieldCodes = new int[32];
                                        fieldCodes[0] = 14;
                                        fieldCodes[1] = 1;
                                        fieldCodes[9] = 2;
                                        fieldCodes[10] = 3;
                                        fieldCodes[11] = 4;
                                        fieldCodes[12] = 5;
                                        fieldCodes[13] = 6;
                                        fieldCodes[14] = 7;
                                        fieldCodes[15] = 8;
                                        fieldCodes[16] = 9;
                                        fieldCodes[17] = 10;
                                        fieldCodes[18] = 11;
                                        fieldCodes[19] = 12;
                                        fieldCodes[20] = 13;
                                        fieldCodes[21] = 10000;
                                        fieldCodes[22] = 10000;
                                        fieldCodes[23] = 10000;
                                        fieldCodes[24] = 10300;
                                        fieldCodes[25] = 10240;
                                        fieldCodes[26] = 10360;
                                        fieldCodes[27] = 10300;
                                        fieldCodes[28] = 10420;
                                        fieldCodes[29] = 10360;
                                        fieldCodes[30] = 10480;
                                        fieldCodes[31] = 10420;
                                        HttpHeaderUtil.DATE_WORD_VALUES = fieldCodes;
                                    }

                                    int code;
                                    // Only am, pm, month and time-zone names change a field.
                                    // Weekday names have code 0, and a time-zone code above 13
                                    // gives the minutes behind GMT, in which the time is built.
                                    if ((code = HttpHeaderUtil.DATE_WORD_VALUES[wordIdx]) != 0) {
                                        // "pm" adds 12 to hours 1 to 11 and leaves 12; "am" turns
                                        // 12 into 0. Either fails if no hour from 1 to 12 came
                                        // first.
                                        if (code == 1) {
                                            if (hour <= 12 && hour > 0) {
                                                if (hour < 12) {
                                                    hour += 12;
                                                }
                                            } else {
                                                break;
                                            }
                                        } else if (code == 14) {
                                            if (hour <= 12 && hour > 0) {
                                                if (hour == 12) {
                                                    hour = 0;
                                                }
                                            } else {
                                                break;
                                            }
                                        } else if (code <= 13) {
                                            if (month < 0) {
                                                month = (byte) (code - 2);
                                            } else {
                                                break;
                                            }
                                        } else {
                                            // A later zone name overrides an earlier one.
                                            minutesBehind = code - 10000;
                                        }
                                    }
                                }

                                // A matched word moves on to the next token; leaving the search by
                                // a field conflict, or with no match at all, falls through to the
                                // failing break.
                                if (wordIdx >= 0) {
                                    prev = 0;
                                    continue parse;
                                }
                                break;
                            }
                        }

                        break;
                    }
                }
            }

            // Reached from every break above; the catch turns it into returning the caller's
            // default.
            throw new IllegalArgumentException();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * 0 when the header is missing or cannot be parsed.
     */
    public final long getExpiration() {
        connect();
        return getHeaderFieldDate("expires", 0L);
    }

    /**
     * 0 when the header is missing or cannot be parsed.
     */
    public final long getDate() {
        connect();
        return getHeaderFieldDate("date", 0L);
    }

    /**
     * 0 when the header is missing or cannot be parsed.
     */
    public final long getLastModified() {
        connect();
        return getHeaderFieldDate("last-modified", 0L);
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast does nothing at run time, so the original throwable propagates as is; the
        // RuntimeException return type is never produced and only lets callers write throw
        // sneakyThrow(t) to end the path.
        throw (T) thrown;
    }
}
