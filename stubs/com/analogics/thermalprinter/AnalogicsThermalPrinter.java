// Stand-in for the thermal printer, a device not to be had here (README).
package com.analogics.thermalprinter;

/**
 * Stand-in for the thermal printer (a device, not to be had here): what it is sent to print goes
 * to standard output, after the printer's address.
 */
public class AnalogicsThermalPrinter {

    public void Call_PrintertoPrint(String address, String printdata) {
        System.out.println("Printer " + address);
        System.out.println(printdata);
    }
}
