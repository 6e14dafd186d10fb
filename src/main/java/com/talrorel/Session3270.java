package com.talrorel;

import com.talrorel.codepage.ScreenModel;
import com.talrorel.gui.Swing3270;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.KeepAliveThread;
import com.talrorel.util.Logger;
import com.talrorel.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class Session3270
{
    private static final String nulString = "\u0000";
    private static final String fieldMarkString = "\u001c";

    // name of configuration file.property prefex
    private String name;
    
    // configured key/value pairs
    private TalrorelProperties properties;
    
    // logging messages
    private Logger logger;
    
    // network connection
    private ScreenModel connection;
    
    private boolean opened;
    private boolean insertMode;

    // keep alive thread
    private KeepAliveThread worker;

    // used to detect when in logoff()
    private Thread logoffThread;

    // optional GUI window to show updated screen
    private Swing3270 window;

    private SignalHandler intHandler;
    private SignalHandler termHandler;
    
    
    /**
     * Creates an extended session with the given configured name.
     *
     * @param name
     *        name of the configured file.property prefix
     *
     * @throws TalrorelException
     *         if an unexpected error has occurred
     */
    public Session3270(String name) throws TalrorelException
    {
        this.name = name;
    
        // initialize 
        properties = new TalrorelProperties(this.name);
        
        logger = new Logger(properties);
        connection = new ScreenModel(properties, logger);
        
        // setup keep alive worker thread
        worker = new KeepAliveThread(connection);
        worker.start();    
    }

    
    /**
     * Opens the session and logs on to the host.
     *
     * @throws TalrorelException
     *         if the session is already open, or
     *         a connection error occurs while opening, or
     *         the logon fails, which closes the session, or
     *         an unexpected error has occurred
     */
    public void open() throws TalrorelException
    {
        if (opened)
        {
            throw new TalrorelException(TalrorelException.SESSION_ERROR, "Session is already open");
        }
        connection.open();
        opened = true;
    
        // signal handler
        if (properties.getBoolean("talrorel.signals", true))
        {
            boolean haveHandler = true;
            try
            {
                Class.forName("sun.misc.SignalHandler");
            }
            catch (ClassNotFoundException e)
            {
                // sun.misc signals not available
                haveHandler = false;
            }
            
            if (haveHandler)
            {
                SignalHandler handler = new SignalHandler()
                {
                    public void handle(Signal signal)
                    {
                        if (opened)
                        {
                            logoffThread = Thread.currentThread();
                        }
                        try
                        {
                            close();
                        }
                        catch (TalrorelException e)
                        {
                        	e.printStackTrace();
                        }
                        System.exit(0);
                    }
                };
                intHandler = Signal.handle(new Signal("INT"), handler);
                termHandler = Signal.handle(new Signal("TERM"), handler);
            }
        }
    
        // gui window to view screen as it changes
        if (properties.getBoolean("window", false))
        {
            window = new Swing3270(this);
            window.checkLocked();
        }

        if (!logon())
        {
            close();
            throw new TalrorelException(TalrorelException.SESSION_ERROR, "Logon failed");
        }
    }

    
    private void checkOpen() throws TalrorelException
    {
        if (!opened)
        {
            throw new TalrorelException(TalrorelException.SESSION_ERROR, "Session is closed");
        }
    }
    

    private void checkNotLoggingOff() throws TalrorelException
    {
        if (logoffThread != null && logoffThread != Thread.currentThread())
        {
            throw new TalrorelException(TalrorelException.LOGOFF_ERROR, "Application is logging off");
        }
    }

    
    /**
     * Override to logon to the application.
     *
     * @return boolean indicating if the logon succeeded.
     * @throws TalrorelException
     *         expected errors on unsuccessful logon
     */
    protected boolean logon() throws TalrorelException
    {
        checkOpen();
        return true;
    }


    /**
     * Returns the configured file name.property name.
     *
     * @return the configured file name.property name
     */
    public String getName()
    {
        return name;
    }


    /**
     * Returns this extended session's configurable properties.
     *
     * @return the configurable properties
     */
    public TalrorelProperties getProperties()
    {
        return properties;
    }

    /**
     * Returns this extended session's logger instance.
     *
     * @return the logger
     */
    public Logger getLogger()
    {
        return logger;
    }


    /**
     * Returns current insert/overwrite mode.
     */
    public boolean isInsertOn()
    {
        return insertMode;
    }


    /**
     * Returns whether the host has locked the keyboard.
     *
     * @throws TalrorelException
     *         if the session is closed
     */
    public boolean isKeyboardLocked() throws TalrorelException
    {
        return connection.isKeyboardLocked();
    }
    

    /**
     * Erases the field at the current cursor location.
     *
     * @throws TalrorelException
     *         if the session is closed, already logging off or
     *         at current cursor location there is no field
     */
    private void eraseField() throws TalrorelException
    {
        int[] begin = new int[1];
        int[] end = new int[1];
    
        int position = connection.getCursorPosition();
        int columns = getWidth();
    
        int field = 0;
        try
        {
            field = getPositionField(position, begin, end);
        }
        catch (TalrorelException e)
        {
            if (e.getError() != TalrorelException.FIELD_NOT_FOUND_ERROR)
            {
                throw e;
            }
            // no fields been created, treat whole screen as one field
            end[0] = columns * getHeight();
            begin[0] = position;
        }
        if (field > 0)
        {
            if (begin[0] == 0)
            {
                throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "Attribute at cursor");
            }
        }
        
        String contents = readPosition(position / columns, position % columns, end[0] - begin[0]);
        String valueString = StringUtil.stripAttribute(contents);
        
        int valueLength = valueString.length();
        if (valueLength == 0)
        {
            return;
        }
    
        StringBuffer buffer = new StringBuffer();
        synchronized (buffer)
        {
            if (valueLength > 1)
            {
                buffer.append(valueString.substring(1));
            }
            buffer.append(nulString);
        }
        
        connection.typeText(buffer.toString());
        connection.setCursorPosition(position);
        
        if (window != null)
        {
            window.output(false);
        }
    }


    /**
     * Creates a position on the given row and column.
     *
     * @param row
     *        row number, starting at 0
     * @param column
     *        column number, starting at 0
     *
     * @returns the created position
     *
     * @throws TalrorelException
     *         if the row and column is out of range
     */
    public Location createLocation(int row, int column) throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();
        
        if (row < 0 || row >= getHeight())
        {
            throw new IllegalArgumentException("Invalid row: " + row);
        }
        
        if (column < 0 || column >= getWidth())
        {
            throw new IllegalArgumentException("Invalid column: " + column);
        }
        
        return new Location(connection, row, column);
    }

    
    /**
     * Inserts or replaces the given value at the current cursor position.
     *
     * @param value
     *        string value to set
     *
     * @throws TalrorelException
     *         if the session is closed, or
     *         already logging off
     */
    public void writeString(String value) throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();
        
        if (StringUtil.isEmpty(value))
        {
            return;
        }
        
        if (insertMode)
        {
            int valueLength = value.length();
            int[] begin = new int[1];
            int[] end = new int[1];
        
            int position = connection.getCursorPosition();
            int columns = getWidth();
            int rows = getHeight();
            int areaLength = columns * rows;
            int field = 0;
            try
            {
                field = getPositionField(position, begin, end);
            }
            catch (TalrorelException e)
            {
                if (e.getError() != TalrorelException.FIELD_NOT_FOUND_ERROR)
                {
                    throw e;
                }
                
                // no fields been created, treat whole screen as one field
                end[0] = areaLength;
                begin[0] = position;
            }
            if (field > 0)
            {
                if (begin[0] == 0)
                {
                    throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "Attribute at cursor");
                }
            }
            
            String contents = readPosition(position / columns, position % columns, end[0] - begin[0]);
            String trailingString = StringUtil.stripAttribute(contents);
            
            int trailingLength = trailingString.length();
            if (trailingLength + valueLength > end[0] - begin[0])
            {
                throw new TalrorelException(TalrorelException.INVALID_POSITION_ERROR, "Field is full");
            }
        
            StringBuffer buffer = new StringBuffer();
            synchronized (buffer)
            {
                buffer.append(value);
                buffer.append(trailingString);
            }
            
            connection.typeText(buffer.toString());
            int newPosition;
            if (begin[0] + valueLength + 1 < end[0])
            {
                newPosition = (position + valueLength) % areaLength;
            }
            else
            {
                newPosition = (position + end[0] - begin[0] - 1) % areaLength;
            }
            connection.setCursorPosition(newPosition);            
        }
        else
        {
            connection.typeText(value);
        }
        
        if (window != null)
        {
            window.output(false);
        }
    }


    /**
     * Inserts or replaces the value for the given property at the current cursor position.
     *
     * @param propertyName
     *        property name used to obtain the string value
     *
     * @throws TalrorelException
     *         if the key/value pair does not exist for the given property, or
     *         the value of the property is the empty string, or
     *         the session is closed, or 
     *         already logging off
     */
    public void writeProperty(String propertyName) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyName))
        {
            throw new IllegalArgumentException("Empty valueProperty");
        }
        String value = properties.get(propertyName);
        writeString(value);
    }


    /**
     * Inserts or replaces the given value at the specified position.
     *
     * @param row
     *        row number, starting at 0
     * @param column
     *        column number, starting at 0
     * @param value
     *        string value to set
     *
     * @throws TalrorelException
     *         if the row and column is out of range, or
     *         the session is closed, or
     *         already logging off
     */
    public void writePosition(int row, int column, String value) throws TalrorelException
    {
        if (row < 0 || row >= getHeight())
        {
            throw new IllegalArgumentException("Invalid row: " + row);
        }
        
        if (column < 0 || column >= getWidth())
        {
            throw new IllegalArgumentException("Invalid column: " + column);
        }
        
        writeCursor(row, column);
        writeString(value);
    }


    /**
     * Inserts or replaces the given value at the specified position.
     *
     * @param location
     *        location where value is to be set
     * @param value
     *        string value to set
     *
     * @throws TalrorelException
     *         if the location is null, or
     *         the session is closed, or
     *         already logging off
     */
    public void writePosition(Location location, String value) throws TalrorelException
    {
        if (location == null)
        {
            throw new IllegalArgumentException("Null location");
        }
        writePosition(location.getRow(), location.getColumn(), value);
    }


    /**
     * Inserts or replaces the value of the given property at the specified position.
     *
     * @param propertyPrefix
     *        prefix used lookup properties row, column, and value
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property row or column, or
     *         the row or column are out of range, or
     *         the session is closed, or
     *         already logging off
     */
    public void writePosition(String propertyPrefix) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        int row = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "row"));
        int column = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "column"));
        String value = properties.get(StringUtil.propertyName(propertyPrefix, "value"));
        writePosition(row, column, value);
    }


    /**
     * Inserts or replaces the value of the given property at the specified position.
     *
     * @param propertyPrefix
     *        prefix used lookup properties row and column
     * @param value
     *        string value to set
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property row or column, or
     *         the row or column are out of range, or
     *         the session is closed, or
     *         already logging off
     */
    public void writePosition(String propertyPrefix, String value) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        int row = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "row"));
        int column = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "column"));
        writePosition(row, column, value);
    }

    
    /**
     * Inserts or replaces a string value in the given field at the given offset.
     *
     * @param field
     *        field number to find, starting at 1
     * @param offset
     *        number of characters to position to start placing value, starting at 1
     * @param value
     *        string value to set
     *
     * @throws TalrorelException
     *         if the number of fields received is not enough to find a field with the given index, or
     *         the offset places the replacement beyond the end of the field, or
     *         the session is closed, or
     *         already logging off
     */
    public void writeField(int field, int offset, String value) throws TalrorelException
    {
        checkOpen();

        if (field <= 0)
        {
            throw new IllegalArgumentException("Invalid field: " + field);
        }
        
        if (offset <= 0)
        {
            throw new IllegalArgumentException("Invalid offset: " + offset);
        }

        int[] start = new int[1];
        int length = locateField(field, start);
        if (offset + value.length() > length)
        {
            throw new IllegalArgumentException("Value length is greater than field length");
        }

        int areaLength = getWidth() * getHeight();
        
        // adjust for starting offset
        start[0] += offset;
        
        // fix up wraparound
        start[0] %= areaLength;
        
        // set the cursor position
        writeCursor(start[0] / getWidth(), start[0] % getWidth());
        
        writeString(value);
    }


    /**
     * Inserts or replaces the value of the given property at the specified position.
     *
     * @param propertyPrefix
     *        prefix used lookup properties field, offset, and value
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property field or offset, or
     *         the session is closed, or
     *         already logging off
     */
    public void writeField(String propertyPrefix) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        int field = properties.getField(StringUtil.propertyName(propertyPrefix, "field"));
        int offset = properties.getOffset(StringUtil.propertyName(propertyPrefix, "offset"));
        String value = properties.get(StringUtil.propertyName(propertyPrefix, "value"));
        writeField(field, offset, value);
    }


    /**
     * Inserts or replaces the value of the given property at the specified position.
     *
     * @param propertyPrefix
     *        prefix used lookup properties field and offset
     * @param value
     *        string value to set
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property field or offset, or
     *         the session is closed, or
     *         already logging off
     */
    public void writeField(String propertyPrefix, String value) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        int field = properties.getField(StringUtil.propertyName(propertyPrefix, "field"));
        int offset = properties.getOffset(StringUtil.propertyName(propertyPrefix, "offset"));
        writeField(field, offset, value);
    }


    /**
     * Searches for the given label. If found, sets the string after the label
     * into the next field.
     *
     * @param label
     *        label string
     * @param value
     *        string value to set
     *
     * @throws TalrorelException
     *         if the label is not found, or
     *         the number of fields received is not enough to find a field with the given index, or
     *         the offset places the replacement beyond the end of the field, or
     *         the session is closed, or
     *         already logging off
     */
    public void writeAfterLabel(String label, String value) throws TalrorelException
    {
        checkNotLoggingOff();

        if (StringUtil.isEmpty(label))
        {
            throw new IllegalArgumentException("Empty label");
        }
        boolean found = false;
        int[] begin = {-1};
        int[] end = new int[1];
        
        while (connection.getFieldBeginning(begin) != 0)
        {
            int field = getPositionField(begin[0], new int[1], end);
            String contents = readField(field, 1, end[0] - 1);
            if (contents.indexOf(label) != -1)
            {
                found = true;
                break;
            }
        }
        if (!found)
        {
            throw new TalrorelException(TalrorelException.LABEL_NOT_FOUND_ERROR, "Label '" + label + "' not found");
        }
        
        // begin[0] is now the field attribute location
        int columns = getWidth();
        writeCursor(begin[0] / columns, begin[0] % columns);
        
        // move to the next field
        writeKey(Key.TAB);
        
        // place the value
        writeString(value);
    }


    /**
     * Searches for the given label. If found, sets the string after the label
     * into the next field.
     *
     * @param propertyPrefix
     *        prefix used lookup properties label and value
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or
     *         the key/value pair does not exist for the property label or value, or
     *         the label is not found, or
     *         the number of fields received is not enough to find a field with the given index, or
     *         the offset places the replacement beyond the end of the field, or
     *         the session is closed, or
     *         already logging off
     */
    public void writeAfterLabel(String propertyPrefix) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        String label = properties.get(StringUtil.propertyName(propertyPrefix, "label"));
        String value = properties.get(StringUtil.propertyName(propertyPrefix, "value"));
        writeAfterLabel(label, value);
    }


    /**
     * Inserts or replaces the value of the given label at the specified position.
     *
     * @param labelProperty
     *        property used to lookup the label
     * @param value
     *        string value to set
     *
     * @throws TalrorelException
     *         if the labelProperty is the empty string, or
     *         the key/value pair does not exist for the property label or value, or
     *         a write error occurs, or
     *         the session is closed, or
     *         already logging off
     */
    public void writeAfterLabelProperty(String labelProperty, String value) throws TalrorelException
    {
        if (StringUtil.isEmpty(labelProperty))
        {
            throw new IllegalArgumentException("Empty labelProperty");
        }
        String label = properties.get(labelProperty);
        writeAfterLabel(label, value);
    }


    /**
     * Returns the screen as a string array.
     */
    public String[] readScreen() throws TalrorelException
    {
        int rows = getHeight();
        int columns = getWidth();
        String[] screen = new String[rows];
        for (int row = 0; row < rows; ++row)
        {
            screen[row] = readPosition(row, 0, columns);
        }
        return screen;
    }


    /**
     * Returns the string at the cursor position as a string of given length.
     *
     * @param length
     *        number of characters to read
     *
     * @returns the string at the cursor position of given length
     *
     * @throws TalrorelException
     *         if an error occurs while reading, or
     *         the session is closed, or
     *         already logging off
     */
    public String read(int length) throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();
        
        if (length < 0)
        {
            throw new IllegalArgumentException("Invalid length: " + length);
        }
        if (length == 0)
        {
            return "";
        }

        int position = connection.getCursorPosition();
        return connection.getText(position, length);
    }


    /**
     * Returns the length from the property value at the cursor position as a string.
     *
     * @param propertyName
     *        property name used to obtain the integer length
     *
     * @returns the string at the cursor position
     *
     * @throws TalrorelException
     *         if the given property does not have a valid length, or
     *         an error occurs while reading, or
     *         the session is closed, or
     *         already logging off
     */
    public String read(String propertyName) throws TalrorelException
    {
        int length = properties.getCardinal(propertyName);
        return read(length);
    }


    /**
     * Returns the string at the specified position for the given length.
     *
     * @param row
     *        row number, starting at 0
     * @param column
     *        column number, starting at 0
     * @param length
     *        number of characters to read
     *
     * @returns the string at the specified position for the given length
     *
     * @throws TalrorelException
     *         if the row and column is out of range, or
     *         the length is invalid, or
     *         an error occurs while reading, or
     *         the session is closed, or
     *         already logging off
     */
    public String readPosition(int row, int column, int length) throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();
        
        if (row < 0 || row >= getHeight())
        {
            throw new IllegalArgumentException("Invalid row: " + row);
        }
        
        if (column < 0 || column >= getWidth())
        {
            throw new IllegalArgumentException("Invalid column: " + column);
        }
        
        if (length < 0)
        {
            throw new IllegalArgumentException("Invalid length: " + length);
        }
        if (length == 0)
        {
            return "";
        }

        int position = row * getWidth() + column;
        return connection.getText(position, length);
    }


    /**
     * Returns the string at the specified position for the given length.
     *
     * @param location
     *        location to read
     * @param length
     *        number of characters to read
     *
     * @returns the string at the specified position for the given length
     *
     * @throws TalrorelException
     *         if the location is null, or
     *         the length is invalid, or
     *         an error occurs while reading, or
     *         the session is closed, or
     *         already logging off
     */
    public String readPosition(Location location, int length) throws TalrorelException
    {
        if (location == null)
        {
            throw new IllegalArgumentException("Null location");
        }
        return readPosition(location.getRow(), location.getColumn(), length);
    }


    /**
     * Returns the length of the given property at the specified position as a string.
     *
     * @param propertyPrefix
     *        prefix used lookup properties row, column, and length
     *
     * @returns the string at the specified position
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property row or column, 
     *         the row or column are out of range, 
     *         an error occurs while reading, or
     *         the session is closed, or 
     *         already logging off
     */
    public String readPosition(String propertyPrefix) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        int row = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "row"));
        int column = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "column"));
        int length = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "length"));
        return readPosition(row, column, length);
    }


    /**
     * Returns the informatoin for all fields currently on the screen.
     * 
     * @returns list of fields
     * 
     * @throws TalrorelException
     *         if an error occurs while reading, or
     *         the session is closed, or
     *         already logging off
     */
    public Field[] readFields() throws TalrorelException
    {
        checkOpen();
        
        int width = getWidth();
        
        List<Field> list = new ArrayList<Field>();
        int[] start = new int[1];
        int fieldNumber = 1;
        while (true)
        {
            try
            {
                locateField(fieldNumber, start);
            }
            catch (TalrorelException e)
            {
                if (e.getError() != TalrorelException.FIELD_NOT_FOUND_ERROR)
                {
                    throw e;
                }
                break;
            }
            Location location = new Location(connection, start[0] / width, start[0] % width);
            int length = readFieldLength(fieldNumber);
            String value = readField(fieldNumber, 1, length - 1);
            int attribute = getAttributeForPosition(start[0] / width, start[0] % width);
            Field field = new Field(connection.getFieldTable(), fieldNumber, location, value, attribute);
            list.add(field);
            ++fieldNumber;
        }

        if (list.size() == 0)
        {
            String[] screen = readScreen();
            StringBuffer buffer = new StringBuffer();
            synchronized (buffer)
            {
                for (int i = 0; i < screen.length; ++i)
                {
                    buffer.append(screen[i]);
                }
            }
    
            Field field = new Field(connection.getFieldTable(), 0, new Location(connection), buffer.toString(), -1);
            return new Field[] {field};
        }

        return list.toArray(new Field[0]);
    }

    
    /**
     * Returns the string in the given field at the given offset for the given length.
     *
     * @param field
     *        field number to find, starting at 1
     * @param offset
     *        number of characters to position to start placing value, starting at 1
     * @param length
     *        number of characters to read
     *
     * @returns the string at the given offset for the given length
     *
     * @throws TalrorelException
     *         if invalid index, offset, or length are given, or 
     *         the number of fields received is not enough to find a field with the given index, or
     *         the offset places the replacement beyond the end of the field, or
     *         the session is closed, or
     *         already logging off
     */
    public String readField(int field, int offset, int length) throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();

        if (field <= 0)
        {
            throw new IllegalArgumentException("Invalid field: " + field);
        }
        
        if (offset <= 0)
        {
            throw new IllegalArgumentException("Invalid offset: " + offset);
        }
        
        if (length < 0)
        {
            throw new IllegalArgumentException("Invalid length: " + length);
        }
        if (length == 0)
        {
            return "";
        }

        int[] start = new int[1];
        int fieldLength = locateField(field, start);
        if (offset + length > fieldLength)
        {
            throw new IllegalArgumentException("Offset is greater than field length");
        }

        // get the character length of the page
        int areaLength = getWidth() * getHeight();
        
        // adjust for offset
        start[0] += offset;
        
        // fix up wraparound
        start[0] %= areaLength;
        
        // get the string
        return connection.getText(start[0], length);
    }


    /**
     * Returns the length of the given property in the given field at the given offset as a string.
     *
     * @param propertyPrefix
     *        prefix used lookup properties field, offset, and length
     *
     * @returns the string value of the field
     *
     * @throws TalrorelException
     *         if an invalid offset or length are given, or
     *         the number of fields received is not enough to find a field with the given index, or
     *         the offset places the replacement beyond the end of the field, or
     *         the session is closed, or
     *         already logging off
     */
    public String readField(String propertyPrefix) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        int field = properties.getField(StringUtil.propertyName(propertyPrefix, "field"));
        int offset = properties.getOffset(StringUtil.propertyName(propertyPrefix, "offset"));
        int length = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "length"));
        return readField(field, offset, length);
    }


    /**
     * Returns the length of the given field.
     *
     * @param field
     *        field number to find, starting at 1
     *
     * @returns the length of the given field
     *
     * @throws TalrorelException
     *         if an invalid field index is given, or
     *         the number of fields received is not enough to find a field with the given index, or
     *         the session is closed, or
     *         already logging off
     */
    public int readFieldLength(int field) throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();

        if (field <= 0)
        {
            throw new IllegalArgumentException("Invalid field: " + field);
        }

        return locateField(field, new int[1]);
    }


    /**
     * Returns the length of the given field.
     *
     * @param fieldProperty
     *        property name used to obtain the integer field index
     *
     * @returns the length of the given field
     *
     * @throws TalrorelException
     *         if the key/value pair does not exist for the property, or
     *         the value is not an integer, or 
     *         an invalid field index is given, or
     *         the number of fields received is not enough to find a field with the given index, or
     *         the session is closed, or
     *         already logging off
     */
    public int readFieldLength(String fieldProperty) throws TalrorelException
    {
        if (StringUtil.isEmpty(fieldProperty))
        {
            throw new IllegalArgumentException("Empty fieldProperty");
        }
        int field = properties.getField(fieldProperty);
        return readFieldLength(field);
    }


    /**
     * Sends the logical key to the host.
     *
     * @param key
     *        a logical key
     *
     * @throws TalrorelException
     *         if a connection error occurs
     */
    public void writeKey(Key key) throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();

        if (key == null)
        {
            throw new IllegalArgumentException("Null key");
        }
        
        int keyId = key.getId();
        if (keyId <= Key.CURSOR_SELECT_WAIT.getId() || key == Key.RESET)
        {
            // normal key sent to host for processing

            // turn off insert mode
            insertMode = false;

            // inform the worker thread we've sent a key
            worker.reset();

            // send the key to the host
            connection.sendKey(key);

            if (window != null)
            {
                window.checkLocked();
                window.setTime(false);
            }
        }
        else
        {
            // special key processed by client
            
            int columns = getWidth();
            int rows = getHeight();
            int areaLength = columns * rows;

            switch(key)
            {
                case CURSOR_UP:
                    {
                        int[] yx = readCursor();
                        int y = yx[0];
                        int x = yx[1];
                        writeCursor((rows + y - 1) % rows, x);
                    }
                    break;
                case CURSOR_DOWN:
                    {
                        int[] yx = readCursor();
                        int y = yx[0];
                        int x = yx[1];
                        writeCursor((rows + y + 1) % rows, x);
                    }
                    break;
                case CURSOR_LEFT:
                case BACKSPACE:
                    {
                        int position = connection.getCursorPosition();
                        int newPosition = (areaLength + position - 1) % areaLength;
                        connection.setCursorPosition(newPosition);
                    }
                    break;
                case CURSOR_RIGHT:
                    {
                        int position = connection.getCursorPosition();
                        int newPosition = (position + 1) % areaLength;
                        connection.setCursorPosition(newPosition);
                    }
                    break;
                case HOME:
                    connection.moveToFirstField();
                    break;
                case NEW_LINE:
                    {
                        // get current row number and begin calc on next row
                        int row = (readCursor()[0] + 1) % rows;

                        int[] pos = new int[1];

                        pos[0] = row * columns;
                        --pos[0];
                        byte attribute = connection.getFieldFormat(pos);
                        if (attribute == 0)
                        {
                            pos[0] = -1;
                            attribute = connection.getFieldAttribute(pos);
                        }
                        if (attribute == 0)
                        {
                            pos[0] = row * columns - 1;
                        }
                        ++pos[0];
                        pos[0] %= areaLength;

                        // should always be a field
                        connection.setCursorPosition(pos[0]);
                    }
                    break;
                case FIELD_MARK:
                    writeString(fieldMarkString);
                    // falls through to TAB
                case TAB:
                    {
                        int[] pos = new int[1];
                        
                        pos[0] = connection.getCursorPosition();
                        --pos[0];
                        byte attribute = connection.getFieldFormat(pos);
                        if (attribute == 0)
                        {
                            pos[0] = -1;
                        }
                        ++pos[0];
                        pos[0] %= areaLength;

                        // should always be a field
                        connection.setCursorPosition(pos[0]);
                    }
                    break;
                case BACK_TAB:
                    {
                        int[] pos = new int[1];
                        
                        pos[0] = connection.getCursorPosition();
                        --pos[0];
                        byte attribute = connection.getFieldEnd(pos);
                        if (attribute == 0)
                        {
                            pos[0] = -1;
                        }
                        ++pos[0];
                        pos[0] %= areaLength;

                        // should always be a field
                        connection.setCursorPosition(pos[0]);
                    }
                    break;
                case ERASE_FIELD:
                    eraseField();
                    break;
                case INSERT:
                    insertMode = !insertMode;
                    break;
                case ERASE_TO_EOF:
                    {
                        int[] pos = new int[1];
                        int fieldAdvance = 0; // flag to indicate start is in field
                        
                        int position = connection.getCursorPosition();
                        pos[0] = position - 1;
                        byte attribute = connection.getFieldAttribute(pos);
                        if (attribute != 0 && position == pos[0])
                        {
                            // started in field, jump to next field
                            // to consider end of fill at field end
                            fieldAdvance = 1;
                            connection.setCursorPosition(position + 1);
                            attribute = connection.getFieldAttribute(pos);
                        }
                        if (attribute == 0)
                        {
                            pos[0] = -1;
                            attribute = connection.getFieldAttribute(pos);
                        }
                        int eraseCount;
                        if (attribute == 0)
                        {
                            // no fields, erase to end of screen
                            eraseCount = areaLength - position;
                        }
                        else
                        {
                            eraseCount = (areaLength + pos[0] - position - fieldAdvance) % areaLength;
                        }
                        connection.typeText(new String(new char[eraseCount]));
                        connection.setCursorPosition(position);
                    }
                    break;
                case ERASE_FIELDS:
                    connection.eraseUnprotected();
                    connection.moveToFirstField();
                    break;
                default:
                    throw new TalrorelException("Unsupported key: " + key);
            }
            if (window != null)
            {
                window.output(false);
            }
        }
    }


    /**
     * Sends the logical key of the given property to the host.
     *
     * @param keyProperty
     *        property name used to obtain the logical key
     *
     * @throws TalrorelException
     *         if the key/value pair does not exist for the property or 
     *         the value is not a valid key, or
     *         the session is closed, or 
     *         already logging off
     */
    public void writeKey(String keyProperty) throws TalrorelException
    {
        if (StringUtil.isEmpty(keyProperty))
        {
            throw new IllegalArgumentException("Empty keyProperty");
        }
        Key key = properties.getKey(keyProperty);
        writeKey(key);
    }


    /**
     * Waits for the host to change the screen.
     *
     * @param timeout
     *        maximum number of milliseconds to wait for a change
     *
     * @returns boolean
     *          indicating if a change has occurred
     *
     * @throws TalrorelException
     *         if an error occurs while waiting, or
     *         the session is closed, or 
     *         already logging off
     */
    public synchronized boolean waitForChange(int timeout) throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();
        
        if (timeout < 0)
        {
            throw new IllegalArgumentException("Invalid timeout: " + timeout);
        }

        // reset the keep alive counter
        worker.reset();
        
        boolean changed = connection.hasPendingUpdate();
        
        if (!changed)
        {
            // wait for a change
            long mark;
            while (timeout > 0)
            {
                mark = new Date().getTime();
                
                connection.waitForData(timeout);
                
                changed = connection.hasPendingUpdate();
                if (changed)
                {
                    break;
                }
                
                timeout -= new Date().getTime() - mark;
            }
        }

        // throw away current compare buffer
        connection.clearPendingUpdate();
        
        if (changed && window != null)
        {
            window.setTime(true);
            window.output(true);
        }
        return changed;
    }


    /**
     * Waits for the host to change the screen.
     *
     * @param timeoutProperty
     *        property used to lookup timeout
     *
     * @returns boolean
     *          indicating if a change has occurred
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property row or column, or
     *         an error occurs while waiting, or
     *         the session is closed, or 
     *         already logging off
     */
    public boolean waitForChange(String timeoutProperty) throws TalrorelException
    {
        if (StringUtil.isEmpty(timeoutProperty))
        {
            throw new IllegalArgumentException("Empty timeoutProperty");
        }
        int timeout = properties.getTimeout(timeoutProperty);
        return waitForChange(timeout);
    }


    /**
     * Waits for the host to unlock the screen.
     *
     * @param timeout
     *        maximum number of milliseconds to wait for unlock
     *
     * @returns boolean
     *          indicating if the screen was unlocked
     *
     * @throws TalrorelException
     *         if an error occurs while waiting, or
     *         the session is closed, or 
     *         already logging off
     */
    public synchronized boolean waitForUnlock(int timeout) throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();
        
        if (timeout < 0)
        {
            throw new IllegalArgumentException("Invalid timeout: " + timeout);
        }
        
        boolean unlocked = !connection.isKeyboardLocked();

        if (!unlocked)
        {
            // wait for an unlock
            long mark;
            while (timeout > 0)
            {
                mark = new Date().getTime();
                
                connection.waitForData(timeout);
                
                unlocked = !connection.isKeyboardLocked();
                if (unlocked)
                {
                    break;
                }

                timeout -= new Date().getTime() - mark;
            }
        }
        
        boolean changed = connection.hasPendingUpdate();

        // throw away current compare buffer
        connection.clearPendingUpdate();
        
        if (window != null)
        {
            window.setLocked(!unlocked);
            if (changed)
            {
                window.setTime(true);
                window.output(true);
            }
        }
        return unlocked;
    }


    /**
     * Waits for the host to unlock the screen.
     *
     * @param timeoutProperty
     *        property used to lookup timeout
     *
     * @returns boolean
     *          indicating if the screen was unlocked
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property row or column, or
     *         an error occurs while waiting, or
     *         the session is closed, or 
     *         already logging off
     */
    public boolean waitForUnlock(String timeoutProperty) throws TalrorelException
    {
        if (StringUtil.isEmpty(timeoutProperty))
        {
            throw new IllegalArgumentException("Empty timeoutProperty");
        }
        int timeout = properties.getTimeout(timeoutProperty);
        return waitForUnlock(timeout);
    }


    /**
     * Returns the number of alarms that have occurred since this call was last made.
     *
     * @returns long
     *          number of alarms since last call to readAlarmCount()
     *
     * @throws TalrorelException
     *         if the session is closed, or
     *         already logging off
     */
    public synchronized long readAlarmCount() throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();
        
        long alarmCount = connection.getAlarmCount();
        connection.resetAlarmCount();
        return alarmCount;
    }


    /**
     * Waits for the host to set the given value in the given location.
     * Used to wait for the current value to change or the current value to match.
     *
     * @param row
     *        row number, starting at 0
     * @param column
     *        column number, starting at 0
     * @param value
     *        string value to set
     * @param timeout
     *        maximum number of milliseconds to wait for a change
     *
     * @returns boolean
     *          indicating if the value is currently set in the given value
     *
     * @throws TalrorelException
     *         if the row and column is out of range, or
     *         the value is the empty string, or
     *         an error occurs while waiting, or
     *         the session is closed, or
     *         already logging off
     */
    public boolean waitForPosition(int row, int column, String value, int timeout) throws TalrorelException
    {
        if (row < 0 || row >= getHeight())
        {
            throw new IllegalArgumentException("Invalid row: " + row);
        }
        
        if (column < 0 || column >= getWidth())
        {
            throw new IllegalArgumentException("Invalid column: " + column);
        }
        
        if (timeout < 0)
        {
            throw new IllegalArgumentException("Invalid timeout: " + timeout);
        }

        if (StringUtil.isEmpty(value))
        {
            throw new IllegalArgumentException("Empty value");
        }

        // get the field value
        int length = value.length();

        // early out if field is already has value
        if (value.equals(readPosition(row, column, length)))
            return true;
        
        // determine if the compare value was found
        boolean found = false;
        for (int i = 0; i < timeout; i += 100)
        {
            waitForChange(100);
                
            if (value.equals(readPosition(row, column, length)))
            {
                found = true;
                break;
            }
        }
        
        return found;
    }


    /**
     * Waits for the host to set the given value in the given location.
     * Used to wait for the current value to change or the first value to match.
     *
     * @param location
     *        the location to check
     * @param value
     *        string value to set
     * @param timeout
     *        maximum number of milliseconds to wait for a change
     *
     * @returns boolean
     *          indicating if the value is currently set in the given value
     *
     * @throws TalrorelException
     *         if the location is null, or
     *         the value is the empty string, or
     *         an error occurs while waiting, or
     *         the session is closed, or
     *         already logging off
     */
    public boolean waitForPosition(Location location, String value, int timeout) throws TalrorelException
    {
        if (location == null)
        {
            throw new IllegalArgumentException("Null location");
        }
        return waitForPosition(location.getRow(), location.getColumn(), value, timeout);
    }


    /**
     * Waits for the host to set the given value in the given location.
     * Used to wait for the current value to change or the first value to match.
     *
     * @param propertyPrefix
     *        prefix used lookup properties row, column, and value
     * @param timeoutProperty
     *        property used to lookup timeout
     *
     * @returns boolean
     *          indicating if the value is currently set in the given value
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property row or column, or
     *         an error occurs while waiting, or
     *         the session is closed, or 
     *         already logging off
     */
    public boolean waitForPosition(String propertyPrefix, String timeoutProperty) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        if (StringUtil.isEmpty(timeoutProperty))
        {
            throw new IllegalArgumentException("Empty timeoutProperty");
        }
        int row = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "row"));
        int column = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "column"));
        String value = properties.get(StringUtil.propertyName(propertyPrefix, "value"));
        int timeout = properties.getTimeout(timeoutProperty);
        return waitForPosition(row, column, value, timeout);
    }


    /**
     * Waits for the host to set the given value in the given location.
     * Used to wait for the current value to change or the first value to match.
     *
     * @param propertyPrefix
     *        prefix used lookup properties row, column, and value
     * @param timeout
     *        maximum number of milliseconds to wait for a change
     *
     * @returns boolean
     *          indicating if the value is currently set in the given value
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property row or column, or
     *         the value is the empty string, or
     *         an error occurs while waiting, or
     *         the session is closed, or 
     *         already logging off
     */
    public boolean waitForPosition(String propertyPrefix, int timeout) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        int row = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "row"));
        int column = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "column"));
        String value = properties.get(StringUtil.propertyName(propertyPrefix, "value"));
        return waitForPosition(row, column, value, timeout);
    }


    /**
     * Waits for the host to set the given value in the given location.
     * Used to wait for the current value to change or the first value to match.
     *
     * @param propertyPrefix
     *        prefix used lookup properties row and column
     * @param value
     *        string value to set
     * @param timeoutProperty
     *        property used to lookup timeout
     *
     * @returns boolean
     *          indicating if the value is currently set in the given value
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property row or column, or
     *         the row or column are out of range, or
     *         the value is the empty string, or
     *         an error occurs while waiting, or
     *         the session is closed, or 
     *         already logging off
     */
    public boolean waitForPosition(String propertyPrefix, String value, String timeoutProperty) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        if (StringUtil.isEmpty(timeoutProperty))
        {
            throw new IllegalArgumentException("Empty timeoutProperty");
        }
        int row = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "row"));
        int column = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "column"));
        int timeout = properties.getTimeout(timeoutProperty);
        return waitForPosition(row, column, value, timeout);
    }


    /**
     * Waits for the host to set the given value into the given location.
     * Used to wait for the current value to change or the first value to match.
     *
     * @param propertyPrefix
     *        prefix used lookup properties row and column
     * @param value
     *        string value to set
     * @param timeout
     *        maximum number of milliseconds to wait for a change
     *
     * @returns boolean
     *          indicating if the value is currently set in the given value
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property row or column, or
     *         the row or column are out of range, or
     *         the value is the empty string, or
     *         an error occurs while waiting, or
     *         the session is closed, or
     *         already logging off
     */
    public boolean waitForPosition(String propertyPrefix, String value, int timeout) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        int row = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "row"));
        int column = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "column"));
        return waitForPosition(row, column, value, timeout);
    }


    /**
     * Waits for the host to set the given value in the given field at the given offset.
     * Used to wait for the current value to change or the first value to match.
     *
     * @param field
     *        field number, starting at 1
     * @param offset
     *        starting position within field, starting at 1
     * @param value
     *        field value
     * @param timeout
     *        maximum number of milliseconds to wait for the value to match
     *
     * @returns boolean
     *          indicating if the field is currently set with the given value
     *
     * @throws TalrorelException
     *         if an error compares currentValue with the given value, or
     *         the session is closed, or
     *         already logging off
     */
    public boolean waitForField(int field, int offset, String value, int timeout) throws TalrorelException
    {
        if (timeout < 0)
        {
            throw new IllegalArgumentException("Invalid timeout: " + timeout);
        }

        if (field <= 0)
        {
            throw new IllegalArgumentException("Invalid field: " + field);
        }
        
        if (offset <= 0)
        {
            throw new IllegalArgumentException("Invalid offset: " + offset);
        }

        if (StringUtil.isEmpty(value))
        {
            throw new IllegalArgumentException("Empty value");
        }

        // get the field value
        int length = value.length();
        String readValue = "";
        try
        {
            readValue = readField(field, offset, length);
        }
        catch (TalrorelException e)
        {
            if (e.getError() != TalrorelException.FIELD_NOT_FOUND_ERROR)
            {
                throw e;
            }
        }
        catch (IllegalArgumentException e)
        {
            // field may be shorter than the value
        }
        
        // early out if field is already has value
        if (value.equals(readValue))
            return true;
        
        // determine if the compare value was found
        boolean found = false;
        for (int i = 0; i < timeout; i += 100)
        {
            waitForChange(100);
                
            try
            {
                readValue = readField(field, offset, length);
            }
            catch (TalrorelException e)
            {
                if (e.getError() != TalrorelException.FIELD_NOT_FOUND_ERROR)
                {
                    throw e;
                }
            }
            catch (IllegalArgumentException e)
            {
                // field may be shorter than the value
            }
            if (value.equals(readValue))
            {
                found = true;
                break;
            }
        }
        
        return found;
    }


    /**
     * Waits for the host to set the given value in the given field at the given offset.
     * Used to wait for the current value to change or the first value to match.
     *
     * @param propertyPrefix
     *        prefix used lookup properties field, offset, and value
     * @param timeoutProperty
     *        property used to lookup timeout
     *
     * @returns boolean
     *          indicating if the field is currently set with the given value
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property field or offset, or
     *         the value is the empty string, or
     *         an error occurs while waiting, or
     *         the session is closed, or
     *         already logging off
     */
    public boolean waitForField(String propertyPrefix, String timeoutProperty) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        if (StringUtil.isEmpty(timeoutProperty))
        {
            throw new IllegalArgumentException("Empty timeoutProperty");
        }
        int field = properties.getField(StringUtil.propertyName(propertyPrefix, "field"));
        int offset = properties.getOffset(StringUtil.propertyName(propertyPrefix, "offset"));
        String value = properties.get(StringUtil.propertyName(propertyPrefix, "value"));
        int timeout = properties.getTimeout(timeoutProperty);
        return waitForField(field, offset, value, timeout);
    }


    /**
     * Waits for the host to set the given value in the given field at the given offset.
     * Used to wait for the current value to change or the first value to match.
     *
     * @param propertyPrefix
     *        prefix used lookup properties field, offset, and value
     * @param timeout
     *        maximum number of milliseconds to wait for a change
     *
     * @returns boolean
     *          indicating if the field is currently set with the given value
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property field or offset, or
     *         the value is the empty string, or
     *         an error occurs while waiting, or
     *         the session is closed, or
     *         already logging off
     */
    public boolean waitForField(String propertyPrefix, int timeout) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        int field = properties.getField(StringUtil.propertyName(propertyPrefix, "field"));
        int offset = properties.getOffset(StringUtil.propertyName(propertyPrefix, "offset"));
        String value = properties.get(StringUtil.propertyName(propertyPrefix, "value"));
        return waitForField(field, offset, value, timeout);
    }


    /**
     * Waits for the host to set the given value in the given field at the given offset.
     * Used to wait for the current value to change or the first value to match.
     *
     * @param propertyPrefix
     *        prefix used lookup properties field and offset
     * @param value
     *        string value to set
     * @param timeoutProperty
     *        property used to lookup timeout
     *
     * @returns boolean
     *          indicating if the value is currently set in the given value
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property field or offset, or
     *         the value is the empty string, or
     *         an error occurs while waiting, or
     *         the session is closed, or
     *         already logging off
     */
    public boolean waitForField(String propertyPrefix, String value, String timeoutProperty) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        if (StringUtil.isEmpty(timeoutProperty))
        {
            throw new IllegalArgumentException("Empty timeoutProperty");
        }
        int field = properties.getField(StringUtil.propertyName(propertyPrefix, "field"));
        int offset = properties.getOffset(StringUtil.propertyName(propertyPrefix, "offset"));
        int timeout = properties.getTimeout(timeoutProperty);
        return waitForField(field, offset, value, timeout);
    }


    /**
     * Waits for the host to set the given value into the given field at the given offset.
     * Used to wait for the current value to change or the first value to match.
     *
     * @param propertyPrefix
     *        prefix used lookup properties field and offset
     * @param value
     *        string value to set
     * @param timeout
     *        maximum number of milliseconds to wait for a change
     *
     * @returns boolean
     *          indicating if the value is currently set in the given value
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property field or offset, or
     *         the value is the empty string, or
     *         an error occurs while waiting, or
     *         the session is closed, or
     *         already logging off
     */
    public boolean waitForField(String propertyPrefix, String value, int timeout) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        int field = properties.getField(StringUtil.propertyName(propertyPrefix, "field"));
        int offset = properties.getOffset(StringUtil.propertyName(propertyPrefix, "offset"));
        return waitForField(field, offset, value, timeout);
    }


    /**
     * Returns the screen width.
     *
     * @returns int
     *          the screen width
     */
    public int getWidth()
    {
        return connection.getColumns();
    }


    /**
     * Returns the screen height.
     *
     * @returns int
     *          the screen height
     */
    public int getHeight()
    {
        return connection.getRows();
    }


    /**
     * Returns the position of the cursor, in the form of an array containing the form {row, column}.
     *
     * @returns int[]
     *          containing the row and column of the cursor
     *
     * @throws TalrorelException
     *         if an error occurs while reading the current position, or 
     *         the session is closed, or 
     *         already logging off
     */
    public int[] readCursor() throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();

        int position = connection.getCursorPosition();
        int columns = getWidth();
        return new int[] {position / columns, position % columns};
    }


    /**
     * Returns the position of the cursor.
     *
     * @returns the location of the cursor
     *
     * @throws TalrorelException
     *         if an error occurs while reading the current position
     */
    public Location readCursorLocation() throws TalrorelException
    {
        return new Location(connection, readCursor());
    }


    /**
     * Moves the cursor to the given position.
     *
     * @param row
     *        row position starting at 0
     * @param column
     *        column position starting at 0
     *
     * @throws TalrorelException
     *         if the row or column are out of range, or
     *         the session is closed, or 
     *         already logging off
     */
    public void writeCursor(int row, int column) throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();

        if (row < 0 || row >= getHeight())
        {
            throw new IllegalArgumentException("Invalid row: " + row);
        }
        
        int columns = getWidth();
        if (column < 0 || column >= columns)
        {
            throw new IllegalArgumentException("Invalid column: " + column);
        }

        connection.setCursorPosition(row * columns + column);
    }


    /**
     * Moves the cursor to the given position.
     *
     * @param location
     *        location to move cursor to
     *
     * @throws TalrorelException
     *         if the row or column are out of range, or
     *         the session is closed, or 
     *         already logging off
     */
    public void writeCursor(Location location) throws TalrorelException
    {
        if (location == null)
        {
            throw new IllegalArgumentException("Null location");
        }
        writeCursor(location.getRow(), location.getColumn());
    }


    /**
     * Moves the cursor to the location associated with the given prefix.
     *
     * @param propertyPrefix
     *        prefix used lookup properties row and column
     *
     * @throws TalrorelException
     *         if the propertyName is the empty string, or 
     *         the key/value pair does not exist for the property row or column, or
     *         the row or column are out of range, or
     *         the session is closed, or 
     *         already logging off
     */
    public void writeCursor(String propertyPrefix) throws TalrorelException
    {
        if (StringUtil.isEmpty(propertyPrefix))
        {
            throw new IllegalArgumentException("Empty propertyPrefix");
        }
        int row = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "row"));
        int column = properties.getCardinal(StringUtil.propertyName(propertyPrefix, "column"));
        writeCursor(row, column);
    }


    /**
     * Returns the field attribute for the given screen location.
     *
     * @param row
     *        row number, starting at 0
     * @param column
     *        column number, starting at 0
     *
     * @returns attribute as an unsigned value, or -1 if there is none
     *
     * @throws TalrorelException
     *         if invalid position is given, or
     *         an error occurs while reading the attribute, or
     *         the session is closed, or 
     *         already logging off
     */
    public int getAttributeForPosition(int row, int column) throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();

        int columns = getWidth();
        int rows = getHeight();

        if (row < 0 || row >= rows)
        {
            throw new IllegalArgumentException("Invalid row: " + row);
        }
        if (column < 0 || column >= columns)
        {
            throw new IllegalArgumentException("Invalid column: " + column);
        }

        // get the attribute
        byte b = connection.getFieldStart(new int[] {row * columns + column});
        int attribute;
        if (b == 0)
        {
            // non-field attribute represented by -1
            attribute = -1;
        }
        else
        {
            // convert signed byte to unsigned int
            attribute = b & 0xff;
        }
        return attribute;
    }
    

    /**
     * Returns the number of the field that the given position belongs to, together with
     * the offset of the position within that field and the length of the field.
     *
     * @param position
     *        screen position
     * @param start
     *        array[1] filled in with the offset of the position within the field
     * @param length
     *        array[1] filled in with the length of the field
     * 
     * @returns the number of the field containing the position
     * 
     * @throws TalrorelException
     *         if the position is invalid, or
     *         the start or length parameters are invalid, or
     *         the position is not in the range 0 to length of the area of the screen, 
     *         or no fields can be found for the position, or
     *         the session is closed, or 
     *         already logging off
     */
    public int getPositionField(int position, int[] start, int[] length) throws TalrorelException
    {
        checkOpen();
        checkNotLoggingOff();

        int areaLength = getWidth() * getHeight();
        
        if (position < 0 || position >= areaLength)
        {
            throw new IllegalArgumentException("Invalid position: " + position);
        }

        if (start == null || start.length != 1)
        {
            throw new IllegalArgumentException("Invalid offset");
        }
        if (length == null || length.length != 1)
        {
            throw new IllegalArgumentException("Invalid length");
        }

        // step through fields to find candidate field
        int fields = 0; // field count of fields before and including the position
        int[] pos = {-1};
        int foundPos = 0; // position of last attribute before specified position
        int totalFields = 0; // number of attributes stepped through
        while (connection.getFieldAttribute(pos) != 0)
        {
            if (pos[0] <= position)
            {
                ++fields;
                foundPos = pos[0];
            }
            ++totalFields;
            if (pos[0] >= position)
            {
                // stop at the first attribute at or after the position
                break;
            }
        }
        
        if (fields == 0 && totalFields != 0)
        {
            // not found before offset, but found something after
            // retrieve all fields to the end to find field position is part of
            fields = totalFields;
            foundPos = pos[0];
            while (connection.getFieldAttribute(pos) != 0)
            {
                ++fields;
                foundPos = pos[0];
            }
        }
        
        if (fields == 0)
        {
            throw new TalrorelException(TalrorelException.FIELD_NOT_FOUND_ERROR, "Cannot find field for position " + position);
        }
        
        int areaSize = getWidth() * getHeight();

        // offset of the position within its field
        start[0] = (areaSize + position - foundPos) % areaSize;

        // length of the current field including start attribute to following attribute
        pos[0] = foundPos;
        if (connection.getFieldAttribute(pos) == 0)
        {
            // no following field, wrap around to the first field
            pos[0] = -1;
            connection.getFieldAttribute(pos);
        }
        
        // get the character length of the current field
        length[0] = (areaSize + pos[0] - foundPos) % areaSize;

        return fields;
    }
    

    /**
     * Returns the starting position and length of the given field number.
     * 
     * @param field
     *        field number to find, starting at 1
     * @param start
     *        array[1] filled in with the starting position of the field attribute
     * 
     * @returns the length of the field
     * 
     * @throws TalrorelException 
     *         if the field is not found, or
     *         the field number is less than 1, or
     *         the start parameter is null or the length is not equal to 1
     */
    private int locateField(int field, int[] start) throws TalrorelException
    {
        if (field <= 0)
        {
            throw new IllegalArgumentException("Invalid field: " + field);
        }

        if (start == null || start.length != 1)
        {
            throw new IllegalArgumentException("Invalid position parameter");
        }
        
        int[] pos = {-1};
        byte b;
        int i = 0;
        while ((b = connection.getFieldAttribute(pos)) != 0)
        {
            ++i;
            if (i >= field)
            {
                break;
            }
        }
        if (b == 0)
        {
            throw new TalrorelException(TalrorelException.FIELD_NOT_FOUND_ERROR, "Field " + field + " not found");
        }
        start[0] = pos[0];
        
        // length of the current field including start attribute to following attribute
        if (connection.getFieldAttribute(pos) == 0)
        {
            // no following field, wrap around to the first field
            pos[0] = -1;
            connection.getFieldAttribute(pos);
        }
        
        // get the character length of the current field
        int areaLength = getWidth() * getHeight();
        int length = (areaLength + pos[0] - start[0]) % areaLength;
        
        return length;
    }
    
    
    /**
     * Override to log off of the application.
     *
     * @throws TalrorelException
     *         expected errors if an I/O error exception has occurred while writing or
     *         reading the response
     */
    protected void logoff() throws TalrorelException
    {
        checkOpen();
    }

    
    /**
     * Logs out of the application.
     *
     * @throws TalrorelException
     *         if an error occurs while creating or executing the logoff transaction
     */
    public synchronized void close() throws TalrorelException
    {
        try
        {
            if (opened)
            {
                try
                {
                    logoff();
                }
                finally
                {
                    worker.interrupt();
                    if (window != null)
                    {
                        window.close();
                    }
                    connection.close();
                }
            }
        }
        finally
        {
            opened = false;
            insertMode = false;
            
            if (intHandler != null)
            {
                Signal.handle(new Signal("INT"), intHandler);
                intHandler = null;
            }
            if (termHandler != null)
            {
                Signal.handle(new Signal("TERM"), termHandler);
                termHandler = null;
            }
        }
    }


    /**
     * Closes the session, ignoring any errors.
     * This is called from finalize().
     */
    public void abort()
    {
        try
        {
            close();
        }
        catch (TalrorelException e)
        {
            // ignore any logoff errors
        }
    }


    /** {@inheritDoc} */
    protected void finalize()
    {
        abort();
    }
}
