/*
 * Runs the app under Robolectric as an interactive session: main starts JUnit on this class, and
 * its single test opens SplashActivity, then reads commands one line at a time and turns each into
 * a call on Host. Before the app starts, HostSetup writes the server address into the app's
 * preferences and lists the audio files of the music folder as device songs. Each command's first
 * word picks an action and the rest of the line is its argument; a failing command is reported and
 * the session goes on. The session ends at "quit" or at the end of input, and the process exit
 * code reports whether JUnit saw a failure.
 */
package com.belbefen.music.playrv2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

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
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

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
        // These properties are set before JUnitCore runs the class, so they are in place when the
        // Robolectric runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        Result result = JUnitCore.runClasses(HostSession.class);
        // Prints each failure's stack trace; the exit code is 0 only when the run succeeded, so a
        // caller can tell the two apart.
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The value at word's place among names ("a|b|c"), or an error that lists them. */
    private static int choose(String word, String names, int... values) {
        // Matching is exact and case-sensitive: choose("offhook", "ringing|offhook|idle", a, b, c)
        // finds index 1 and returns b, while "OFFHOOK" finds -1 and throws.
        int i = Arrays.asList(names.split("\\|")).indexOf(word);
        if (i < 0) throw new IllegalArgumentException("one of " + names);
        return values[i];
    }

    /**
     * The test method is the session itself; it returns at "quit" or when the input runs out.
     */
    @Test
    public void run() throws Exception {
        // Robolectric's own notes: each broadcast's receivers, and "Invalid ID 0x00000000." for each plain-colour drawable of a layout.
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                // By operator precedence this reads as a || (b && c): every broadcast-matching
                // note is dropped, but an "Invalid ID" note only when its first argument is 0.
                // Returning this prints nothing; any other message goes on to the real stream.
                boolean note = format.startsWith("Intent = %s; Matching wrappers") || format.startsWith("Invalid ID") && Integer.valueOf(0).equals(args[0]);
                return note ? this : super.format(format, args);
            }
        });
        String input = System.getProperty("host.input");
        // With -Dhost.input set, commands come from that file, so a session can be replayed as a
        // script; otherwise they come from the console.
        BufferedReader in = new BufferedReader(input == null ? new InputStreamReader(System.in) : new FileReader(input));
        // Native graphics look up their NIO classes on first use: do it on this thread, before the app's image threads.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        Host host = new Host();
        // Both flags are set before start, so they already apply when the first activity opens.
        host.drawFrames = true;
        host.wallClock = true;
        // The server address and the device songs are put in place before the app starts, so the
        // first screens already see them.
        HostSetup.pointAtServer(System.getProperty("server", "http://127.0.0.1:8080"));
        HostSetup.addDeviceSongs(new File(System.getProperty("music", "music")));
        host.start(SplashActivity.class, new Intent());
        // The first screen is printed before any command is read.
        System.out.println(host.screen());
        // Blank lines and lines starting with "#" are skipped, so script files can hold comments.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Only the first space splits, so the argument keeps its own spaces: "click Paper
            // Boats" gives the command "click" and the argument "Paper Boats".
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "click":
                        System.out.println(host.click(rest) ? "clicked " + rest : "not found: " + rest);
                        break;
                    case "type":
                        // The target is the first word of the argument and the rest is the text;
                        // "type @name" with no text types an empty string.
                        String[] field = rest.split(" ", 2);
                        host.type(field[0], field.length > 1 ? field[1] : "");
                        break;
                    case "enter":
                        host.enter(rest);
                        break;
                    case "tap":
                        System.out.println(host.tap(rest) ? "tapped " + rest : "not found: " + rest);
                        break;
                    case "seek":
                        // The last space separates the target, which may contain spaces, from the
                        // number: "seek @bar 40" gives "@bar" and 40. An argument with no space
                        // makes substring throw, and the catch below reports that as an error.
                        host.seek(rest.substring(0, rest.lastIndexOf(' ')), Integer.parseInt(rest.substring(rest.lastIndexOf(' ') + 1)));
                        break;
                    case "drag":
                        // The same split as seek: "drag Paper Boats 3" drags "Paper Boats" with
                        // the number 3, and the result of the drag is printed.
                        System.out.println(host.drag(rest.substring(0, rest.lastIndexOf(' ')), Integer.parseInt(rest.substring(rest.lastIndexOf(' ') + 1))));
                        break;
                    case "call":
                        host.callState(choose(rest, "ringing|offhook|idle", TelephonyManager.CALL_STATE_RINGING,
                                TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE));
                        break;
                    case "headset":
                        // Only the exact word "in" plugs the headset in; any other argument counts
                        // as unplugged.
                        host.headset(rest.equals("in"));
                        break;
                    case "media":
                        host.mediaButton(choose(rest, "play-pause|play|pause|next|previous", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                                KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                        break;
                    case "focus":
                        host.audioFocus(choose(rest, "loss|loss-transient|duck|gain", AudioManager.AUDIOFOCUS_LOSS,
                                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_GAIN));
                        break;
                    case "network":
                        // Only "on" turns the network on; any other word turns it off.
                        host.network(rest.equals("on"));
                        break;
                    case "open":
                        host.open(new File(rest));
                        System.out.println("opened " + rest);
                        break;
                    case "back":
                        host.back();
                        break;
                    case "wait":
                        host.pump(Long.parseLong(rest));
                        break;
                    case "print":
                        for (Intent intent : host.outside) System.out.println("opened outside the app: " + Host.describe(intent));
                        // The list is cleared after printing, so each outside intent is reported
                        // only once.
                        host.outside.clear();
                        for (String toast : host.newToasts()) System.out.println("toast: " + toast);
                        for (String n : host.notifications()) System.out.println("notification: " + n);
                        System.out.println(host.screen());
                        break;
                    case "shot":
                        host.screenshot(new File(rest));
                        System.out.println("saved " + rest);
                        break;
                    case "quit":
                        // Returning ends the test normally, so main exits with code 0.
                        return;
                    // An unknown command only prints the help line; it changes nothing in the app.
                    default:
                        System.out.println("commands: click <text|@id>, type <@id|text> <text>, enter [@id], tap <text|@id>, seek <@id> <percent>,"
                                + " drag <text|@id> <row|percent>, call ringing|offhook|idle, headset out|in, media play-pause|play|pause|next|previous,"
                                + " focus loss|loss-transient|duck|gain, network off|on, open <file>, back, wait <ms>, print, shot <file.png>, quit");
                }
            } catch (RuntimeException e) {
                // Bad numbers, unknown choices and failures inside the app are reported here, and
                // the loop reads the next line. An IOException while reading still ends the
                // session.
                System.out.println("error: " + e);
            }
        }
    }
}
