package com.talrorel;

import static org.junit.Assert.assertEquals;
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
        for (int i = 0; i < 300 && !Files.readString(out).contains("OPEN"); i++)
        {
            Thread.sleep(100);
        }
        child.destroy();
        assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
        assertTrue(Files.readString(out).contains("OPEN" + System.lineSeparator() + " LOGGED OFF"));
    }


    @Test
    public void windowShowsTheScreen() throws Exception
    {
        open(true, "window", "true");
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
        Files.copy(dir.resolve("recorded.log"), dir.resolve("c:\\t\\trace.log"));
        Files.writeString(dir.resolve("test.properties"), "talrorel.host=localhost\n");
        Process child = new ProcessBuilder(JAVA, "-cp", new File("target/classes").getAbsolutePath(),
                "com.talrorel.codepage.ScreenModel").directory(dir.toFile()).redirectErrorStream(true).start();
        String printed = new String(child.getInputStream().readAllBytes());
        assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        assertTrue(printed.contains("HOST STAND-IN LOGON"));
        assertTrue(printed.contains("READY TESTER"));
        assertTrue(printed.contains("LOGGED OFF"));
    }
}
