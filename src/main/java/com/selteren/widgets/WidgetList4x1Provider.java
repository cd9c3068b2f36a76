/*
 * Configures a WidgetListProvider with one list element and a widget size of 1.
 */
package com.selteren.widgets;

public class WidgetList4x1Provider extends WidgetListProvider {

    @Override
    protected int getNumOfListElements(){
        return 1;
    }

    @Override
    int getWidgetSize() {
        return 1;
    }
}
