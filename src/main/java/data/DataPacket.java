package data;

/**
 * Data handed to the app.ble.callbacks interfaces; nothing builds one yet.
 */
public class DataPacket {
}
