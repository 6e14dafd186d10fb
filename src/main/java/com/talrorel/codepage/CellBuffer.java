/*
 * Keeps one attribute byte per screen position, with bit flags for protection, numeric input,
 * display mode and modification, and a high bit marking the position as holding a field attribute.
 * Reads, writes and searches all work on whichever array cells currently points to: either a
 * default-size main array or a larger alternate array, swapped by useAltBuffer and useMainBuffer.
 * Searches take a one-element int array as an in/out address, leaving it on the found position or
 * just past either end, and return the cell byte, or 0 when nothing matches. Several methods lock
 * the screen model while they scan.
 */
package com.talrorel.codepage;

import java.util.Arrays;

import com.talrorel.util.ByteArrayUtil;

public class CellBuffer {
    private static final byte EMPTY_CELL = (byte) 0x00;
    /**
     * ORed into every written cell so that a cell with no other flags is still nonzero and counts
     * as used.
     */
    private static final byte VALID_FLAG = (byte) 0b10000000;
    private static final byte NO_FLAGS = (byte) 0b00000000;
    private static final byte FLAG_PROTECTED = (byte) 0b00100000;
    private static final byte FLAG_NUMERIC = (byte) 0b00010000;
    /**
     * The two display bits: 11 is hidden and 10 is intensified. isDetectable treats any nonzero
     * value other than hidden as detectable, and 00 as not detectable.
     */
    private static final byte MASK_DISPLAY = (byte) 0b00001100;
    private static final byte DISPLAY_INTENSIFIED = (byte) 0b00001000;
    private static final byte DISPLAY_HIDDEN = (byte) 0b00001100;
    private static final byte FLAG_MODIFIED = (byte) 0b00000001;

    private byte[] cells;
    private byte[] altCells;
    private byte[] mainCells;
    private ScreenModel screen;

    CellBuffer(ScreenModel screen) {
        this.screen = screen;
        
        int columns = screen.getTransportColumns();
        int rows = screen.getTransportRows();
        // A wider transport screen gets separate main and alternate arrays. Otherwise one array
        // serves as cells, mainCells and altCells, so the buffer switch methods do nothing.
        if (columns > ScreenModel.DEFAULT_COLUMNS) {
            altCells = new byte[columns * rows];
            mainCells = new byte[ScreenModel.DEFAULT_BUFFER_SIZE];
            cells = mainCells;
        } else {
            cells = new byte[columns * rows];
            mainCells = cells;
            altCells = cells;
        }
    }

    boolean hasContent() {
        return !ByteArrayUtil.isAllZero(cells);
    }
    
    public boolean isProtected (byte flag) {
        return ((flag & (FLAG_PROTECTED & 0xFF)) != 0);
    }

    boolean isProtectedAt(int addr) {
        return isProtected(cells[addr]);
    }
    
    public boolean isModified (byte flag) {
        return ((flag & (FLAG_MODIFIED & 0xFF)) != 0);
    }

    boolean isModifiedAt(int addr) {
        return isModified(cells[addr]);
    }
    
    public boolean isNumeric (byte flag) {
        return ((flag & (FLAG_NUMERIC & 0xFF)) != 0);
    }

    boolean isNumericAt(int addr) {
        return isNumeric(cells[addr]);
    }
    
    public boolean isDisplayed (byte flag) {
        return ((flag & (MASK_DISPLAY & 0xFF)) != DISPLAY_HIDDEN);
    }

    boolean isDisplayedAt(int addr) {
        return isDisplayed(cells[addr]);
    }
    
    public boolean isDetectable (byte flag) {
        byte mask = (byte) (flag & MASK_DISPLAY);
        return ((mask & 0xFF) != 0) && (mask != DISPLAY_HIDDEN);
    }

    boolean isDetectableAt(int addr) {
        return isDetectable(cells[addr]);
    }
    
    public boolean isIntensified (byte flag) {
        return ((flag & (MASK_DISPLAY & 0xFF)) == DISPLAY_INTENSIFIED);
    }

    private boolean isUsed (byte flag) {
        return flag != EMPTY_CELL;
    }

    boolean isUsedAt(int addr) {
        return isUsed(cells[addr]);
    }
    
    void writeCell(byte flags, int addr) {
        // Clears the screen character at addr before the position is marked as an attribute cell.
        screen.clearChar(addr);
        cells[addr] = (byte) (VALID_FLAG | flags);
    }
    
    void clearCell(int addr) {
        cells[addr] = EMPTY_CELL;
    }

    void clearRange(int start, int end) {
        Arrays.fill(cells, start, end, EMPTY_CELL);
    }

    void clearAll() {
        Arrays.fill(cells, EMPTY_CELL);
    }

    byte getCell(int addr) {
        return cells[addr];
    }

    void clearModifiedAt(int addr) {
        // Only bit 0 is cleared; the compound assignment narrows the int result back to a byte.
        cells[addr] &= ~FLAG_MODIFIED;
    }

    synchronized void resetUnprotectedModified() {
        synchronized (screen) {
            int length = cells.length;
            for (int addr = 0; addr < length; addr++) {
                // Empty cells are skipped, so this loop never turns an unused position into a used
                // one, and protected cells keep their modified bit.
                if (isUsedAt(addr) && !isProtectedAt(addr))
                    clearModifiedAt(addr);
            }
        }
    }

    void setModifiedAt(int addr) {
        cells[addr] |= FLAG_MODIFIED;
    }
    
    private byte findPrevUnflagged(byte flag, int[] addr) {
        byte result = 0;

        // At or before position 0 there is nothing earlier to scan, so addr becomes -1 and 0 is
        // returned.
        if (addr[0] <= 0) {
            addr[0] = -1;
            return result;
        }

        int length = cells.length;
        // A start beyond the array is clamped to length, so the decrement below lands on the last
        // cell.
        if (addr[0] > length)
            addr[0] = length;

        addr[0]--;
        while (addr[0] >= 0) {
            result = cells[addr[0]]; // CHECK synchronize here
            // A cell matches when it is used and has none of the bits in flag set; with NO_FLAGS
            // any used cell matches. If nothing matches, the loop ends with addr at -1 and result
            // 0.
            if (isUsed(result) && (result & (flag & 0xFF)) == 0) {
                break;
            }
            result = 0;
            addr[0]--;
        }

        return result;
    }
    
    private byte findNextUnflagged(byte flag, int[] addr) {
        byte result = 0;

        int length = cells.length;
        // With length 10, a start of 9 or more leaves addr at 10 and returns 0, while a start of
        // -1 scans from cell 0.
        if (addr[0] >= length - 1) {
            addr[0] = length;
            return result;
        }

        if (addr[0] < -1)
            addr[0] = -1;

        addr[0]++;
        while (addr[0] < length) {
            result = cells[addr[0]]; // CHECK synchronize here
            if (isUsed(result) && ((result & (flag & 0xFF)) == 0)) {
                break;
            }
            result = 0;
            addr[0]++;
        }

        return result;
    }
    
    private byte findNextMatching(byte flag, int[] addr) {
        byte result = 0;

        int length = cells.length;
        if (addr[0] >= length - 1) {
            addr[0] = length;
            return result;
        }

        if (addr[0] < -1)
            addr[0] = -1;

        addr[0]++;
        while (addr[0] < length) {
            result = cells[addr[0]]; // CHECK synchronize here
            // Unlike the unflagged searches, every bit of flag must be set in the cell for it to
            // match.
            if (isUsed(result) && ((result & (flag & 0xFF)) == (flag & 0xFF))) {
                break;
            }
            result = 0;
            addr[0]++;
        }

        return result;
    }
    
    byte prevUsedCell(int[] addr) {
        synchronized (screen) {
            return findPrevUnflagged(NO_FLAGS, addr);
        }
    }
    
    byte nextUsedCell(int[] addr) {
        return findNextUnflagged(NO_FLAGS, addr);
    }
    
    byte prevUnprotectedCell(int[] addr) {
        return findPrevUnflagged(FLAG_PROTECTED, addr);
    }
    
    byte nextUnprotectedCell(int[] addr) {
        synchronized (screen) {
            return findNextUnflagged(FLAG_PROTECTED, addr);
        }
    }

    byte nextProtectedCell(int[] addr) {
        return findNextMatching(FLAG_PROTECTED, addr);
    }

    byte nextUnprotectedWrapping(int[] addr) {
        synchronized (screen) {
            // The screen lock is reentrant, so the lock taken again inside nextUnprotectedCell
            // does not block. If the forward scan finds nothing, it restarts from -1 to cover the
            // cells before the original start.
            byte result = nextUnprotectedCell(addr);
            if (result == 0) {
                addr[0] = -1;
                result = nextUnprotectedCell(addr);
            }
            if (result == 0) {
                // When no unprotected cell exists anywhere, addr is left at -1 alongside the 0
                // result.
                addr[0] = -1;
            }
            return result;
        }
    }

    byte prevUnprotectedWrapping(int[] addr) {
        synchronized (screen) {
            byte result = prevUnprotectedCell(addr);
            if (result == 0) {
                // Restarting from length makes the backward scan begin at the last cell.
                addr[0] = cells.length;
                result = prevUnprotectedCell(addr);
            }
            if (result == 0) {
                addr[0] = -1;
            }
            return result;
        }
    }

    byte prevUsedWrapping(int[] addr) {
        byte result = prevUsedCell(addr);
        // prevUsedCell sets addr to -1 when nothing earlier was found, which triggers a second
        // scan from the end.
        if (addr[0] == -1) {
            addr[0] = cells.length;
            result = prevUsedCell(addr);
        }
        return result;
    }

    // Switches to the large buffer, carrying over the 24x80 contents.
    void useAltBuffer() {
        // Only the first DEFAULT_BUFFER_SIZE cells are copied; the extra cells of the alternate
        // array start empty.
        if (cells != altCells) {
            System.arraycopy(mainCells, 0, altCells, 0, ScreenModel.DEFAULT_BUFFER_SIZE);
            Arrays.fill(altCells, ScreenModel.DEFAULT_BUFFER_SIZE, altCells.length, EMPTY_CELL);
            cells = altCells;
        }
    }

    void useMainBuffer() {
        if (cells != mainCells) {
            // Cells past DEFAULT_BUFFER_SIZE leave the active view but stay in altCells until the
            // next useAltBuffer clears them.
            System.arraycopy(altCells, 0, mainCells, 0, ScreenModel.DEFAULT_BUFFER_SIZE);
            cells = mainCells;
        }
    }

    boolean hasCellsSet() {
        // True when fewer cells are empty than the array holds, meaning at least one cell is in
        // use.
        if (ByteArrayUtil.count(cells, EMPTY_CELL) < cells.length)
            return true;
        return false;
    }

    public long getVersion() {
        // The version is the screen model's update count, not a counter kept here.
        return screen.getUpdateCount();
    }

}
