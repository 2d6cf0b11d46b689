/*
 * Static helpers for indicator layout: dp-to-pixel conversion using the stored device density, the
 * screen width, and fetching a LocationModel with the index clamped into the list.
 */
package cn.zenrevik.base.uilib.indicator.utils;

import android.content.Context;

import cn.zenrevik.base.uilib.indicator.model.LocationModel;
import cn.zenrevik.base.util.DeviceUtils;

import java.util.List;

public class IndicatorHelper {

    private IndicatorHelper(){}

    public static int dip2px(double dpValue) {
        final double scale = DeviceUtils.DENSITY;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5, not 4.
        return (int) (dpValue * scale + 0.5);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static LocationModel getCorrectLocation(List<LocationModel> list, int index) {
        // An index below 0 becomes the first item and one past the end becomes the last; with an
        // empty list the clamped index is -1 and get throws.
        if (index < 0 || index >= list.size()) {
            if (index < 0) {
                index = 0;
            } else {
                index = list.size() - 1;
            }
        }
        LocationModel locationModel = list.get(index);
        return locationModel;
    }
}
