package com.talrorel.codepage;

import java.util.Arrays;

import com.talrorel.util.ByteArrayUtil;

public class CellBuffer {
    private static final byte EMPTY_CELL = (byte) 0x00;
    private static final byte VALID_FLAG = (byte) 0b10000000;
    private static final byte NO_FLAGS = (byte) 0b00000000;
    private static final byte FLAG_BOLD = (byte) 0b00100000;
    private static final byte FLAG_UNDERLINE = (byte) 0b00010000;
    private static final byte MASK_SPAN = (byte) 0b00001100;
    private static final byte SPAN_HEAD = (byte) 0b00001000;
    private static final byte SPAN_FULL = (byte) 0b00001100;
    private static final byte FLAG_MARKED = (byte) 0b00000001;

    private byte[] cells;
    private byte[] altCells;
    private byte[] mainCells;
    private ScreenModel screen;

    CellBuffer(ScreenModel screen) {
        this.screen = screen;
        
        int columns = screen.getTransportColumns();
        int rows = screen.getTransportRows();
        if (columns > 80) {
            altCells = new byte[columns * rows];
            mainCells = new byte[24 * 80];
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
    
    public boolean isBold (byte flag) {
        return ((flag & (FLAG_BOLD & 0xFF)) != 0);
    }

    boolean isBoldAt(int addr) {
        return isBold(cells[addr]);
    }
    
    public boolean isMarked (byte flag) {
        return ((flag & (FLAG_MARKED & 0xFF)) != 0);
    }

    boolean isMarkedAt(int addr) {
        return isMarked(cells[addr]);
    }
    
    public boolean isUnderline (byte flag) {
        return ((flag & (FLAG_UNDERLINE & 0xFF)) != 0);
    }

    boolean isUnderlineAt(int addr) {
        return isUnderline(cells[addr]);
    }
    
    public boolean isPartialSpan (byte flag) {
        return ((flag & (MASK_SPAN & 0xFF)) != MASK_SPAN);
    }

    boolean isPartialSpanAt(int addr) {
        return isPartialSpan(cells[addr]);
    }
    
    public boolean isSpanPart (byte flag) {
        byte mask = (byte) (flag & MASK_SPAN);
        return ((mask & 0xFF) != 0) && (mask != MASK_SPAN);
    }

    boolean isSpanPartAt(int addr) {
        return isSpanPart(cells[addr]);
    }
    
    public boolean isSpanHead (byte flag) {
        return ((flag & (MASK_SPAN & 0xFF)) == SPAN_HEAD);
    }

    private boolean isUsed (byte flag) {
        return flag != EMPTY_CELL;
    }

    boolean isUsedAt(int addr) {
        return isUsed(cells[addr]);
    }
    
    void writeCell(byte flags, int addr) {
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

    void clearMarkAt(int addr) {
        cells[addr] &= ~FLAG_MARKED;
    }

    synchronized void clearStaleMarks() {
        synchronized (screen) {
            int length = cells.length;
            for (int addr = 0; addr < length; addr++) {
                if (isUsedAt(addr) && !isBoldAt(addr))
                    clearMarkAt(addr);
            }
        }
    }

    void setMarkAt(int addr) {
        cells[addr] |= FLAG_MARKED;
    }
    
    private byte findPrevUnflagged(byte flag, int[] addr) {
        byte result = 0;

        if (addr[0] <= 0) {
            addr[0] = -1;
            return result;
        }

        int length = cells.length;
        if (addr[0] > length)
            addr[0] = length;

        addr[0]--;
        while (addr[0] >= 0) {
            result = cells[addr[0]]; // CHECK synchronize here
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
    
    byte prevBoldCell(int[] addr) {
        return findPrevUnflagged(FLAG_BOLD, addr);
    }
    
    byte nextBoldCell(int[] addr) {
        synchronized (screen) {
            return findNextUnflagged(FLAG_BOLD, addr);
        }
    }

    byte nextBoldMatching(int[] addr) {
        return findNextMatching(FLAG_BOLD, addr);
    }

    byte nextBoldWrapping(int[] addr) {
        synchronized (screen) {
            byte result = nextBoldCell(addr);
            if (result == 0) {
                addr[0] = -1;
                result = nextBoldCell(addr);
            }
            if (result == 0) {
                addr[0] = -1;
            }
            return result;
        }
    }

    byte prevBoldWrapping(int[] addr) {
        synchronized (screen) {
            byte result = prevBoldCell(addr);
            if (result == 0) {
                addr[0] = cells.length;
                result = prevBoldCell(addr);
            }
            if (result == 0) {
                addr[0] = -1;
            }
            return result;
        }
    }

    byte prevUsedWrapping(int[] addr) {
        byte result = prevUsedCell(addr);
        if (addr[0] == -1) {
            addr[0] = cells.length;
            result = prevUsedCell(addr);
        }
        return result;
    }

    // Switches to the large buffer, carrying over the 24x80 contents.
    void useAltBuffer() {
        if (cells != altCells) {
            System.arraycopy(mainCells, 0, altCells, 0, 24 * 80);
            Arrays.fill(altCells, 24 * 80, altCells.length, (byte) 0x00);
            cells = altCells;
        }
    }

    void useMainBuffer() {
        if (cells != mainCells) {
            System.arraycopy(altCells, 0, mainCells, 0, 24 * 80);
            cells = mainCells;
        }
    }

    boolean hasCellsSet() {
        if (ByteArrayUtil.count(cells, (byte) 0x00) < cells.length)
            return true;
        return false;
    }

    public long getVersion() {
        return screen.getUpdateCount();
    }

}
