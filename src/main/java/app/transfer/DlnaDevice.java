package app.transfer;

// A media renderer found by discovery: its id (UDN), name, host address and AVTransport control URL.
public final class DlnaDevice {
    public final String id;
    public final String name;
    public final String address;
    public final String controlUrl;

    public DlnaDevice(String id, String name, String address, String controlUrl) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.controlUrl = controlUrl;
    }
}
