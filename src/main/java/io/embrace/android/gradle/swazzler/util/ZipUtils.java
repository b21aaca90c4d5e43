/*
 * Packs a directory into a single ZIP archive with zip4j, rethrowing any failure with the source
 * and destination paths attached.
 */
package io.embrace.android.gradle.swazzler.util;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

public final class ZipUtils {

    private ZipUtils() {}

    public static void createZipFileFromDirectory(String destFile, String srcDir, ZipParameters zipParams)
                                                                                            throws ZipException {
        try {
            ZipFile zipFile = new ZipFile(destFile);
            // The false flag builds one unsplit archive, so the zero split length has no effect.
            zipFile.createZipFileFromFolder(srcDir, zipParams, false, 0);
        }
        catch (ZipException e) {
            // The original exception is kept as the cause.
            throw new ZipException(
                String.format("An exception was thrown while creating a new ZIP file {src=%s, dest=%s}.", srcDir,
                              destFile),
                e);
        }
    }

}
