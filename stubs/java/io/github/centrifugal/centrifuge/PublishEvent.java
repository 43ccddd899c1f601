package io.github.centrifugal.centrifuge;

/** Stand-in for centrifuge-java's PublishEvent (not served): a publication's data as bytes. */
public class PublishEvent {

    private final byte[] data;

    PublishEvent(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
