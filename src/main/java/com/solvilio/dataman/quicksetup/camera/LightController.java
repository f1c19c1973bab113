/*
 * Groups light on/off BoolSettings from a device config so they can be switched together, and
 * tells registered listeners when lights change. The one-argument constructor looks up a fixed set
 * of light keys and keeps only those the config has; the two-argument form tracks one given
 * setting. A change to any tracked setting reports the first tracked light's state, while
 * setEnabled reports the requested value after writing all lights in one batch.
 */
package com.solvilio.dataman.quicksetup.camera;

import com.solvilio.dataman.quicksetup.device.BoolSetting;
import com.solvilio.dataman.quicksetup.device.DeviceConfig;
import com.solvilio.dataman.quicksetup.device.Setting;

import java.util.ArrayList;
import java.util.List;

public class LightController
{
    public interface LightChangeListener
    {
        void onLightChanged(boolean value);
    }

    public LightController(DeviceConfig deviceConfig)
    {
        // When deviceConfig is null no lights are attached, and setEnabled returns early.
        this.deviceConfig = deviceConfig;

        if(deviceConfig != null) {
            // Keys the config lacks are skipped by attachLight, so the order of these calls
            // decides which light is first, and so what isFirstEnabled reports.
            attachLight(deviceConfig, "light.internal");

            attachLight(deviceConfig,"light.internal.northeast");
            attachLight(deviceConfig,"light.internal.northwest");
            attachLight(deviceConfig,"light.internal.southeast");
            attachLight(deviceConfig,"light.internal.southwest");

            attachLight(deviceConfig,"light.internal.inner.north");
            attachLight(deviceConfig,"light.internal.inner.east");
            attachLight(deviceConfig,"light.internal.inner.south");
            attachLight(deviceConfig,"light.internal.inner.west");

            attachLight(deviceConfig,"light.internal.outer.north");
            attachLight(deviceConfig,"light.internal.outer.east");
            attachLight(deviceConfig,"light.internal.outer.south");
            attachLight(deviceConfig,"light.internal.outer.west");

            attachLight(deviceConfig,"light.darkfield.north");
            attachLight(deviceConfig,"light.darkfield.east");
            attachLight(deviceConfig,"light.darkfield.south");
            attachLight(deviceConfig,"light.darkfield.west");
        }
    }

    /**
     * If preLight is null, deviceConfig stays null, and setEnabled then does nothing.
     */
    public LightController(DeviceConfig deviceConfig, BoolSetting preLight)
    {
        // The deviceConfig argument is not used; the config comes from the setting's own device.
        if(preLight != null)
        {
            this.deviceConfig = preLight.getDevice();
            lightHandles.add(preLight);
            preLight.addListener(lightChangeCallback);
        }
    }

    public int getLightCount()
    {
        return lightHandles.size();
    }

    public boolean isFirstEnabled()
    {
        // Reports the first attached light. For example, if "light.internal" is absent but
        // "light.internal.northeast" exists, the northeast light decides the result.
        if ((!lightHandles.isEmpty()) && (lightHandles.get(0) != null)) {
            return lightHandles.get(0).getValue();
        }
        return false;
    }

    public boolean isAnyEnabled()
    {
        // Null entries are skipped. An empty list gives false.
        for (BoolSetting light : lightHandles) {
            if (light != null && light.getValue()) {
                return true;
            }
        }
        return false;
    }

    public void setEnabled(boolean enable)
    {
        if(deviceConfig == null)
            return;
        // Immediate apply is switched off while every light is written, then the pending changes
        // are flushed once and the previous mode is restored, so the lights change together rather
        // than one at a time.
        boolean previous = deviceConfig.isApplyImmediately();
        deviceConfig.setApplyImmediately(false);
        for(BoolSetting light : lightHandles)
            if(light != null)
                light.setValue(enable);
        deviceConfig.flushPending();
        deviceConfig.setApplyImmediately(previous);
        notifyListeners(enable);
    }

    public void removeListener(LightChangeListener listener)
    {
        // Removing a listener that is not registered does nothing.
        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void addListener(LightChangeListener listener)
    {
        // Duplicate registrations are ignored, so each listener is called at most once per change.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void attachLight(DeviceConfig deviceConfig, String key)
    {
        BoolSetting light = (BoolSetting) deviceConfig.getSetting(key);

        if(light != null) {
            lightHandles.add(light);
            light.addListener(lightChangeCallback);
        }
    }

    private void notifyListeners(boolean enabled)
    {
        for(LightChangeListener listener : listeners)
            listener.onLightChanged(enabled);
    }

    /**
     * The changed setting is ignored. Listeners always get the first light's state, whichever
     * light changed.
     */
    private Setting.ChangeListener lightChangeCallback = light -> {
        boolean lightIsOn = isFirstEnabled();

        notifyListeners(lightIsOn);
    };

    private DeviceConfig deviceConfig;
    private ArrayList<BoolSetting> lightHandles = new ArrayList<>();
    private List<LightChangeListener> listeners = new ArrayList<>();
}
