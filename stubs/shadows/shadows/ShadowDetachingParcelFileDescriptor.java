// Stand-in for Android's ParcelFileDescriptor.detachFd, which Robolectric's JVM lacks, as a Robolectric
// shadow. Extends Robolectric's own shadow, so that its open and close stay.
package shadows;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
    // A detached descriptor belongs to whoever took it: it stays open after this object is closed or collected.
    private static final List<FileDescriptor> DETACHED = new ArrayList<>();
    private boolean detached;

    @Implementation
    protected int detachFd() {
        // Unlike Android's detachFd, this does not throw IllegalStateException when the descriptor
        // is already closed.
        int fd = getFd();
        DETACHED.add(getFileDescriptor());
        detached = true;
        return fd;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (!detached) {
            super.close();
        }
    }
}
