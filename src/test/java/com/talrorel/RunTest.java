package com.talrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.talrorel.util.TalrorelException;

/**
 * What runs beside a script: keep-alive, signals, the window, logging, code pages, trace replay.
 */
public class RunTest extends HostTest
{
    @Test
    public void keepAliveTakesInTheAnswerWithoutAWait() throws Exception
    {
        open(true, "talrorel.keepalive", "1000");
        session.writeString("WAIT 1");
        session.writeKey(Key.ENTER_WAIT);
        Thread.sleep(3500);
        assertTrue(session.waitForChange(0));
        assertEquals("WAITED 1", output());
    }


    @Test
    public void sigtermClosesTheSessionAndExits() throws Exception
    {
        Path out = Files.createTempFile("child", ".out");
        Process child = new ProcessBuilder(JAVA, "-Dhost.talrorel.port=" + port,
                "-cp", "target/classes" + File.pathSeparator + "target/test-classes", TestSession.class.getName())
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // Polls at most 300 times 100 ms, about 30 seconds, for the child's OPEN line.
        for (int i = 0; i < 300 && !Files.readString(out).contains("OPEN"); i++)
        {
            Thread.sleep(100);
        }
        // Process.destroy asks for a normal termination, and the test requires exit code 0 and the
        // logoff screen to be printed.
        child.destroy();
        assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
        assertTrue(Files.readString(out).contains("OPEN" + System.lineSeparator() + " LOGGED OFF"));
    }


    @Test
    public void windowShowsTheScreen() throws Exception
    {
        open(true, "window", "true");
        // A one-element array because the lambda can only capture effectively final locals; it
        // carries the found area out of the event thread.
        JTextArea[] text = new JTextArea[1];
        SwingUtilities.invokeAndWait(() ->
        {
            for (Frame frame : Frame.getFrames())
            {
                if (frame.isDisplayable() && frame.getTitle().equals("host"))
                {
                    text[0] = find(frame);
                }
            }
        });
        assertTrue(text[0].getText().startsWith(" READY TESTER"));
    }


    /**
     * Depth-first search of the component tree, returning the first JTextArea found, or null.
     */
    private static JTextArea find(Container container)
    {
        for (Component component : container.getComponents())
        {
            if (component instanceof JTextArea)
            {
                return (JTextArea) component;
            }
            JTextArea found = component instanceof Container ? find((Container) component) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }


    @Test
    public void logFileGetsScreensAndTraceAndBadLevelsFail() throws Exception
    {
        Path log = Files.createTempFile("session", ".log");
        open(false, "logFile", log.toString(), "logLevel", "trace", "talrorel.rfc2355", "true");
        session.close();
        String text = Files.readString(log);
        assertTrue(text.contains("(INFO): After update(s)"));
        assertTrue(text.contains("HOST STAND-IN LOGON"));
        assertTrue(text.contains("(TRACE): Received ff fd 28"));
        // TN3270E agreed
        assertTrue(text.contains("(TRACE): Sent ff fb 28"));
        try
        {
            // open clears the logLevel property in its finally block, so the bad value does not
            // reach later tests.
            open(false, "logLevel", "loud");
            fail();
        }
        catch (TalrorelException e)
        {
            assertEquals(TalrorelException.INVALID_PROPERTY_ERROR, e.getError());
        }
    }


    @Test
    public void codepageCarriesItsOwnCharacters() throws Exception
    {
        open(true, "talrorel.codepage", "Cp1047");
        command("[X]");
        assertEquals("ECHO [X]", output());
    }


    @Test
    public void traceReplayPrintsTheScreens() throws Exception
    {
        Path dir = Files.createTempDirectory("replay");
        open(true, "logFile", dir.resolve("recorded.log").toString(), "logLevel", "trace");
        session.close();
        // The recorded log goes into dir, the replay's working directory, under the name
        // c:\t\trace.log.
        Files.copy(dir.resolve("recorded.log"), dir.resolve("c:\\t\\trace.log"));
        String printed = replay(dir);
        assertTrue(printed.contains("HOST STAND-IN LOGON"));
        assertTrue(printed.contains("READY TESTER"));
        assertTrue(printed.contains("LOGGED OFF"));

        // 3270 mode; a Create Partition and a write while the keyboard is still locked; an Erase
        // Write whose Erase Unprotected to Address wraps to address 0 and clears XYZ
        dir = Files.createTempDirectory("replay");
        Files.writeString(dir.resolve("c:\\t\\trace.log"), "(TRACE): Received ff fb 00 ff fd 00 ff fb 19 ff fd 19\n"
                + "(TRACE): Received f3 00 07 0c 00 00 00 00 00 0d 40 00 f1 c2 11 c1 50 c4 d6 d5 c5 ff ef\n"
                + "(TRACE): Received f5 c3 11 40 40 1d 40 11 40 d4 e7 e8 e9 11 40 4a 12 40 40 11 c1 50 c5 d9 c1 e2 c5 c4 ff ef\n");
        printed = replay(dir);
        assertTrue(printed.contains("DONE"));
        assertTrue(printed.contains("ERASED"));
        assertFalse(printed.contains("XYZ"));
    }


    /**
     * Runs ScreenModel on the trace in the directory, as the README does, and returns what it prints.
     */
    private static String replay(Path dir) throws Exception
    {
        Files.writeString(dir.resolve("test.properties"), "talrorel.host=localhost\n");
        Path out = dir.resolve("replay.out");
        // The class path is made absolute because the child runs with dir as its working
        // directory, where a relative target/classes would not resolve.
        Process child = new ProcessBuilder(JAVA, "-cp", new File("target/classes").getAbsolutePath(),
                "com.talrorel.codepage.ScreenModel").directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(out.toFile()).start();
        boolean ended = child.waitFor(30, TimeUnit.SECONDS);
        // The child is killed in every case, so one that passed the time limit does not outlive
        // the test; the assertion after it then reports the timeout.
        child.destroyForcibly();
        assertTrue(ended);
        return Files.readString(out);
    }
}
