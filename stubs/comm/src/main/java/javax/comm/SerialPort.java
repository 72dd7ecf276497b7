/*
 * Stand-in for the javax.comm serial API, which no registry serves. Only the members that the
 * robot and stage drivers call are here; the work is handed on to an open jSerialComm port.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open serial port. The constants carry the values that jSerialComm takes for the same
 * settings, so they are passed on unchanged.
 */
public class SerialPort {

    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
    public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;
    public static final int FLOWCONTROL_NONE = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;

    private final String name;
    private final com.fazecast.jSerialComm.SerialPort port;
    private int receiveTimeout = 0;

    SerialPort(String name, com.fazecast.jSerialComm.SerialPort port) {
        this.name = name;
        this.port = port;
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        if (!port.setComPortParameters(baudRate, dataBits, stopBits, parity)) {
            throw new UnsupportedCommOperationException(name + ": " + baudRate + " baud, " + dataBits
                    + " data bits, stop bits " + stopBits + ", parity " + parity);
        }
    }

    public void setFlowControlMode(int flowControl) throws UnsupportedCommOperationException {
        if (!port.setFlowControl(flowControl)) {
            throw new UnsupportedCommOperationException(name + ": flow control " + flowControl);
        }
    }

    /**
     * After this, a read that gets no data within the timeout returns -1.
     */
    public void enableReceiveTimeout(int msecTimeout) throws UnsupportedCommOperationException {
        if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, msecTimeout, 0)) {
            throw new UnsupportedCommOperationException(name + ": receive timeout " + msecTimeout);
        }
        receiveTimeout = msecTimeout;
    }

    public boolean isReceiveTimeoutEnabled() {
        return receiveTimeout > 0;
    }

    public InputStream getInputStream() throws IOException {
        return port.getInputStreamWithSuppressedTimeoutExceptions();
    }

    public OutputStream getOutputStream() throws IOException {
        return port.getOutputStream();
    }

    public void close() {
        port.closePort();
    }

}
