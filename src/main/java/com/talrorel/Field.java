/*
 * Holds one screen field as it was read: number, location, text and attribute, with the attribute
 * tests left to the screen's CellBuffer table. Each is* test casts the unsigned attribute back to
 * a byte and asks the table. An attribute of -1, meaning none, makes every test false. The
 * constructor records the table's version, and isCurrent compares it with the table's version at
 * call time. So a Field read before a later screen update reports false, while its value stays as
 * it was read.
 */
package com.talrorel;

import com.talrorel.codepage.CellBuffer;

/**
 * A field of the screen as it was read, with its number, place, value and attribute.
 */
public class Field
{
    private CellBuffer table;
    private int number;
    private Location location;
    private String value;
    private int attribute;
    private long version;


    /**
     * Creates a field.
     *
     * @param table
     *        the field attribute table of the screen
     * @param number
     *        field number, starting at 1, or 0 for an unformatted screen
     * @param location
     *        location of the field attribute
     * @param value
     *        the field's contents
     * @param attribute
     *        the attribute as an unsigned value, or -1 if there is none
     */
    public Field(CellBuffer table, int number, Location location, String value, int attribute)
    {
        this.table = table;
        this.number = number;
        this.location = location;
        this.value = value;
        this.attribute = attribute;
        version = table.getVersion();
    }


    public int getNumber()
    {
        return number;
    }


    public Location getLocation()
    {
        return location;
    }


    public String getValue()
    {
        return value;
    }


    public int getAttribute()
    {
        return attribute;
    }


    public boolean isProtected()
    {
        return attribute != -1 && table.isProtected((byte) attribute);
    }


    public boolean isNumeric()
    {
        return attribute != -1 && table.isNumeric((byte) attribute);
    }


    public boolean isIntensified()
    {
        return attribute != -1 && table.isIntensified((byte) attribute);
    }


    /**
     * Hidden means the table reports the attribute as not displayed.
     */
    public boolean isHidden()
    {
        return attribute != -1 && !table.isDisplayed((byte) attribute);
    }


    public boolean isModified()
    {
        return attribute != -1 && table.isModified((byte) attribute);
    }


    /**
     * Returns whether the screen has had no update since this field was read.
     */
    public boolean isCurrent()
    {
        return version == table.getVersion();
    }
}
