// Stand-in for danikula AndroidVideoCache's HttpProxyCacheServer. It runs no local proxy:
// getProxyUrl hands back the original url, or the file in the cache folder when the video is
// already there (file name: MD5 of the url plus its extension, as the library names them).
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

public class HttpProxyCacheServer {

    private final File cacheRoot;

    private HttpProxyCacheServer(File cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        File cached = new File(cacheRoot, fileName(url));
        if (allowCachedFileUri && cached.exists()) {
            return Uri.fromFile(cached).toString();
        }
        return url;
    }

    private static String fileName(String url) {
        int dot = url.lastIndexOf('.');
        String extension = dot > url.lastIndexOf('/') && url.length() - dot <= 5 ? url.substring(dot + 1) : "";
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            name = String.valueOf(url.hashCode());
        }
        return TextUtils.isEmpty(extension) ? name : name + "." + extension;
    }

    public static final class Builder {
        private final File cacheRoot;

        public Builder(Context context) {
            File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            cacheRoot = new File(base, "video-cache");
        }

        /** Kept for the caller; nothing is downloaded into the cache here, so no limit applies. */
        public Builder maxCacheFilesCount(int count) {
            return this;
        }

        /** Kept for the caller; nothing is downloaded into the cache here, so no limit applies. */
        public Builder maxCacheSize(long bytes) {
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheRoot);
        }
    }
}
