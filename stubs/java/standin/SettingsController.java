// Device stand-in with a value for every attribute of profiles 11 and 13, that logs each record it receives.
package standin;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A controller whose whole attribute table can be saved; {@link #received} shows what the app sent. */
public class SettingsController extends ControllerStandIn {
    /** Every received record as {type, profile, attribute, value}. */
    public final List<int[]> received = new CopyOnWriteArrayList<>();

    public SettingsController() throws IOException {
        set(11, 0, 4711);
        set(11, 8, 0);
        set(11, 10, 0);
        set(11, 20, 0);
        set(11, 101, 1200);
        set(11, 102, 300);
        set(11, 107, 50);
        set(11, 108, 1);
        set(11, 170, 2);
        set(13, 8, 0);
        set(13, 27, 0);
        set(13, 40, 120);
        set(13, 60, 240);
    }

    @Override
    synchronized List<int[]> answer(int type, int profile, int attribute, int value) {
        received.add(new int[]{type, profile, attribute & ~NOT_SET, value});
        return super.answer(type, profile, attribute, value);
    }

    /** How many records of this type for this profile and attribute arrived. */
    public long count(int type, int profile, int attribute) {
        return received.stream().filter(r -> r[0] == type && r[1] == profile && r[2] == attribute).count();
    }
}
