/*
 * Tests ItemPurchaseDB's order table. Each test opens the database and inserts two unbilled orders
 * for uuId 1001, one per product, with values given in the order game code, product, auth key,
 * order id, uuId.
 */
package com.yd.mbill.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemPurchaseDBTest {
    /**
     * The WHERE clause used by checkData. The game code is passed separately, so under "othergame"
     * the same clause finds nothing.
     */
    static final String OPEN_ORDER = "uuId='1001' AND productId='soli_energy_01' AND billFlag=0";
    ItemPurchaseDB db;

    @Before
    public void open() {
        db = new ItemPurchaseDB(RuntimeEnvironment.getApplication());
        db.open();
        db.insertData(new Object[]{"cafesoli", "soli_energy_01", "key1", "ORD1", "1001"});
        db.insertData(new Object[]{"cafesoli", "soli_energy_02", "key2", "ORD2", "1001"});
    }

    @Test
    public void anOrderStaysOpenUntilItsBillFlagIsSet() {
        assertTrue(db.checkData("cafesoli", OPEN_ORDER));
        assertFalse(db.checkData("othergame", OPEN_ORDER));
        // A bill flag set with the wrong auth key leaves the order open. Only the matching key1
        // closes it.
        db.setBillFlag("cafesoli", "1001", "soli_energy_01", "other-key");
        assertTrue(db.checkData("cafesoli", OPEN_ORDER));
        db.setBillFlag("cafesoli", "1001", "soli_energy_01", "key1");
        assertFalse(db.checkData("cafesoli", OPEN_ORDER));
    }

    @Test
    public void ordersAreSelectedAndRemoved() {
        // The row puts the inserted values at indexes 1 to 4, fills index 5 itself, and puts uuId
        // at index 6.
        Object[] row = db.selectData("orderId", "ORD1");
        assertEquals("cafesoli", row[1]);
        assertEquals("soli_energy_01", row[2]);
        assertEquals("key1", row[3]);
        assertEquals("ORD1", row[4]);
        assertNotNull(row[5]);
        assertEquals("1001", row[6]);
        // The one-argument selectData takes a whole WHERE clause, while the two-argument form
        // takes a column and a value.
        assertEquals("ORD2", db.selectData("gameCode='cafesoli' AND uuId='1001' AND authKey='key2'")[4]);
        // ORD2 comes first in selectAll, although ORD1 was inserted first.
        assertEquals("ORD2", db.selectAll().get(0)[4]);

        db.removeData("ORD1");
        assertNull(db.selectData("orderId", "ORD1"));
        // Removal is limited to the given game code, so "othergame" removes nothing and one row
        // remains.
        db.removeData("othergame", "uuId = '1001'");
        assertEquals(1, db.selectAll().size());
        db.removeData("cafesoli", "uuId = '1001'");
        // Once the table is empty, selectAll returns null rather than an empty list.
        assertNull(db.selectAll());
    }
}
