/*
 * Configures a WidgetListProvider with five list elements and a widget size of 3.
 */
package com.selteren.widgets;

public class WidgetList4x3Provider extends WidgetListProvider {

    @Override
    protected int getNumOfListElements(){
        return 5;
    }

    @Override
    int getWidgetSize() {
        return 3;
    }
}
