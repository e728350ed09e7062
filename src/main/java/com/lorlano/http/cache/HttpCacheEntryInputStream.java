/*
 * Decodes one HTTP cache entry from the binary layout written by HttpCacheEntryOutputStream,
 * reading the fields in the order they were written: two dates, the status line, the headers, the
 * body bytes and the variant map. Nothing in the stream marks where a field ends, so any change to
 * a field's order or width here must be mirrored in the writer.
 */
package com.lorlano.http.cache;

import com.lorlano.httpclient.Header;
import com.lorlano.httpclient.HttpVersion;
import com.lorlano.httpclient.ProtocolVersion;
import com.lorlano.httpclient.StatusLine;
import com.lorlano.httpclient.client.cache.HttpCacheEntry;
import com.lorlano.httpclient.client.cache.Resource;
import com.lorlano.httpclient.impl.client.cache.HeapResource;
import com.lorlano.httpclient.message.BasicHeader;
import com.lorlano.httpclient.message.BasicStatusLine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class HttpCacheEntryInputStream extends DataInputStream {
    
    HttpCacheEntryInputStream(InputStream in) {
        super(in);
    }
    
    HttpCacheEntry readHttpCacheEntry() throws IOException {
        Date requestDate = readDate();
        Date responseDate = readDate();
        StatusLine statusLine = readStatusLine();
        Header[] responseHeaders = readHeaders();
        Resource resource = readResource();
        Map<String, String> variantMap = readVariantMap();
        return new HttpCacheEntry(requestDate, responseDate, statusLine, responseHeaders, resource, variantMap);
    }
    
    Date readDate() throws IOException {
        // The long is milliseconds since the epoch.
        return new Date(readLong());
    }
    
    StatusLine readStatusLine() throws IOException {
        return new BasicStatusLine(readProtocolVersion(), readInt(), readReasonPhrase());
    }
    
    String readReasonPhrase() throws IOException {
        boolean hasReasonPhrase = readBoolean();
        // A false flag means the writer saw a null reason phrase, and no string bytes follow in
        // that case.
        return hasReasonPhrase ? readUTF() : null;
    }
    
    ProtocolVersion readProtocolVersion() throws IOException {
        return new HttpVersion(readInt(), readInt());
    }
    
    Header[] readHeaders() throws IOException {
        // The count prefix sizes the array; a zero count yields an empty array, and a corrupt
        // negative count throws NegativeArraySizeException.
        Header[] headers = new Header[readInt()];
        for (int i = 0; i < headers.length; i++) {
            headers[i] = readHeader();
        }
        return headers;
    }
    
    Header readHeader() throws IOException {
        String name = readUTF();
        boolean hasValue = readBoolean();
        String value = hasValue ? readUTF() : null;
        return new BasicHeader(name, value);
    }
    
    Resource readResource() throws IOException {
        byte[] bytes = new byte[readInt()];
        // readFully blocks until the whole body is read and throws EOFException if the stream ends
        // first, so a truncated entry fails rather than returning a short body.
        readFully(bytes);
        return new HeapResource(bytes);
    }
    
    Map<String, String> readVariantMap() throws IOException {
        int variantCount = readInt();
        Map<String, String> variantMap = new HashMap<String, String>();
        for (int i = 0; i < variantCount; i++) {
            String key = readUTF();
            String value = readUTF();
            variantMap.put(key, value);
        }
        return variantMap;
    }
}
