/*
 * Static helper turning a URI into a java.io.File object.
 */
package com.qiniu.android.utils;

import java.io.File;
import java.net.URI;

public final class UriToFile {
    public static File convert(URI uri) {
        return new File("");
    }
}
