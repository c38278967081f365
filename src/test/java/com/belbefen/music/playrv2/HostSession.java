package com.belbefen.music.playrv2;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

/**
 * The app's start here: Robolectric hosts the app from SplashActivity and a user drives it line by line from
 * standard input or the file named by -Dhost.input; the device's songs are the audio files in -Dmusic (default ./music).
 * See README for the commands. Not run by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowClockedAudioTrack.class)
public class HostSession {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        Result result = JUnitCore.runClasses(HostSession.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String input = System.getProperty("host.input");
        BufferedReader in = new BufferedReader(input == null ? new InputStreamReader(System.in) : new FileReader(input));
        // Native graphics look up their NIO classes on first use: do it on this thread, before the app's image threads.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        Host host = new Host();
        host.drawFrames = true;
        host.wallClock = true;
        HostSetup.pointAtServer(System.getProperty("server", "http://127.0.0.1:8080"));
        HostSetup.addDeviceSongs(new File(System.getProperty("music", "music")));
        host.start(SplashActivity.class, new Intent());
        System.out.println(host.screen());
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "click":
                        System.out.println(host.click(rest) ? "clicked " + rest : "not found: " + rest);
                        break;
                    case "type":
                        String[] field = rest.split(" ", 2);
                        host.type(field[0], field.length > 1 ? field[1] : "");
                        break;
                    case "back":
                        host.back();
                        break;
                    case "wait":
                        host.pump(Long.parseLong(rest));
                        break;
                    case "print":
                        for (Intent intent : host.outside) System.out.println("opened outside the app: " + intent.toUri(0));
                        host.outside.clear();
                        System.out.println(host.screen());
                        break;
                    case "shot":
                        host.screenshot(new File(rest));
                        System.out.println("saved " + rest);
                        break;
                    case "quit":
                        return;
                    default:
                        System.out.println("commands: click <text|@id>, type <@id|text> <text>, back, wait <ms>, print, shot <file.png>, quit");
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }
}
