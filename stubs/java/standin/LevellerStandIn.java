// Device stand-in for a dock leveller (profile 13): its state follows the hold-to-run commands and resets it is sent.
package standin;

import java.io.IOException;

/**
 * A plain dock leveller. Attribute 27 carries a command in its low byte (6 up, 5 extend the lip,
 * 4 retract it, 2 return, 3 start/stop, 0 released) and a keep-alive counter in its high byte;
 * attribute 28 is the state (4 home, 5 ready, 6 lifting, 7 extending, 10 lip extended, 3
 * restarting, 0x21 error with its code in attribute 7). A write that changes the control register 8
 * restarts the controller (the app writes the register inverted) and is reported as restarting;
 * each other change of state is sent too.
 */
public class LevellerStandIn extends ControllerStandIn {
    static final int PROFILE = 13, ERROR_CODE = 7, CONTROL = 8, OPERATE = 27, STATE = 28, BUTTONS = 100;
    static final int ERROR = 0x21, RESTARTING = 3, HOME = 4, READY = 5, LIFTING = 6, EXTENDING = 7, EXTENDED = 10;
    static final int RELEASED = 0, RETURN = 2, LEFT = 4, RIGHT = 5, UP = 6;

    /** The control register as last written (none at start). */
    private Integer control;

    public LevellerStandIn() throws IOException {
        set(PROFILE, STATE, HOME);
        set(PROFILE, BUTTONS, 0x2F);
    }

    @Override
    protected void written(int profile, int attribute, int value) {
        if (profile != PROFILE) return;
        int before = get(PROFILE, STATE), state = before;
        boolean restart = attribute == CONTROL && !Integer.valueOf(value).equals(control);
        if (restart) { control = value; state = RESTARTING; }
        if (attribute == OPERATE) state = next(before, value & 0xFF);
        if (state == before && !restart) return;
        set(PROFILE, STATE, state);
        push(PROFILE, STATE, state);
    }

    /** A fault: the controller reports its error state first and the error's code after it. */
    public void fault(int code) {
        set(PROFILE, STATE, ERROR);
        push(PROFILE, STATE, ERROR);
        set(PROFILE, ERROR_CODE, code);
        push(PROFILE, ERROR_CODE, code);
    }

    /** Held buttons move the platform or the lip; a release ends the move; start/stop leaves the platform as it is. */
    static int next(int state, int command) {
        switch (command) {
            case UP: return LIFTING;
            case RIGHT: return state == READY || state == EXTENDING ? EXTENDING : state;
            case LEFT: return state == EXTENDED ? READY : state;
            case RETURN: return HOME;
            case RELEASED: return state == LIFTING ? READY : state == EXTENDING ? EXTENDED : state;
            default: return state;
        }
    }
}
