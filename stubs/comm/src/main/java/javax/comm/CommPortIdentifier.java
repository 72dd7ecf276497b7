/*
 * Stand-in for the javax.comm serial API, which no registry serves. Only the members that the
 * robot and stage drivers call are here; a port is opened through jSerialComm.
 */
package javax.comm;

import java.util.HashSet;
import java.util.Set;

/**
 * Names a serial port. A name is known once it is added with addPortName or when jSerialComm
 * lists it among the system's ports.
 */
public class CommPortIdentifier {

    public static final int PORT_SERIAL = 1;

    private static final Set addedNames = new HashSet();

    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    /**
     * The driver argument is not used: every port goes through jSerialComm.
     */
    public static void addPortName(String portName, int portType, Object driver) {
        if (portType == PORT_SERIAL) {
            synchronized (addedNames) {
                addedNames.add(portName);
            }
        }
    }

    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        synchronized (addedNames) {
            if (addedNames.contains(portName)) {
                return new CommPortIdentifier(portName);
            }
        }
        com.fazecast.jSerialComm.SerialPort[] ports = com.fazecast.jSerialComm.SerialPort.getCommPorts();
        for (int i = 0; i < ports.length; i++) {
            if (portName.equals(ports[i].getSystemPortName()) || portName.equals(ports[i].getSystemPortPath())) {
                return new CommPortIdentifier(portName);
            }
        }
        throw new NoSuchPortException(portName);
    }

    public String getName() {
        return name;
    }

    /**
     * Opens the port for the named owner. A port that cannot be found or opened, for example one
     * held by another program, throws PortInUseException; the timeout is not waited for.
     */
    public SerialPort open(String owner, int timeout) throws PortInUseException {
        com.fazecast.jSerialComm.SerialPort port;
        try {
            port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
        } catch (RuntimeException e) {
            throw new PortInUseException(name + ": " + e.getMessage());
        }
        if (!port.openPort()) {
            throw new PortInUseException(name + " could not be opened for " + owner);
        }
        return new SerialPort(name, port);
    }

}
