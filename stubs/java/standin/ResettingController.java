// Device stand-in: a door controller that acknowledges a CPU reset on its dead-man register (11:20) and clears the register once the reset is confirmed.
package standin;

import java.io.IOException;

/** The register's bits: 0x04 CPU reset, 0x10 confirm, 0x40 acknowledged. */
public class ResettingController extends ControllerStandIn {
    public ResettingController() throws IOException { }

    @Override
    protected void written(int profile, int attribute, int value) {
        if (profile != 11 || attribute != 20) return;
        if ((value & 0x10) != 0) set(11, 20, 0);
        else if ((value & 0x04) != 0) set(11, 20, value | 0x40);
    }
}
