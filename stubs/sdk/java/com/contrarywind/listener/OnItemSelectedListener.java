// Stand-in for the contrarywind Android-PickerView OnItemSelectedListener: told when the user turns a WheelView.
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
