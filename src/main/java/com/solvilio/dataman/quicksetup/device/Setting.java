package com.solvilio.dataman.quicksetup.device;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A named device value kept in sync through its DeviceConfig. value stays null until the first
 * reply from the device. Listeners are held weakly, so registering one does not keep it alive.
 */
public abstract class Setting<T> {
    protected String name;
    protected T value;
    protected boolean writable;
    protected DeviceConfig device;
    protected ErrorListener errorListener = null;

    // list of change listeners.
    protected List<WeakReference<ChangeListener>> listeners = new ArrayList<>();

    public interface ChangeListener {
        void onChanged(Setting<?> setting);
    }

    public interface ErrorListener {
        void onError(Exception exception);
    }

    Setting(DeviceConfig device, String name, boolean writable) {
        this.device = device;
        this.name = name;
        this.writable = writable;
    }

    /**
     * Read-only settings ignore the call. Needs a loaded value, since value is null before the
     * first reply. Only a different value is stored and handed to the device config, which
     * notifies listeners once the device accepts it.
     */
    public void setValue(T value) {
        if (!writable) return;

        if (!this.value.equals(value)) {
            this.value = value;
            device.onSettingChanged(this);
        }
    }

    public DeviceConfig getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    // Produce a string representation of this setting for sending to the device,
    // ex: (for an int)
    // 100
    String formatValue() {
        return value.toString();
    }

    public void send() {
        device.sendSetting(this);
    }

    // Add a change listener for this setting
    public void addListener(ChangeListener listener) {
        // The same listener object is never added twice.
        for (WeakReference<ChangeListener> reference : listeners) {
            if (reference.get() == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(ChangeListener listener) {
        for (Iterator<WeakReference<ChangeListener>> itr = listeners.iterator();
             itr.hasNext();) {
            ChangeListener l = itr.next().get();
            if (l == listener) {
                itr.remove();
                break;
            }
        }
    }

    // Given a string representation of this setting, parse it and update this setting.
    // ex: (for an int)
    // str = "100"
    // if this setting is an int, sets the int value to 100.
    // if this setting is a bool, throws an IllegalArgumentException
    void updateFromString(String str) {
        T newValue = parseValue(str);

        // Listeners fire only on a real change, so repeated identical replies cause no
        // notifications.
        if (!newValue.equals(value)) {
            value = newValue;
            notifyListeners();
        }
    }

    /**
     * Entries whose listener was already collected are skipped but stay in the list.
     */
    void notifyListeners() {
        for (WeakReference<ChangeListener> listener : listeners) {
            ChangeListener refChangeListener = listener.get();
            if (refChangeListener != null) {
                refChangeListener.onChanged(this);
            }
        }
    }

    void notifyError(Exception exception) {
        if (errorListener != null)
            errorListener.onError(exception);
    }

    // Given a string representation of this setting, parse it and return an object.
    // ex: (for an int)
    // str = "100"
    // if this setting is an int, returns 100 as an int.
    // if this setting is a bool, throws an IllegalArgumentException
    abstract T parseValue(String str);
}
