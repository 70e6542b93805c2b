/*
 * Stand-in for the car platform's CarManager, which only the head unit's firmware provides. It
 * keeps what is set, device-wide as the platform does, so that what the player reads back follows
 * it, and it reports to the handlers attached for a message type, as the platform reports keys,
 * car events and car data. It commands no car.
 */
package android.microntek;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarManager {
    private static final Map<String, String> sParameters = new HashMap<String, String>();
    private static final Map<String, Boolean> sStates = new HashMap<String, Boolean>();
    private static final List<CarManager> sAttached = new ArrayList<CarManager>();
    private static int sEqIdx = 0;

    private Handler mHandler;
    private List<String> mTypes;

    public CarManager() {
    }

    /**
     * The handler gets the messages whose type is one of the comma-separated types: msg.obj is the
     * type and msg.getData() the report.
     */
    public void attach(Handler handler, String types) {
        mHandler = handler;
        mTypes = Arrays.asList(types.split(","));
        synchronized (sAttached) {
            sAttached.add(this);
        }
    }

    public void detach() {
        synchronized (sAttached) {
            sAttached.remove(this);
        }
        mHandler = null;
    }

    /**
     * Takes "key=value"; "av_mute=true" is read back by getParameters("av_mute=").
     */
    public void setParameters(String parameter) {
        int pos = parameter.indexOf('=');
        synchronized (sParameters) {
            if (pos < 0) {
                sParameters.put(parameter, "");
            } else {
                sParameters.put(parameter.substring(0, pos), parameter.substring(pos + 1));
            }
        }
    }

    /**
     * Takes "key=" and gives the value last set for the key, or "" when none was.
     */
    public String getParameters(String parameter) {
        int pos = parameter.indexOf('=');
        String key = pos < 0 ? parameter : parameter.substring(0, pos);
        synchronized (sParameters) {
            String value = sParameters.get(key);
            return value == null ? "" : value;
        }
    }

    public boolean getBooleanState(String name) {
        synchronized (sStates) {
            Boolean value = sStates.get(name);
            return value != null && value;
        }
    }

    public void putState(String name, boolean value) {
        synchronized (sStates) {
            sStates.put(name, value);
        }
    }

    public int getEqIdx() {
        return sEqIdx;
    }

    /**
     * Sets the car's EQ style and reports it as "CarData" with type EQ_MODE, as the platform does.
     */
    public void setEqIdx(int idx) {
        sEqIdx = idx;
        Bundle data = new Bundle();
        data.putString("type", "EQ_MODE");
        data.putInt("value", idx);
        report("CarData", data);
    }

    /**
     * The platform's side: sends a report of the given type to every handler attached for it.
     */
    public static void report(String type, Bundle data) {
        List<CarManager> attached;
        synchronized (sAttached) {
            attached = new ArrayList<CarManager>(sAttached);
        }
        for (CarManager manager : attached) {
            Handler handler = manager.mHandler;
            if (handler != null && manager.mTypes.contains(type)) {
                Message msg = handler.obtainMessage(0, type);
                msg.setData(new Bundle(data));
                handler.sendMessage(msg);
            }
        }
    }
}
