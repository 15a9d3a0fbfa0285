// Device stand-in: a door controller (profile 11) whose door moves in answer to the commands it is sent.
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A door on a drive. Command 10 (4 up, 2 down, 1 stop) runs it between the limits 111 and 110;
 * register 20 with bit 0x80 runs it while held (0x02 up, 0x01 down, until 107 tenths of a second
 * pass without a command) between the ends of its travel, 0x20 saves the limits, 0x04 or 0x08
 * asks for a reset and 0x10 confirms it; both are acknowledged with 0x40, a done reset leaves 0.
 * A move against the drive's wiring (175: bit 0 sensor, bit 1 motor reversal) stops it with
 * error 6. State 5, position 7, error 8/9 and the DIP switches 18 are sent with the next answer
 * whenever they change, as the controller reports them by itself.
 */
public class DoorStandIn extends ControllerStandIn {
    public static final int P = 11, SPEED = 500, BOTTOM = 100, TOP = 3000;
    private static final int[] REPORTED = {18, 5, 7, 8, 9};
    private final boolean wiredReversed;
    private final Map<Integer, Integer> reported = new HashMap<>();
    private int direction;
    private boolean held;
    private double position;
    private long last = System.nanoTime(), lastHold;

    /** A closed door at the bottom of its travel; wiredReversed: the motor runs against setting 175 = 0. */
    public DoorStandIn(boolean wiredReversed) throws IOException {
        this.wiredReversed = wiredReversed;
        set(P, 111, BOTTOM);
        set(P, 7, BOTTOM);
        set(P, 5, 1);
        set(P, 8, 0);
        for (int a : REPORTED) reported.put(a, get(P, a));
    }

    @Override
    synchronized List<int[]> answer(int type, int profile, int attribute, int value) {
        advance();
        List<int[]> replies = super.answer(type, profile, attribute, value);
        if (replies.isEmpty()) return replies;
        for (int a : REPORTED) {
            Integer now = get(P, a);
            if (now != null && !now.equals(reported.put(a, now))) replies.add(new int[]{QUERY, P, READY, a, now});
        }
        return replies;
    }

    @Override
    protected void written(int profile, int attribute, int value) {
        if (profile != P) return;
        if (attribute == 10) {
            if (value == 4 || value == 2) move(value == 4 ? 1 : -1, false);
            else if (value == 1) halt();
        } else if (attribute == 20) {
            if ((value & 0x80) != 0) {
                if ((value & 0x20) != 0) set(P, 20, value | 0x40);
                if ((value & 0x03) != 0) move((value & 0x02) != 0 ? 1 : -1, true);
                else halt();
            } else if ((value & 0x10) != 0) {
                halt();
                set(P, 20, 0);
            } else if ((value & 0x0C) != 0) {
                set(P, 20, value | 0x40);
            } else halt();
        }
    }

    private void move(int to, boolean hold) {
        int rotation = get(P, 175) == null ? 0 : get(P, 175);
        if ((((rotation ^ rotation >> 1) & 1) == 1) != wiredReversed) {
            halt();
            set(P, 8, 0x80 | 6);
            set(P, 9, 6);
            return;
        }
        if ((get(P, 8) & 0x80) != 0) {
            set(P, 8, get(P, 8) & 0x7F);
            set(P, 9, 0);
        }
        if (direction != to) position = get(P, 7);
        direction = to;
        held = hold;
        lastHold = System.nanoTime();
        set(P, 5, to > 0 ? 4 : 5);
    }

    private void halt() {
        direction = 0;
        int at = get(P, 7);
        set(P, 5, at >= get(P, 110) ? 3 : at <= get(P, 111) ? 1 : 2);
    }

    /** The door runs at SPEED mm/s to its end, or while held until the dead-man time has passed. */
    private void advance() {
        long now = System.nanoTime(), from = last;
        last = now;
        if (direction == 0) return;
        Integer timeout = get(P, 107);
        boolean expired = held && timeout != null && now - lastHold > timeout * 100_000_000L;
        if (expired) now = Math.max(from, lastHold + timeout * 100_000_000L);
        position += direction * SPEED * (now - from) / 1e9;
        int high = held ? TOP : get(P, 110), low = held ? BOTTOM : get(P, 111);
        position = Math.max(low, Math.min(high, position));
        set(P, 7, (int) position);
        if (expired || position == high || position == low) halt();
    }
}
