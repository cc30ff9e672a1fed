/*
 * Checks that calls made through the object returned by BarcodeService.Stub.asInterface reach the
 * stub with their arguments intact, and that return values come back, including an error-code
 * enum. Service records what it receives so the test can compare it afterwards. Because its
 * queryLocalInterface returns null, every call goes through the proxy and its Parcel marshalling
 * rather than straight to the object.
 */
package com.brabera.barcodeService.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.IInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The app's own Application is not needed by these classes.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarcodeServiceTest {

    /** The service side, reached only through the Proxy, as from another process. */
    private static class Service extends BarcodeService.Stub {
        /**
         * Each field is filled by the matching call below, then read by the assertions.
         */
        String user;
        byte[] barcode;
        MetaData meta;
        long duration;

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // With null here, asInterface cannot hand back this object and builds a proxy, so the
            // parcel path is what gets tested.
            return null;
        }

        public void connect(String userId, boolean trackLocation, BarcodeListener listener) {
            // Only the user id is kept; the location flag and listener are ignored.
            user = userId;
        }

        public void close(String id) {
        }

        public void startBeaming(String id, byte[] barcode, MetaData meta, long duration) {
            this.barcode = barcode;
            this.meta = meta;
            this.duration = duration;
        }

        public void stopBeaming(String id) {
        }

        public boolean isBeaming() {
            // True once startBeaming has stored a non-null barcode, so the proxy's answer depends
            // on the earlier call having crossed intact.
            return barcode != null;
        }

        public BraberaErrorCode getLastErrorCode(String id) {
            return BraberaErrorCode.SERVICE_NOT_COMPATIBLE;
        }

        public String getLastErrorMessage(String id) {
            return "too old";
        }
    }

    @Test
    public void callsCrossTheParcelsAndErrorCodesComeBackAsTheSameConstant() throws Exception {
        Service service = new Service();
        BarcodeService proxy = BarcodeService.Stub.asInterface(service);

        proxy.connect("QLVR14000101", false, null);
        // The byte array, metadata and 660000L duration sent here are compared with what the
        // service recorded.
        proxy.startBeaming("s1", new byte[] {(byte) 0xA5, 0x0F},
                new MetaData("Jalvafen", "Shop", ProductType.MEMBER_CARD), 660000L);

        assertEquals("QLVR14000101", service.user);
        assertArrayEquals(new byte[] {(byte) 0xA5, 0x0F}, service.barcode);
        // The metadata is only checked for arrival, not field by field.
        assertNotNull(service.meta);
        assertEquals(660000L, service.duration);
        assertTrue(proxy.isBeaming());
        // assertSame demands the very enum constant after unmarshalling, not just an equal value.
        assertSame(BraberaErrorCode.SERVICE_NOT_COMPATIBLE, proxy.getLastErrorCode("s1"));
        assertEquals("too old", proxy.getLastErrorMessage("s1"));
    }
}
