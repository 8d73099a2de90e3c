/*
 * Checks that FileUtils.byteTransform picks the largest unit reaching one, with one decimal and a
 * trailing space; for example 3<<19 bytes is 1.5×1024² and prints 1.5M.
 */
package com.belnotra.unzip.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void sizesTakeTheLargestUnitThatIsAtLeastOne() {
        assertEquals("1023B ", FileUtils.byteTransform(1023));
        assertEquals("1.0K ", FileUtils.byteTransform(1024));
        assertEquals("1.5M ", FileUtils.byteTransform(3L << 19));
        assertEquals("1.0G ", FileUtils.byteTransform(1L << 30));
    }
}
