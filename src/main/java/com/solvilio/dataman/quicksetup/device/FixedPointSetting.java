package com.solvilio.dataman.quicksetup.device;

import com.solvilio.dataman.quicksetup.util.NumberFormats;

import java.text.DecimalFormat;

/**
 * A decimal setting formatted with at most decimals fraction digits and no grouping separators.
 */
public class FixedPointSetting extends RangedSetting<Double> {

    /**
     * Creates a fixed point setting representing fixed floating point values on the device.
     * @param device    device config to hold this setting
     * @param name      name of the setting
     * @param writable  value of the setting can be modified
     * @param unit      unit of the setting
     * @param decimals  number of decimal places to display
     * @param min       minimum value
     * @param max       maximum value
     */
    FixedPointSetting(
            DeviceConfig device,
            String name,
            int unit,
            boolean writable,
            int decimals,
            Double min,
            Double max) {
        // format is already initialized here, because field initializers run right after super()
        // and before the rest of this body.
        super(device, name, unit, writable, min, max);
        
        // format the decimal 
        format.setMaximumFractionDigits(decimals);
        format.setGroupingUsed(false);        
    }

    private DecimalFormat format = NumberFormats.newDecimalFormat();
    
    @Override
    String formatValue() {
        return format.format(value);
    }

    /**
     * Retrieve number of decimal places to display.
     * @return number of decimal places
     */
    public int getDecimals()
    {
        return format.getMaximumFractionDigits();
    }
    
    @Override
    Double parseValue(String str) {
        return Double.parseDouble(str);
    }

}
