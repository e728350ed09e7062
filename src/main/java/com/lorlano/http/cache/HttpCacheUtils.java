package com.lorlano.http.cache;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collection of utility methods for HTTP caching related stuff.
 */
public class HttpCacheUtils {
    
    /**
     * Static helpers only; instances cannot be created.
     */
    private HttpCacheUtils() {
    }
    
    /**
     * Computes the best HTTP cache file to use, given a minimum of free space. Note that an existing HTTP cache file
     * will be reused even if it leaves less than the given specified free space remaining.
     * 
     * @param appContext
     *            the application context, mainly used to retrieve files
     * @param httpCacheSubfolderName
     *            name of the directory holding the cache file
     * @param httpCacheFilename
     *            name of the cache file
     * @param minFreeSpace
     *            minimum free space required if we're to attempt to open a cache file on the specified partition
     * @return The best HTTP cache file, or null if none are suitable
     */
    public static File getBestHttpCacheFile(Context appContext, String httpCacheSubfolderName, String httpCacheFilename, long minFreeSpace) {
        return getBestHttpCacheFile(minFreeSpace, getDefaultHttpCacheFileCandidates(appContext, httpCacheSubfolderName, httpCacheFilename));
    }
    
    /**
     * Computes the best HTTP cache file to use, given a minimum of free space. Note that an existing HTTP cache file
     * will be reused even if it leaves less than the given specified free space remaining.
     * 
     * @param minFreeSpace
     *            minimum free space required if we're to attempt to open a cache file on the specified partition
     * @param cacheFileCandidates
     *            list of candidate files for the HTTP cache store
     * @return The best HTTP cache file, or null if none are suitable
     * @see #getDefaultHttpCacheFileCandidates(Context, String, String)
     */
    public static File getBestHttpCacheFile(long minFreeSpace, File... cacheFileCandidates) {
        
        // A null array is rejected here. Individual null entries are skipped below.
        if (cacheFileCandidates == null)
            throw new NullPointerException("cacheFileCandidates");
        
        if (cacheFileCandidates.length == 0)
            throw new IllegalArgumentException("cacheFileCandidates has zero length");
        
        Log.d(TAG, "HTTP cache candidate files: " + Arrays.asList(cacheFileCandidates));
        
        // Use existing file if found
        File bestCacheFile = findExistingHttpCacheFile(cacheFileCandidates);
        
        if (bestCacheFile != null) {
            Log.d(TAG, "Existing HTTP cache file found: " + bestCacheFile);
        } else {
            // Else compare free space and ultimately abort if not enough free space
            for (File candidate : cacheFileCandidates) {
                if (candidate != null) {
                    // Free space is measured on the parent directory. A candidate with no parent
                    // reports 0 bytes, so it passes only when minFreeSpace is zero or less.
                    long freeBytes = getFreeBytes(candidate.getParentFile());
                    // The first candidate with enough space wins, so the array order is the order
                    // of preference.
                    if (freeBytes >= minFreeSpace) {
                        bestCacheFile = candidate;
                        Log.d(TAG, "Found HTTP cache file path with enough free space: " + candidate + " ("
                                + freeBytes + " bytes free)");
                        break;
                    } else {
                        Log.d(TAG, "Candidate HTTP cache path " + candidate + " has too little free space ("
                                + freeBytes + " bytes free, minimum of " + minFreeSpace + " free bytes required)");
                    }
                }
            }
        }
        // Null when no candidate exists and none has enough free space.
        return bestCacheFile;
    }
    
    /**
     * Retrieves the default HTTP cache file candidates. The file on external media comes first, if available,
     * followed by the file on the phone, if available.
     * 
     * @param appContext
     *            the application context, mainly used to retrieve files
     * @param httpCacheSubfolderName
     *            name of the directory holding the cache file
     * @param httpCacheFilename
     *            name of the cache file
     * @return the default HTTP cache file candidates
     */
    public static File[] getDefaultHttpCacheFileCandidates(Context appContext, String httpCacheSubfolderName, String httpCacheFilename) {
        // External storage is added first so that it is preferred by getBestHttpCacheFile.
        ArrayList<File> candidates = new ArrayList<File>(2);
        File cacheFileExternal = getExternalHttpCacheFile(appContext, httpCacheSubfolderName, httpCacheFilename);
        if (cacheFileExternal != null)
            candidates.add(cacheFileExternal);
        File cacheFilePhone = getPhoneHttpCacheFile(appContext, httpCacheSubfolderName, httpCacheFilename);
        if (cacheFilePhone != null)
            candidates.add(cacheFilePhone);
        return candidates.toArray(new File[candidates.size()]);
    }
    
    private static final String TAG = HttpCacheUtils.class.getSimpleName();
    
    /**
     * Finds an existing HTTP cache file from the specified list of candidates.
     * 
     * @param candidates
     *            candidate files to evaluate
     * @return first existing HTTP cache file candidate, else null if none found
     */
    private static File findExistingHttpCacheFile(File... candidates) {
        File existingHttpCacheFile = null;
        for (File candidate : candidates) {
            if (candidate != null && candidate.exists()) {
                existingHttpCacheFile = candidate;
                break;
            }
        }
        return existingHttpCacheFile;
    }
    
    /**
     * Retrieves the number of free bytes on the particular device.
     * 
     * @param path
     *            the path to get free space information from
     * @return the number of bytes free on the partition retrieved from the specified path
     * @see android.os.StatFs#getAvailableBlocks()
     */
    @SuppressWarnings("deprecation")
    private static long getFreeBytes(File path) {
        long freeSize = 0;
        if (path != null) {
            String pathString = path.getPath();
            if (pathString != null) {
                StatFs stats = new StatFs(pathString);
                // The block size is widened to long before multiplying, because the product
                // overflows int. For example, 4096 bytes times 1,000,000 blocks is 4,096,000,000
                // bytes.
                freeSize = (long) stats.getBlockSize() * stats.getAvailableBlocks();
            }
        }
        return freeSize;
    }
    
    /**
     * Retrieves the external HTTP cache file.
     * 
     * @param appContext
     *            the application context
     * @param httpCacheSubfolderName
     *            name of the external files directory type
     * @param httpCacheFilename
     *            the cache filename
     * @return The external HTTP cache, or null if it couldn't be created
     */
    public static File getExternalHttpCacheFile(Context appContext, String httpCacheSubfolderName, String httpCacheFilename) {
        File cacheFileExternal = null;
        try {
            // The method is looked up by reflection. Any failure, including the method being
            // absent or external storage being unavailable, is swallowed and yields null.
            Method getExternalFilesDir = Context.class.getMethod("getExternalFilesDir", String.class);
            File file = (File) getExternalFilesDir.invoke(appContext, httpCacheSubfolderName);
            if (file != null) {
                cacheFileExternal = new File(file, httpCacheFilename);
            }
        } catch (Exception e) {
        }
        return cacheFileExternal;
    }
    
    /**
     * Retrieves the phone HTTP cache file. The HTTP cache is located in a private directory obtained from the
     * {@link Context}.
     * 
     * @param appContext
     *            the application context
     * @param httpCacheSubfolderName
     *            name of the private directory
     * @param httpCacheFilename
     *            the cache filename
     * @return The phone HTTP cache, or null if it couldn't be created
     */
    public static File getPhoneHttpCacheFile(Context appContext, String httpCacheSubfolderName, String httpCacheFilename) {
        // getDir creates the private directory if it does not exist.
        File cacheSubfolder = appContext.getDir(httpCacheSubfolderName, Context.MODE_PRIVATE);
        return cacheSubfolder == null ? null : new File(cacheSubfolder, httpCacheFilename);
    }
}
