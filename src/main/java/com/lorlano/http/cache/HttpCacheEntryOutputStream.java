/*
 * Encodes an HTTP cache entry as a flat binary record on top of DataOutputStream. Ints and longs
 * have fixed widths, strings are modified UTF-8 with a two-byte length prefix, and a boolean
 * precedes each nullable string. HttpCacheEntryInputStream reads the same fields back in the same
 * order, so the two classes must change together.
 */
package com.lorlano.http.cache;

import com.lorlano.httpclient.Header;
import com.lorlano.httpclient.ProtocolVersion;
import com.lorlano.httpclient.StatusLine;
import com.lorlano.httpclient.client.cache.HttpCacheEntry;
import com.lorlano.httpclient.client.cache.Resource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

class HttpCacheEntryOutputStream extends DataOutputStream {
    
    HttpCacheEntryOutputStream(OutputStream out) {
        super(out);
    }
    
    void writeHttpCacheEntry(HttpCacheEntry entry) throws IOException {
        writeDate(entry.getRequestDate());
        writeDate(entry.getResponseDate());
        writeStatusLine(entry.getStatusLine());
        writeHeaders(entry.getAllHeaders());
        writeResource(entry.getResource());
        writeVariantMap(entry.getVariantMap());
    }
    
    void writeDate(Date date) throws IOException {
        // Stores milliseconds since the epoch; a null date throws NullPointerException here.
        writeLong(date.getTime());
    }
    
    void writeStatusLine(StatusLine statusLine) throws IOException {
        writeProtocolVersion(statusLine.getProtocolVersion());
        writeInt(statusLine.getStatusCode());
        writeReasonPhrase(statusLine.getReasonPhrase());
    }
    
    void writeReasonPhrase(String reasonPhrase) throws IOException {
        boolean hasReasonPhrase = reasonPhrase != null;
        // The flag lets the reader restore null, which writeUTF alone cannot encode.
        writeBoolean(hasReasonPhrase);
        if (hasReasonPhrase) {
            writeUTF(reasonPhrase);
        }
    }
    
    void writeProtocolVersion(ProtocolVersion version) throws IOException {
        writeInt(version.getMajor());
        writeInt(version.getMinor());
    }
    
    void writeHeaders(Header[] headers) throws IOException {
        // Writing the count first lets the reader size its array before reading the headers.
        writeInt(headers.length);
        for (Header header : headers) {
            writeHeader(header);
        }
    }
    
    void writeHeader(Header header) throws IOException {
        writeUTF(header.getName());
        boolean hasValue = header.getValue() != null;
        writeBoolean(hasValue);
        if (hasValue) {
            writeUTF(header.getValue());
        }
    }
    
    void writeResource(Resource resource) throws IOException {
        // The reader allocates exactly this many bytes, so the copied body must be the same length
        // as resource.length() or every later field shifts.
        writeInt((int) resource.length());
        InputStream in = resource.getInputStream();
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                write(buf, 0, len);
            }
        } finally {
            // Only the resource's own stream is closed; this stream stays open for the variant map
            // that follows.
            in.close();
        }
    }
    
    void writeVariantMap(Map<String, String> variantMap) throws IOException {
        writeInt(variantMap.size());
        for (Map.Entry<String, String> entry : variantMap.entrySet()) {
            writeUTF(entry.getKey());
            writeUTF(entry.getValue());
        }
    }
}
