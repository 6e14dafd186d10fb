package com.talrorel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.BeforeClass;

import com.talrorel.util.TalrorelException;

/**
 * Starts the host stand-in of stubs/ once, and opens sessions on it.
 */
public abstract class HostTest
{
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    static int port;

    protected TestSession session;


    @BeforeClass
    public static synchronized void startHost() throws Exception
    {
        if (port != 0)
        {
            return;
        }
        Process host = new ProcessBuilder(JAVA, "stubs/Host3270.java", "0").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(host::destroy));
        String line = new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
        port = Integer.parseInt(line.substring("listening on ".length()));
        System.setProperty("host.talrorel.port", String.valueOf(port));
    }


    @After
    public void closeSession()
    {
        if (session != null)
        {
            session.abort();
        }
    }


    /**
     * Opens a session with the given settings (key, value, ...) over those of host.properties.
     */
    protected TestSession open(boolean logOn, String... settings) throws TalrorelException
    {
        for (int i = 0; i < settings.length; i += 2)
        {
            System.setProperty("host." + settings[i], settings[i + 1]);
        }
        try
        {
            // session is assigned before open() so that closeSession still aborts it when open
            // throws.
            session = new TestSession(logOn);
            session.open();
            return session;
        }
        finally
        {
            for (int i = 0; i < settings.length; i += 2)
            {
                System.clearProperty("host." + settings[i]);
            }
        }
    }


    /**
     * Types the command into the READY screen, presses ENTER and waits for the answer.
     */
    protected void command(String text) throws TalrorelException
    {
        // Row 3, column 11 is the first character of the COMMAND input, whose attribute sits at
        // column 10; ERASE_TO_EOF then clears any earlier command.
        session.writeCursor(3, 11);
        session.writeKey(Key.ERASE_TO_EOF);
        session.writeString(text);
        session.writeKey(Key.ENTER_WAIT);
        session.waitForUnlock(10000);
    }


    /**
     * Returns the READY screen's output line.
     */
    protected String output() throws TalrorelException
    {
        return session.readPosition(4, 1, 60).trim();
    }
}
