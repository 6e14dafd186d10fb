/*
 * Lists the logical keys a session can send. getId returns the constant's ordinal, so ENTER_WAIT
 * is 0 and PF1_WAIT is 1, and inserting or reordering constants changes the id of every key after
 * that point.
 */
package com.talrorel;

/**
 * The logical keys of a 3270 terminal. The order gives each key its id.
 */
public enum Key
{
    ENTER_WAIT,
    PF1_WAIT, PF2_WAIT, PF3_WAIT, PF4_WAIT, PF5_WAIT, PF6_WAIT,
    PF7_WAIT, PF8_WAIT, PF9_WAIT, PF10_WAIT, PF11_WAIT, PF12_WAIT,
    PF13_WAIT, PF14_WAIT, PF15_WAIT, PF16_WAIT, PF17_WAIT, PF18_WAIT,
    PF19_WAIT, PF20_WAIT, PF21_WAIT, PF22_WAIT, PF23_WAIT, PF24_WAIT,
    PA1_WAIT, PA2_WAIT, PA3_WAIT,
    CLEAR_WAIT,
    ATTN_WAIT,
    SYSREQ_WAIT,
    CURSOR_SELECT_WAIT,
    CURSOR_UP,
    CURSOR_DOWN,
    CURSOR_LEFT,
    CURSOR_RIGHT,
    HOME,
    NEW_LINE,
    TAB,
    BACK_TAB,
    ERASE_FIELD,
    INSERT,
    ERASE_TO_EOF,
    ERASE_FIELDS,
    FIELD_MARK,
    BACKSPACE,
    RESET;

    /**
     * Returns the id of this key.
     *
     * @return the id of this key
     */
    public int getId()
    {
        return ordinal();
    }
}
