// Stand-in for the thermal printer's SDK, a device not to be had here (README).
package com.analogics.thermalAPI;

/**
 * Stand-in for the thermal printer maker's SDK (a device, not to be had here): each call returns
 * its text as one plain line, with no printer commands.
 */
public class Bluetooth_Printer_2inch_ThermalAPI {

    public void Reset() {
    }

    public String font_Courier_19(String text) {
        return text + "\n";
    }

    public String font_Courier_24(String text) {
        return text + "\n";
    }

    public String font_Courier_29(String text) {
        return text + "\n";
    }

    public String line_Feed() {
        return "\n";
    }

    public String vertical_Tab() {
        return "\n";
    }
}
