/*
 * PostChart subclass whose run method does nothing.
 */
package org.tormevia.charts;

public class ChartBuilder extends PostChart {

    @Override
    public void run() {

    }
}
