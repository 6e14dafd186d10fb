/*
 * Holds a zero-based row and column as given, with no range check against the screen. The array
 * constructor takes element 0 as the row and element 1 as the column, so {2, 10} is row 2, column
 * 10. The one-argument constructor gives row 0, column 0. The fields are set only in a
 * constructor, so a Location never changes.
 */
package com.talrorel;

import com.talrorel.codepage.ScreenModel;

/**
 * A row and column on the screen of a model.
 */
public class Location
{
    private int row;
    private int column;


    /**
     * Creates the location of the given row and column.
     *
     * @param model
     *        the screen model the location belongs to
     * @param row
     *        row number, starting at 0
     * @param column
     *        column number, starting at 0
     */
    public Location(ScreenModel model, int row, int column)
    {
        this.row = row;
        this.column = column;
    }


    /**
     * Creates the location of an array of the form {row, column}.
     */
    public Location(ScreenModel model, int[] rowColumn)
    {
        this(model, rowColumn[0], rowColumn[1]);
    }


    /**
     * Creates the location of the first row and column.
     */
    public Location(ScreenModel model)
    {
        this(model, 0, 0);
    }


    public int getRow()
    {
        return row;
    }


    public int getColumn()
    {
        return column;
    }
}
