package anz.smasa.ujian.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the system's VPN facility, which Robolectric (the host here) lacks: a shadow of
 * VpnService.Builder that accepts the builder's calls and whose establish() hands back a real
 * file descriptor (/dev/null, so what would enter the tunnel goes nowhere). Registered in
 * robolectric.properties for the tests and the start run.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject
    private VpnService.Builder mBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return mBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
