/*
 * A script that logs on to the host, types a command, prints the screen and logs off.
 * With the host stand-in started (see the README), run it from this folder:
 *     java -cp ../target/classes LogonExample.java
 */

import com.talrorel.Key;
import com.talrorel.Session3270;
import com.talrorel.util.TalrorelException;

/**
 * Runs as a session named "example" and supplies its own logon and logoff steps, while main drives
 * the session directly.
 */
public class LogonExample extends Session3270
{
    public LogonExample() throws TalrorelException
    {
        super("example");
    }


    protected boolean logon() throws TalrorelException
    {
        // Waits up to 5000 ms before typing, so the labels are looked up on a screen the host has
        // finished writing; the result of this wait is ignored.
        waitForUnlock(5000);
        writeAfterLabel("USERID", "DEMO");
        writeAfterLabel("PASSWORD", "SECRET");
        writeKey(Key.ENTER_WAIT);
        // The result of the second wait becomes logon's result.
        return waitForUnlock(5000);
    }


    protected void logoff() throws TalrorelException
    {
        writeKey(Key.PF3_WAIT);
    }


    public static void main(String[] args) throws TalrorelException
    {
        LogonExample session = new LogonExample();
        session.open();
        session.writeString("HELLO");
        session.writeKey(Key.ENTER_WAIT);
        session.waitForUnlock(5000);
        for (String line : session.readScreen())
        {
            System.out.println(line);
        }
        session.close();
    }
}
