/*
 * Configures a WidgetListProvider with three list elements and a widget size of 2.
 */
package com.selteren.widgets;

public class WidgetList4x2Provider extends WidgetListProvider {

    @Override
    protected int getNumOfListElements(){
        return 3;
    }

    @Override
    int getWidgetSize() {
        return 2;
    }
}
