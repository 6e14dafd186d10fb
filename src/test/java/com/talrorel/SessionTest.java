package com.talrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.talrorel.util.TalrorelException;

/**
 * The jobs of Session3270 against the host stand-in, one test a job, then the rules they rest on.
 */
public class SessionTest extends HostTest
{
    /**
     * fail throws AssertionError, not TalrorelException, so a call that raises nothing ends the
     * test; on a wrong code the exception's message is shown.
     */
    private static void assertError(int error, Call call) throws Exception
    {
        try
        {
            call.run();
            fail("expected error " + error);
        }
        catch (TalrorelException e)
        {
            assertEquals(e.getMessage(), error, e.getError());
        }
    }


    /**
     * Unlike Runnable, run may throw checked exceptions, so lambdas over session calls fit it.
     */
    interface Call
    {
        void run() throws Exception;
    }


    private void assertCursor(int row, int column) throws TalrorelException
    {
        assertArrayEquals(new int[] {row, column}, session.readCursor());
    }


    @Test
    public void openReachesLogonAndCloseLogsOff() throws Exception
    {
        open(false);
        assertTrue(session.readScreen()[0].contains("HOST STAND-IN LOGON"));
        session.close();
        // loggedOff is filled by TestSession.logoff, so this checks that close ran the logoff.
        assertTrue(session.loggedOff[0].contains("LOGGED OFF"));
    }


    @Test
    public void writeStringAndPropertyAtTheCursor() throws Exception
    {
        open(true);
        session.writeString("HELLO ");
        session.writeProperty("word");
        session.writeKey(Key.ENTER_WAIT);
        assertTrue(session.waitForUnlock(5000));
        assertEquals("ECHO HELLO WORLD", output());
        // Repeat to Address cleared the output line up to the SELECT field and left it standing
        assertEquals(8, session.readFields().length);
        assertEquals(" SELECT", session.readField(7, 1, 7));
    }


    @Test
    public void insertModeInsertsBeforeTheFieldAndRefusesWhenFull() throws Exception
    {
        open(true);
        session.writeString("ABC");
        session.writeCursor(3, 11);
        session.writeKey(Key.INSERT);
        assertTrue(session.isInsertOn());
        session.writeString("XY");
        // The command input holds 40 characters and XYABC fills 5, so 36 Z's do not fit and are
        // refused; the echo shows none of them went in.
        assertError(TalrorelException.INVALID_POSITION_ERROR, () -> session.writeString("Z".repeat(36)));
        session.writeKey(Key.ENTER_WAIT);
        session.waitForUnlock(5000);
        assertEquals("ECHO XYABC", output());
    }


    @Test
    public void writePositionByRowColumnLocationAndProperty() throws Exception
    {
        open(true);
        session.writePosition(3, 11, "ONE");
        session.writePosition(session.createLocation(3, 15), "TWO");
        session.writePosition("pos");
        session.writeKey(Key.ENTER_WAIT);
        session.waitForUnlock(5000);
        // the nulls between the pieces do not go out with the field
        assertEquals("ECHO ONETWOTHREE", output());
    }


    @Test
    public void writeFieldByNumberAndProperty() throws Exception
    {
        open(true);
        // Field 4 is the command input.
        session.writeField(4, 1, "AB");
        session.writeField("fld");
        session.writeKey(Key.ENTER_WAIT);
        session.waitForUnlock(5000);
        assertEquals("ECHO ABCD", output());
    }


    @Test
    public void writeAfterLabelLogsOn() throws Exception
    {
        open(false);
        session.writeAfterLabelProperty("userLabel", "JOE");
        session.writeAfterLabel("PASSWORD", "SECRET");
        session.writeAfterLabel("acct");
        // Field 9 is the numeric ACCOUNT input, filled here from the acct setting.
        assertEquals("123", session.readField(9, 1, 3));
        assertError(TalrorelException.LABEL_NOT_FOUND_ERROR, () -> session.writeAfterLabel("NOSUCH", "X"));
        session.writeKey(Key.ENTER_WAIT);
        session.waitForUnlock(5000);
        assertEquals("READY JOE", session.readPosition(0, 1, 9));
    }


    @Test
    public void keysGoToTheHost() throws Exception
    {
        open(true);
        session.writeKey(Key.PF5_WAIT);
        // RESET unlocks the keyboard here, before the host answers
        session.writeKey(Key.RESET);
        assertFalse(session.isKeyboardLocked());
        session.waitForChange(5000);
        assertEquals("PF5", output());
        session.writeKey(Key.PA1_WAIT);
        session.waitForChange(5000);
        assertEquals("PA1", output());
        session.writeKey(Key.ATTN_WAIT);
        session.waitForChange(5000);
        assertEquals("ATTENTION", output());
        session.writeKey(Key.SYSREQ_WAIT);
        session.waitForChange(5000);
        assertEquals("SYSREQ", output());
        session.writeCursor(6, 1);
        session.writeKey(Key.CURSOR_SELECT_WAIT);
        session.waitForChange(5000);
        assertEquals("SELECTED 6,1", output());
        session.writeKey("key");
        session.waitForChange(5000);
        assertEquals("PF7", output());
        session.writeKey(Key.CLEAR_WAIT);
        session.waitForChange(5000);
        assertEquals("READY TESTER", session.readPosition(0, 1, 12));
        assertEquals("", output());
    }


    @Test
    public void keysWorkOnTheScreen() throws Exception
    {
        open(false);
        assertCursor(2, 11);
        session.writeString("ABC");
        session.writeKey(Key.CURSOR_LEFT);
        session.writeKey(Key.CURSOR_LEFT);
        // With the cursor on B at column 12, this removes the B and pulls C left, leaving the
        // cursor where it was.
        session.writeKey(Key.ERASE_FIELD);
        assertEquals("AC ", session.readPosition(2, 11, 3));
        assertCursor(2, 12);
        // Clears from column 12 to the end of the USERID input.
        session.writeKey(Key.ERASE_TO_EOF);
        assertEquals("A  ", session.readPosition(2, 11, 3));
        session.writeKey(Key.BACKSPACE);
        assertCursor(2, 11);
        session.writeKey(Key.CURSOR_RIGHT);
        session.writeKey(Key.CURSOR_UP);
        assertCursor(1, 12);
        session.writeKey(Key.CURSOR_DOWN);
        assertCursor(2, 12);
        // TAB (38) goes forward to the next input field, BACK_TAB (39) back
        session.writeKey(Key.TAB);
        assertCursor(3, 11);
        session.writeKey(Key.BACK_TAB);
        assertCursor(2, 11);
        session.writeKey(Key.NEW_LINE);
        assertCursor(3, 11);
        session.writeKey(Key.HOME);
        assertCursor(2, 11);
        session.writeKey(Key.FIELD_MARK);
        assertEquals("\uE07C", session.readPosition(2, 11, 1));
        assertCursor(3, 11);
        session.writePosition(4, 11, "12");
        // Clears every input, ACCOUNT's 12 included, and puts the cursor back on USERID.
        session.writeKey(Key.ERASE_FIELDS);
        assertEquals(" ", session.readPosition(2, 11, 1));
        assertEquals("  ", session.readPosition(4, 11, 2));
        assertCursor(2, 11);
    }


    @Test
    public void readScreenCursorAndPositions() throws Exception
    {
        open(true);
        assertTrue(session.readScreen()[0].startsWith(" READY TESTER"));
        session.writeString("ABCDEF");
        session.writeCursor(3, 12);
        // The cursor sits on B, the second letter of ABCDEF typed from column 11, and the len
        // setting reads three characters from there.
        assertEquals("BCD", session.read("len"));
        assertEquals("READY", session.readPosition(0, 1, 5));
        assertEquals("TERMINAL 80X24", session.readPosition(session.createLocation(1, 1), 14));
        // The title setting reads row 0 from column 7 for 6 characters, which gives TESTER in
        // "READY TESTER".
        assertEquals("TESTER", session.readPosition("title"));
    }


    @Test
    public void model5ShowsTheHostScreenInItsStandardSize() throws Exception
    {
        open(true, "talrorel.model", "5");
        String[] screen = session.readScreen();
        assertEquals(80, screen[0].length());
        assertTrue(screen[3].startsWith(" COMMAND"));
        command("WIDE");
        assertEquals("ECHO WIDE", output());
    }


    @Test
    public void readFieldsWithTheirAttributes() throws Exception
    {
        open(false);
        Field[] fields = session.readFields();
        // The LOGON screen has 11 fields: the title, then a label, an input and a closing
        // protected field each for USERID, PASSWORD and ACCOUNT, then the message line; so
        // fields[5] is the PASSWORD input, with its attribute at column 10.
        assertEquals(11, fields.length);
        Field title = fields[0];
        assertEquals(0, title.getLocation().getRow());
        assertTrue(title.getValue().startsWith("HOST STAND-IN LOGON"));
        assertTrue(title.isProtected() && title.isIntensified() && !title.isHidden());
        Field password = fields[5];
        assertEquals(3, password.getLocation().getRow());
        assertEquals(10, password.getLocation().getColumn());
        assertTrue(password.isHidden() && !password.isProtected());
        assertTrue(fields[8].isNumeric() && !fields[8].isProtected());
        assertTrue(title.isCurrent());

        assertEquals("USERID", session.readField(2, 1, 6));
        assertEquals(9, session.readFieldLength(3));
        assertEquals(0x80, session.getAttributeForPosition(2, 10));
        assertEquals(0xa0, session.getAttributeForPosition(2, 5));
        int[] start = new int[1];
        int[] length = new int[1];
        // 2 * 80 + 12 is row 2, column 12 on the 80-column screen, inside the USERID input, field
        // 3.
        assertEquals(3, session.getPositionField(2 * 80 + 12, start, length));
        assertEquals(2, start[0]);
        assertEquals(9, length[0]);

        session.writeKey(Key.ENTER_WAIT);
        session.waitForUnlock(5000);
        assertFalse(title.isCurrent());
    }


    @Test
    public void cursorMovesAndReads() throws Exception
    {
        open(false);
        assertCursor(2, 11);
        Location location = session.readCursorLocation();
        assertEquals(11, location.getColumn());
        session.writeCursor(4, 11);
        assertCursor(4, 11);
        session.writeCursor(session.createLocation(3, 11));
        assertCursor(3, 11);
        session.writeCursor("cur");
        assertCursor(2, 11);
        try
        {
            session.createLocation(24, 0);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            // rows run from 0 to 23
        }
    }


    @Test
    public void waitsForTheHostOrTimeOut() throws Exception
    {
        open(true);
        session.writeString("WAIT 1");
        session.writeKey(Key.ENTER_WAIT);
        assertFalse(session.waitForUnlock(200));
        assertTrue(session.waitForPosition(session.createLocation(4, 1), "WAITED 1", 5000));
        assertFalse(session.waitForPosition(4, 1, "NEVER", 200));

        // Column 16 holds the 1 of "WAIT 1" typed from column 11, so typing 2 there makes WAIT 2.
        session.writeCursor(3, 16);
        session.writeString("2");
        session.writeKey(Key.ENTER_WAIT);
        assertFalse(session.waitForChange(200));
        assertTrue(session.waitForField(6, 1, "WAITED 2", 5000));
        assertFalse(session.waitForField(6, 1, "NEVER", 200));

        session.writeCursor(3, 16);
        session.writeString("1");
        session.writeKey(Key.ENTER_WAIT);
        assertTrue(session.waitForChange(5000));
        // The keyboard is already unlocked, so a zero timeout still succeeds; nothing more comes
        // after that, so the last wait times out.
        assertTrue(session.waitForUnlock(0));
        assertFalse(session.waitForChange(200));
    }


    @Test
    public void alarmCountsOnce() throws Exception
    {
        open(false);
        session.writeKey(Key.ENTER_WAIT);
        session.waitForUnlock(5000);
        assertEquals("USERID REQUIRED", session.readPosition(6, 1, 15));
        assertEquals(1, session.readAlarmCount());
        assertEquals(0, session.readAlarmCount());
    }


    @Test
    public void hostCommandsReadAndEraseTheScreen() throws Exception
    {
        open(true);
        command("READBUF");
        int fields = session.readFields().length;
        assertEquals("BUFFER " + (24 * 80 - fields) + " CHARACTERS " + fields + " FIELDS", output());
        command("READMOD");
        // only the modified field, behind its SBA, without its nulls
        assertEquals("MODIFIED 3,11 (7) READMOD", output());
        command("ERASE");
        assertEquals("       ", session.readPosition(3, 11, 7));
        // Erase All Unprotected clears the inputs and puts the cursor on the first unprotected
        // position, row 3, column 11.
        assertCursor(3, 11);
    }


    @Test
    public void eleventhKeyClosesTheModel() throws Exception
    {
        // A plain Session3270, without TestSession's logon and logoff.
        Session3270 plain = new Session3270("host");
        try
        {
            plain.open();
            for (int i = 0; i < 10; i++)
            {
                plain.writeKey(Key.RESET);
            }
            try
            {
                // Ten RESET keys pass and the eleventh is refused with "Model is closed"; the test
                // pins that limit.
                plain.writeKey(Key.RESET);
                fail();
            }
            catch (TalrorelException e)
            {
                assertEquals("Model is closed", e.getMessage());
            }
        }
        finally
        {
            plain.abort();
        }
    }


    @Test
    public void settingsComeFromTheFileOrASystemProperty() throws Exception
    {
        open(false);
        // the session reached the stand-in through host.talrorel.port, over the file's port 1
        assertEquals("TAND-I", session.readPosition("title"));
        // A host.* system property overrides the file's value while it is set; clearing it in
        // finally keeps later tests on the file.
        System.setProperty("host.title.column", "15");
        try
        {
            assertEquals("LOGON ", session.readPosition("title"));
        }
        finally
        {
            System.clearProperty("host.title.column");
        }
        assertError(TalrorelException.PROPERTY_FILE_NOT_FOUND_ERROR, () -> new Session3270("nosuch"));
        assertError(TalrorelException.INVALID_SESSION_NAME_ERROR, () -> new Session3270(""));
        assertError(TalrorelException.PROPERTY_NOT_FOUND_ERROR, () -> session.writeProperty("nokey"));
        assertError(TalrorelException.INVALID_PROPERTY_ERROR, () -> session.writeProperty("empty"));
        assertError(TalrorelException.INVALID_PROPERTY_ERROR, () -> session.writePosition("badnum"));
        assertError(TalrorelException.KEY_ERROR, () -> session.writeKey("badkey"));
    }


    @Test
    public void typingRefusedWhereTheScreenDoesNotTakeIt() throws Exception
    {
        open(false);
        // Row 0, column 1 lies in the protected title, and "a" is refused by the numeric ACCOUNT
        // input, which takes "12".
        assertError(TalrorelException.INVALID_POSITION_ERROR, () -> session.writePosition(0, 1, "X"));
        assertError(TalrorelException.INVALID_POSITION_ERROR, () -> session.writePosition(4, 11, "a"));
        session.writePosition(4, 11, "12");
        session.writeKey(Key.ENTER_WAIT);
        assertError(TalrorelException.KEYBOARD_LOCKED_ERROR, () -> session.writeString("X"));
    }


    @Test
    public void iacInDataCrossesTheConnection() throws Exception
    {
        open(true);
        // 0xFF in code page 37, shown as a blank
        command("A\u009fB");
        assertEquals("ECHO A B", output());
    }


    @Test
    public void hostClosingIsADisconnect() throws Exception
    {
        open(true);
        session.writeKey(Key.PF3_WAIT);
        session.waitForChange(5000);
        assertError(TalrorelException.CONDUIT_DISCONNECT_ERROR, () -> session.waitForChange(5000));
    }
}
