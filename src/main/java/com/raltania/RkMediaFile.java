package com.raltania;

import java.util.HashMap;
import java.util.Locale;

/**
 * Tells audio, video and image files apart by their extension, for the kinds a car player meets.
 * Each mime type has a file type, and each kind its own range of file types.
 */
public class RkMediaFile {
    private static final int FIRST_AUDIO_FILE_TYPE = 1;
    private static final int LAST_AUDIO_FILE_TYPE = 99;
    private static final int FIRST_VIDEO_FILE_TYPE = 100;
    private static final int LAST_VIDEO_FILE_TYPE = 199;
    private static final int FIRST_IMAGE_FILE_TYPE = 200;
    private static final int LAST_IMAGE_FILE_TYPE = 299;

    private static final HashMap<String, String> sMimeTypeMap = new HashMap<String, String>();
    private static final HashMap<String, Integer> sFileTypeMap = new HashMap<String, Integer>();

    private static void addFileType(String extension, int fileType, String mimeType) {
        sMimeTypeMap.put(extension, mimeType);
        sFileTypeMap.put(mimeType, fileType);
    }

    static {
        addFileType("MP3", 1, "audio/mpeg");
        addFileType("WMA", 2, "audio/x-ms-wma");
        addFileType("WAV", 3, "audio/x-wav");
        addFileType("AAC", 4, "audio/aac");
        addFileType("M4A", 5, "audio/mp4");
        addFileType("FLAC", 6, "audio/flac");
        addFileType("OGG", 7, "audio/ogg");
        addFileType("APE", 8, "audio/ape");
        addFileType("AMR", 9, "audio/amr");
        addFileType("MID", 10, "audio/midi");

        addFileType("MP4", 100, "video/mp4");
        addFileType("MKV", 101, "video/x-matroska");
        addFileType("AVI", 102, "video/avi");
        addFileType("3GP", 103, "video/3gpp");
        addFileType("TS", 104, "video/mp2ts");
        addFileType("MOV", 105, "video/quicktime");
        addFileType("FLV", 106, "video/x-flv");
        addFileType("RMVB", 107, "video/vnd.rn-realvideo");
        addFileType("WMV", 108, "video/x-ms-wmv");

        addFileType("JPG", 200, "image/jpeg");
        addFileType("JPEG", 200, "image/jpeg");
        addFileType("PNG", 201, "image/png");
        addFileType("GIF", 202, "image/gif");
        addFileType("BMP", 203, "image/x-ms-bmp");
        addFileType("WEBP", 204, "image/webp");
    }

    /**
     * The extension is the text after the last '.' of the file name, in any case. Returns null
     * when there is none or it is unknown.
     */
    public static String getMimeTypeForFile(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        return sMimeTypeMap.get(path.substring(dot + 1).toUpperCase(Locale.ROOT));
    }

    /**
     * Returns 0 for a mime type of no known kind.
     */
    public static int getFileTypeForMimeType(String mimeType) {
        Integer value = sFileTypeMap.get(mimeType);
        return (value == null ? 0 : value.intValue());
    }

    public static boolean isAudioFileType(int fileType) {
        return fileType >= FIRST_AUDIO_FILE_TYPE && fileType <= LAST_AUDIO_FILE_TYPE;
    }

    public static boolean isVideoFileType(int fileType) {
        return fileType >= FIRST_VIDEO_FILE_TYPE && fileType <= LAST_VIDEO_FILE_TYPE;
    }

    public static boolean isImageFileType(int fileType) {
        return fileType >= FIRST_IMAGE_FILE_TYPE && fileType <= LAST_IMAGE_FILE_TYPE;
    }
}
