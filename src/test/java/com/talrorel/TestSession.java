package com.talrorel;

import com.talrorel.util.TalrorelException;

/**
 * A session on the host stand-in: it logs on as the example does (or only waits for the LOGON
 * screen) and logs off with PF3, keeping the screen the host answers with.
 */
public class TestSession extends Session3270
{
    private boolean logOn;
    String[] loggedOff;


    TestSession(boolean logOn) throws TalrorelException
    {
        super("host");
        this.logOn = logOn;
    }


    protected boolean logon() throws TalrorelException
    {
        // Waits up to 5 s for the LOGON screen to unlock; the result is not checked.
        waitForUnlock(5000);
        if (logOn)
        {
            writeAfterLabel("USERID", "TESTER");
            writeKey(Key.ENTER_WAIT);
            return waitForUnlock(5000);
        }
        return true;
    }


    protected void logoff() throws TalrorelException
    {
        writeKey(Key.PF3_WAIT);
        waitForChange(5000);
        // Kept so tests can check the logoff screen after close.
        loggedOff = readScreen();
    }


    /**
     * Opens a logged on session, says so, and waits to be ended by a signal.
     */
    public static void main(String[] args) throws Exception
    {
        TestSession session = new TestSession(true)
        {
            protected void logoff() throws TalrorelException
            {
                super.logoff();
                System.out.println(loggedOff[0]);
            }
        };
        session.open();
        System.out.println("OPEN");
        // Sixty seconds keep the JVM alive for RunTest, which ends it with a signal well before
        // that.
        Thread.sleep(60000);
    }
}
