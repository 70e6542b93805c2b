package com.music;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the .lrc file beside a track, the one that SearchLRC saves, into lines sorted by time.
 */
public class LrcProcess {
    /**
     * A [mm:ss], [mm:ss.xx] or [mm:ss.xxx] time tag. Tags such as [ti:] or [ar:] do not match.
     */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\]");

    private List<LrcContent> mLrcList = new ArrayList<LrcContent>();

    /**
     * "/a/song.mp3" reads "/a/song.lrc". A missing or unreadable file leaves the list empty.
     */
    public void readLRC(String audioPath) {
        mLrcList = new ArrayList<LrcContent>();
        int dot = audioPath.lastIndexOf('.');
        String lrcPath = (dot > audioPath.lastIndexOf('/') ? audioPath.substring(0, dot) : audioPath) + ".lrc";
        File f = new File(lrcPath);
        if (!f.exists()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    parseLine(line);
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            mLrcList.clear();
        }
        // A stable sort, so lines with the same time keep the file's order.
        Collections.sort(mLrcList, new Comparator<LrcContent>() {
            @Override
            public int compare(LrcContent lhs, LrcContent rhs) {
                return Integer.compare(lhs.getLrc_time(), rhs.getLrc_time());
            }
        });
    }

    /**
     * The tags lead the line and the text follows the last of them; each tag gives one entry.
     */
    private void parseLine(String line) {
        Matcher m = TIME_TAG.matcher(line.trim());
        List<Integer> times = new ArrayList<Integer>();
        int end = 0;
        while (m.find() && m.start() == end) {
            int minutes = Integer.parseInt(m.group(1));
            double seconds = Double.parseDouble(m.group(2));
            times.add((int) (minutes * 60000 + Math.round(seconds * 1000)));
            end = m.end();
        }
        String text = line.trim().substring(end);
        for (int time : times) {
            mLrcList.add(new LrcContent(text, time));
        }
    }

    public List<LrcContent> getLrcContent() {
        return mLrcList;
    }

    /**
     * One lyric line and the time it starts at, in milliseconds.
     */
    public static class LrcContent {
        private final String mLrc;
        private final int mLrcTime;

        public LrcContent(String lrc, int time) {
            mLrc = lrc;
            mLrcTime = time;
        }

        public String getLrc() {
            return mLrc;
        }

        public int getLrc_time() {
            return mLrcTime;
        }
    }
}
