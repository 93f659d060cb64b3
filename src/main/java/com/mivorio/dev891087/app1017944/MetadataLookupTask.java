package com.mivorio.dev891087.app1017944;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

/**
 * Reads the title that a stream carries itself, within the timeout: the ICY metadata block
 * (StreamTitle='...') after the first icy-metaint bytes of audio, or, for a stream without ICY
 * metadata, the title frame (TIT2) of an ID3v2 tag at its start. The callback gets the ICY text
 * and the ID3 text; either may be null.
 */
class MetadataLookupTask extends ResolveTask<String, String[]> {
    interface LookupCallback {
        void onLookupComplete(String text, String id3);
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
    private static final int MAX_METAINT = 1 << 20;

    volatile LookupCallback callback;
    private final long timeoutMs;
    private volatile String query;

    MetadataLookupTask(LookupCallback callback, long timeoutMs) {
        this.callback = callback;
        this.timeoutMs = timeoutMs;
    }

    /** The stream URL being looked up. */
    String getQuery() {
        return query;
    }

    /** Sets the query at once, so a caller comparing queries sees it before the task runs. */
    final AsyncTask<String, Void, String[]> execute(String source) {
        query = source;
        return super.execute(source);
    }

    @Override
    protected String[] doInBackground(String... params) {
        query = params[0];
        String[] result = new String[2];
        HttpURLConnection connection = null;
        try {
            connection = openConnection(query, (int) Math.min(Integer.MAX_VALUE, timeoutMs));
            connection.setRequestProperty("Icy-MetaData", "1");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return result;
            }

            DataInputStream in = new DataInputStream(connection.getInputStream());
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt > 0 && metaInt <= MAX_METAINT) {
                in.readFully(new byte[metaInt]);
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                result[0] = streamTitle(new String(block, UTF_8));
            } else {
                result[1] = id3Title(in);
            }
        } catch (IOException | RuntimeException e) {
            // nothing found in time
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    private static String streamTitle(String metadata) {
        int start = metadata.indexOf("StreamTitle='");
        if (start < 0) {
            return null;
        }
        start += "StreamTitle='".length();
        int end = metadata.indexOf("';", start);
        if (end < 0) {
            end = metadata.lastIndexOf('\'');
        }
        return end >= start ? metadata.substring(start, end).trim() : null;
    }

    /** The TIT2 frame of an ID3v2.3/2.4 tag at the start of the stream, or null. */
    private static String id3Title(DataInputStream in) throws IOException {
        byte[] header = new byte[10];
        in.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return null;
        }
        int version = header[3];
        byte[] tag = new byte[syncsafe(header, 6)];
        in.readFully(tag);

        int pos = 0;
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, LATIN_1);
            int size = version >= 4 ? syncsafe(tag, pos + 4)
                    : ((tag[pos + 4] & 0xff) << 24) | ((tag[pos + 5] & 0xff) << 16)
                    | ((tag[pos + 6] & 0xff) << 8) | (tag[pos + 7] & 0xff);
            pos += 10;
            if (size <= 0 || pos + size > tag.length) {
                return null;
            }
            if ("TIT2".equals(id)) {
                return text(tag, pos, size);
            }
            pos += size;
        }
        return null;
    }

    private static int syncsafe(byte[] b, int off) {
        return ((b[off] & 0x7f) << 21) | ((b[off + 1] & 0x7f) << 14) | ((b[off + 2] & 0x7f) << 7) | (b[off + 3] & 0x7f);
    }

    private static String text(byte[] b, int off, int size) {
        String charset;
        switch (b[off]) {
            case 1: charset = "UTF-16"; break;
            case 2: charset = "UTF-16BE"; break;
            case 3: charset = "UTF-8"; break;
            default: charset = "ISO-8859-1"; break;
        }
        return new String(b, off + 1, size - 1, Charset.forName(charset)).replace("\u0000", "").trim();
    }

    @Override
    protected void onPostExecute(String[] result) {
        LookupCallback cb = callback;
        if (cb != null) {
            cb.onLookupComplete(result[0], result[1]);
        }
    }
}
