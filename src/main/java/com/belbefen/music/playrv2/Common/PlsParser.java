package com.belbefen.music.playrv2.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;

public class PlsParser {
    /**
     * parses the data from a input stream
     */

    private final BufferedReader reader;

    /**
     * Opens the connection at construction, so a bad URL or an unreachable host fails here with an
     * exception instead of later in getUrls.
     */
    public PlsParser(String url) throws IOException {

        URL result = new URL(url);
        URLConnection conn = result.openConnection();

        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    }

    /**
     * parses one line of the file
     *
     * @param line The line to parse
     */

    private String parseLine(String line) {
        if (line == null) {
            return null;
        } else {
            line = line.trim();

            // Keeps everything from the first "http" onward, so prefixes like "File1=" are
            // dropped; lines without "http" become empty and are skipped.
            if (line.indexOf("http") >= 0) {
                line = line.substring(line.indexOf("http"));
            } else {
                line = "";
            }
        }

        return line;
    }

    /**
     * @return A {@code LinkedList<String>} with up to three URLs found in the playlist
     * or an empty list if no stream could be found
     */

    public List<String> getUrls() {

        // Stops after the third URL; a read error ends the scan early and returns whatever was
        // collected so far.
        List<String> urls = new LinkedList<>();

        try {
            String line = reader.readLine();

            while (line != null) {
                if (line != null) {

                    line = parseLine(line);

                    if (line != null && !line.equals("")) {
                        urls.add(line);
                        if (urls.size() == 3) {
                            break;
                        }
                    }
                }

                line = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is read once, so it is closed here, also after an early stop.
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return urls;
    }

}
