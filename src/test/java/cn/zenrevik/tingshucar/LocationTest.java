package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;

import cn.zenrevik.base.util.KwLocationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The area code that the ad requests carry comes from the city code of the latest fix, through the
 * city_code_switch asset; the looked-up code is kept for the city it was found for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LocationTest {

    private static int areaCodeOfAFixIn(String cityCode) {
        KwLocationClient.KwLocation fix = new KwLocationClient.KwLocation();
        fix.setCityCode(cityCode);
        return fix.getAreaCityCode();
    }

    @Test
    public void theAreaCodeFollowsTheCityOfTheLatestFix() {
        assertEquals(110100, areaCodeOfAFixIn("131"));
        assertEquals(110100, areaCodeOfAFixIn("131"));
        // the car drove on to another city
        assertEquals(310100, areaCodeOfAFixIn("289"));
        // a city that the asset does not list has none
        assertEquals(0, areaCodeOfAFixIn("999"));
    }
}
