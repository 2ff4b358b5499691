/*
 * Stand-in for a fan unit, the Bluetooth LE device that the app controls (a device, not rebuilt
 * here). It has a name, a MAC address, the services it advertises (the fan service of Globals
 * unless others are given) and one value per characteristic that Globals names, which a run
 * sets. It keeps what the app writes and notifies its links of each value that is set; it can
 * come on and go off the air and drop the link. The flash program's bytes are gathered into
 * Intel HEX lines, and after each whole line the flash status becomes [0x01, count low byte,
 * count high byte], with 0x80 in the first byte after the end-of-file record. It does not act on
 * control commands.
 */
package standin;

import com.dalrario.DalraRio.Globals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FanUnit {

    /**
     * The fans on the air, which a scan finds.
     */
    public static final List<FanUnit> onAir = new CopyOnWriteArrayList<>();

    /**
     * A connection to the fan: it hears each value that is set and the drop of the link.
     */
    public interface Link {
        void changed(UUID characteristic, byte[] value);

        void dropped();
    }

    public final String name;
    public final String macAddress;
    public final UUID[] services;

    private final Map<UUID, byte[]> values = new HashMap<>();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final StringBuilder hexLine = new StringBuilder();
    private int linesFlashed = 0;

    public FanUnit(String name, String macAddress, UUID... services) {
        this.name = name;
        this.macAddress = macAddress;
        this.services = services.length > 0 ? services : new UUID[]{Globals.fanServiceUUID};
        for (UUID characteristic : new UUID[]{Globals.unitNameCharacteristicsUUID, Globals.statusCharacteristicsUUID,
                Globals.controlCharacteristicsUUID, Globals.serialNumberCharacteristicsUUID,
                Globals.firmwareRevisionCharacteristicsUUID, Globals.airflowLast24HoursUUID,
                Globals.airflowLast7DaysUUID, Globals.flashProgramUUID, Globals.flashStatusUUID}) {
            values.put(characteristic, new byte[0]);
        }
    }

    public void comeOn() {
        if (!onAir.contains(this)) {
            onAir.add(this);
        }
    }

    public void goOff() {
        onAir.remove(this);
    }

    public boolean isOnAir() {
        return onAir.contains(this);
    }

    public void connect(Link link) {
        links.add(link);
    }

    public void disconnect(Link link) {
        links.remove(link);
    }

    public void dropLink() {
        for (Link link : links) {
            link.dropped();
        }
        links.clear();
    }

    /**
     * Whether the characteristic is in the given service, or in any service when that is null.
     */
    public boolean has(UUID service, UUID characteristic) {
        return (service == null || Arrays.asList(services).contains(service)) && values.containsKey(characteristic);
    }

    public byte[] get(UUID characteristic) {
        byte[] value = values.get(characteristic);
        return value == null ? null : value.clone();
    }

    public void set(UUID characteristic, byte[] value) {
        values.put(characteristic, value.clone());
        for (Link link : links) {
            link.changed(characteristic, value.clone());
        }
    }

    public void write(UUID characteristic, byte[] data) {
        values.put(characteristic, data.clone());
        if (characteristic.equals(Globals.flashProgramUUID)) {
            hexLine.append(new String(data, StandardCharsets.US_ASCII));
            // ':', byte count, 4-digit address, record type, the data bytes and the checksum
            if (hexLine.length() >= 3 && hexLine.length() >= 11 + 2 * Integer.parseInt(hexLine.substring(1, 3), 16)) {
                boolean endOfFile = hexLine.substring(7, 9).equals("01");
                int count = ++linesFlashed;
                hexLine.setLength(0);
                if (endOfFile) {
                    linesFlashed = 0;
                }
                set(Globals.flashStatusUUID, new byte[]{(byte) (endOfFile ? 0x80 : 0x01), (byte) count, (byte) (count >> 8)});
            }
        }
    }
}
