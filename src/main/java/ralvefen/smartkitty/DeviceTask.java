package ralvefen.smartkitty;

import android.app.Activity;

import java.util.List;

/** A request to a box being set up, at the device address from the configuration; no token. */
public class DeviceTask extends RequestTask {

    public DeviceTask(Activity activity, String endpoint, List<Param> params, ResultListener listener) {
        // The device address is read when the task is built, so the configuration must be set
        // first.
        super(activity, App.getInstance().getDeviceUrl(), endpoint, params, listener, 1);
    }
}
