/*
 * Feeds XMLParser literal XML strings and checks the parsed Products, Ring and download URL
 * values, including inputs that must fail.
 */
package com.galnovio.aring;

import static org.junit.Assert.*;

import com.galnovio.aring.client.XMLParser;
import com.galnovio.aring.model.Products;
import com.galnovio.aring.model.Ring;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {
    @Test
    public void productsKeepTheirPagingAndOnlyRingtonesBecomeRings() throws Exception {
        // Expected mapping: the name is trimmed, an empty price reads as 0, and the category part
        // before '#' decides the type. So only ringtone becomes a Ring, while theme stays a plain
        // product with its pay_category.
        Products products = XMLParser.parseProducts("<result><info/><products remote_version=\"3\" end_position=\"19\""
                + " total_size=\"42\"><product id=\"7\" name=\" Bell \" category=\"ringtone#pop\" price=\"\""
                + " duration=\"12\" artist=\"Ada\" filepath=\"http://h/7.mp3\"/>"
                + "<product id=\"8\" name=\"Skin\" category=\"theme#dark\" pay_category=\"2\"/></products></result>");
        assertEquals(3, products.remote_version);
        assertEquals(19, products.end_position);
        assertEquals(42, products.total_size);
        Ring ring = (Ring) products.products.get(0);
        assertEquals("Bell", ring.name);
        assertEquals(0, ring.price);
        assertEquals(12, ring.duration);
        assertEquals("http://h/7.mp3", ring.file_path);
        assertFalse(products.products.get(1) instanceof Ring);
        assertEquals("theme", products.products.get(1).getType());
        assertEquals(2, products.products.get(1).pay_category);
    }

    @Test
    public void theDownloadUrlIsReadAndBadDocumentsFail() throws Exception {
        assertEquals("http://h/d.mp3", XMLParser.parseDownloadUrl("<result><download_info url=\"http://h/d.mp3\"/></result>"));
        // Empty input gives null rather than an exception.
        assertNull(XMLParser.parseDownloadUrl(""));
        try {
            // A root other than result must throw, as must the truncated document below; any
            // exception type passes.
            XMLParser.parseProducts("<error><products/></error>");
            fail();
        } catch (Exception expected) {
        }
        try {
            XMLParser.parseProducts("<result><products><product id=\"1\"");
            fail();
        } catch (Exception expected) {
        }
    }
}
