package tasks;

import com.lorsalor.usb.camera.VideoStreamConnection;

import app.usb.stream.StatusUrbHandler;
import usb.descriptor.EndpointDesc;

/**
 * A task queued on a camera session's executor, chosen by kind. Kind 21 opens the video
 * function: it claims its interfaces and starts the status handler on its interrupt endpoint.
 */
public final class DeferredCall implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredCall(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 21: {
                VideoStreamConnection connection = (VideoStreamConnection) target;
                if (connection.claimInterfaces()) {
                    connection.streaming = true;
                }
                // Device status interrupts (control changes) arrive through onPacket.
                EndpointDesc interruptEndpoint = connection.interfaces.interruptEndpoint;
                if (interruptEndpoint != null) {
                    connection.statusHandler = new StatusUrbHandler(connection.fileDescriptor,
                            interruptEndpoint.getAddress(), connection);
                    connection.statusHandler.start(connection.owner.executor);
                }
                break;
            }
        }
    }
}
