/*
 * Checks ColorConverter on plain maps with no Android runtime. rgbToXy turns a colour into x and
 * y, scaled by 65536 and based on whatever primaries the map holds. xyToRgbFromMap turns the map's
 * x and y back into a colour, and toHex4 writes a value as four hex digits.
 */
package com.teldatec.ozom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teldatec.ozom.helpers.ColorConverter;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;

/**
 * The colour conversion the colour light's commands and updates rest on: xy scaled by 65536, from
 * the light's primaries, and back.
 */
public class ColorConverterTest {

    @Test
    public void colourSurvivesTheRoundTripThroughXy() {
        // The map has no primaries, so the conversion uses its defaults in both directions.
        HashMap<String, Object> light = new HashMap<>();
        int[][] colours = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {255, 128, 0}, {128, 0, 255}};
        for (int[] rgb : colours) {
            List<Double> xy = ColorConverter.rgbToXy(rgb[0], rgb[1], rgb[2], light);
            light.put("x", xy.get(0));
            light.put("y", xy.get(1));
            List<Float> back = ColorConverter.xyToRgbFromMap(light);
            for (int i = 0; i < 3; i++) {
                // Each channel may drift by up to 2 over the round trip.
                assertEquals("channel " + i + " of " + rgb[0] + "," + rgb[1] + "," + rgb[2], rgb[i], back.get(i), 2f);
            }
        }
    }

    @Test
    public void theLightsOwnPrimariesChangeTheCoordinates() {
        HashMap<String, Object> narrow = new HashMap<>();
        double[][] primaries = {{0.6, 0.33}, {0.3, 0.6}, {0.15, 0.06}};
        String[] names = {"One", "Two", "Three"};
        for (int i = 0; i < 3; i++) {
            narrow.put("xPrimary" + names[i], primaries[i][0] * 65536);
            narrow.put("yPrimary" + names[i], primaries[i][1] * 65536);
        }
        List<Double> own = ColorConverter.rgbToXy(255, 0, 0, narrow);

        // With the map's own primaries, pure red lands on primary One: 0.6 × 65536 ≈ 39322 and
        // 0.33 × 65536 ≈ 21627.
        assertEquals(0.6 * 65536, own.get(0), 1);
        assertEquals(0.33 * 65536, own.get(1), 1);
        // The default primaries put the same red more than 1000 units away in x.
        assertTrue(Math.abs(ColorConverter.rgbToXy(255, 0, 0, new HashMap<>()).get(0) - own.get(0)) > 1000);
        assertEquals("0001", ColorConverter.toHex4(1));
        // 39321 is 0x9999; toHex4 gives the hex digits, zero-padded to four.
        assertEquals("9999", ColorConverter.toHex4(39321));
    }
}
