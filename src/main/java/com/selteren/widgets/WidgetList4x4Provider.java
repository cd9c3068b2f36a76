/*
 * Configures a WidgetListProvider with six list elements and a widget size of 4.
 */
package com.selteren.widgets;

public class WidgetList4x4Provider extends WidgetListProvider {

    @Override
    protected int getNumOfListElements(){
        return 6;
    }

    @Override
    int getWidgetSize() {
        return 4;
    }
}
