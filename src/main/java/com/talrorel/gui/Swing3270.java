/*
 * Mirrors a session's screen in a read-only Swing window. The constructor builds the window on the
 * event thread and waits for it, so the components exist before the first output call. Later calls
 * read the session on the calling thread and pass only finished strings to the event thread with
 * invokeLater, so the Swing components are touched only there. The status line combines the lock
 * flag, the session's insert state and the time text from setTime.
 */
package com.talrorel.gui;

import com.talrorel.Session3270;
import com.talrorel.util.TalrorelException;

import java.awt.BorderLayout;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

/**
 * A window that shows the screen of a session while a script runs. It only shows, never types.
 */
public class Swing3270
{
    private Session3270 session;
    private JFrame frame;
    private JTextArea screen;
    private JLabel status;

    private boolean locked;
    private String time = "";


    /**
     * Opens a window on the screen of the given session.
     *
     * @param session
     *        the session to show
     *
     * @throws TalrorelException
     *         if the screen cannot be read, or the window cannot be opened
     */
    public Swing3270(Session3270 session) throws TalrorelException
    {
        this.session = session;
        try
        {
            // invokeAndWait rethrows a failure inside the lambda as InvocationTargetException,
            // which is wrapped the same way as an interrupt.
            SwingUtilities.invokeAndWait(() ->
            {
                frame = new JFrame(this.session.getName());
                screen = new JTextArea(this.session.getHeight(), this.session.getWidth());
                screen.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
                screen.setEditable(false);
                status = new JLabel(" ");
                frame.getContentPane().add(screen, BorderLayout.CENTER);
                frame.getContentPane().add(status, BorderLayout.SOUTH);
                frame.pack();
                frame.setVisible(true);
            });
        }
        catch (InterruptedException | InvocationTargetException e)
        {
            throw new TalrorelException("Could not open the window", e);
        }
        output(true);
    }


    /**
     * Shows the screen and the cursor of the session.
     *
     * @param received
     *        true if the change came from the host
     *
     * @throws TalrorelException
     *         if the screen cannot be read
     */
    public void output(boolean received) throws TalrorelException
    {
        String text = String.join("\n", session.readScreen());
        int[] cursor = session.readCursor();
        // The cursor's offset in the joined text counts each row as width characters plus its
        // newline: with width 80, row 2 column 5 gives 2 * 81 + 5 = 167.
        int position = cursor[0] * (session.getWidth() + 1) + cursor[1];
        SwingUtilities.invokeLater(() ->
        {
            screen.setText(text);
            // Old highlights are removed first, so only the current cursor position stays marked.
            screen.getHighlighter().removeAllHighlights();
            try
            {
                screen.getHighlighter().addHighlight(position, position + 1, DefaultHighlighter.DefaultPainter);
            }
            catch (BadLocationException e)
            {
                // the cursor is outside the text shown
            }
        });
        showStatus();
    }


    /**
     * Shows the time of the last key sent or screen received.
     *
     * @param received
     *        true for a screen received, false for a key sent
     */
    public void setTime(boolean received)
    {
        // The time is the moment of the call, formatted as hours, minutes and seconds.
        time = (received ? "Received " : "Sent ") + new SimpleDateFormat("HH:mm:ss").format(new Date());
        showStatus();
    }


    /**
     * Shows the keyboard lock.
     */
    public void setLocked(boolean locked)
    {
        this.locked = locked;
        showStatus();
    }


    /**
     * Shows the keyboard lock as the session has it now.
     *
     * @throws TalrorelException
     *         if the session is closed
     */
    public void checkLocked() throws TalrorelException
    {
        setLocked(session.isKeyboardLocked());
    }


    private void showStatus()
    {
        // With the keyboard unlocked, insert off and no time set yet, the text is READY followed
        // by spaces; a locked keyboard shows X SYSTEM instead.
        String text = (locked ? "X SYSTEM" : "READY") + (session.isInsertOn() ? "   INSERT" : "") + "   " + time;
        SwingUtilities.invokeLater(() -> status.setText(text));
    }


    /**
     * Closes the window.
     */
    public void close()
    {
        // The window is disposed on the event thread, like every other change to the window.
        SwingUtilities.invokeLater(() -> frame.dispose());
    }
}
