/*
 * Bridges the HTTP cache serializer interface to this package's binary stream pair: writeTo
 * encodes an entry through HttpCacheEntryOutputStream and readFrom decodes one through
 * HttpCacheEntryInputStream.
 */
package com.lorlano.http.cache;

import com.lorlano.httpclient.client.cache.HttpCacheEntry;
import com.lorlano.httpclient.client.cache.HttpCacheEntrySerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidHttpCacheEntrySerializer implements HttpCacheEntrySerializer {
    
    @Override
    public void writeTo(HttpCacheEntry entry, OutputStream os) throws IOException {
        HttpCacheEntryOutputStream out = new HttpCacheEntryOutputStream(os);
        try {
            out.writeHttpCacheEntry(entry);
        } finally {
            // Closing the wrapper also closes the caller's stream, so each stream carries exactly
            // one entry.
            out.close();
        }
    }
    
    @Override
    public HttpCacheEntry readFrom(InputStream is) throws IOException {
        HttpCacheEntryInputStream in = new HttpCacheEntryInputStream(is);
        try {
            return in.readHttpCacheEntry();
        } finally {
            in.close();
        }
    }
}
