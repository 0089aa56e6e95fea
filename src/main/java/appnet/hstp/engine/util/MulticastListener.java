package appnet.hstp.engine.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Sends and receives datagrams on a fixed multicast group and port; subclasses handle what
 * arrives.
 */
public abstract class MulticastListener {

    // Multicast group address and port
    public static final String MULTICAST_GROUP_ADDRESS = "230.0.0.1"; // IPv4 Class D: 224.0.0.0 to 239.255.255.255
    public static final int PORT = 53100;

    /**
     * A TTL of 2 lets packets cross at most one router beyond the local subnet.
     */
    public static final int TTL = 2;
        

    abstract public void onReceived(InetAddress address, byte[] data, int size);

    /**
     * Blocks the calling thread for good; it returns only after an I/O error ends the receive
     * loop.
     */
    public void listen() {
        MulticastSocket socket = null;
        try {
            // Create a MulticastSocket on the specified port
            socket = new MulticastSocket(PORT);

            // Get the multicast group address
            InetAddress group = InetAddress.getByName(MULTICAST_GROUP_ADDRESS);
            
            // Create an InetSocketAddress for joinGroup
            InetSocketAddress groupAddress = new InetSocketAddress(group, PORT);

            // Join the group on every suitable network interface
            NetworkInterface nif = null;
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface currentInterface = interfaces.nextElement();
                    // Accept "en*" or "eth*" interfaces that are up, not loopback and not virtual
                    String nIfName = currentInterface.getName();
                    // Only interfaces named en* or eth* are joined, and every such interface is
                    // joined, not just the first.
                    if ((nIfName.startsWith("en") || nIfName.startsWith("eth")) && currentInterface.isUp() && !currentInterface.isLoopback() && !currentInterface.isVirtual()) {
                        System.out.println("Found active interface: " + currentInterface.getDisplayName());
                        nif = currentInterface;
                        
                        socket.joinGroup(groupAddress, nif); // Join using the found interface
                        System.out.println("Joined multicast group: " + MULTICAST_GROUP_ADDRESS + " on port: " + PORT + " using interface: " + nif.getDisplayName());
                    }
                }
                
                // nif stays null when no interface matched, so the group is joined on the system
                // default instead.
                if (nif == null) {
                    System.err.println("Could not find a suitable network interface to join the multicast group. Joining without explicit interface.");
                    socket.joinGroup(group); // Fallback: join without specifying interface
                }

            } catch (SocketException e) {
                System.err.println("Error getting network interfaces: " + e.getMessage());
                socket.joinGroup(group); // Fallback: join without specifying interface
                System.out.println("Joined multicast group: " + MULTICAST_GROUP_ADDRESS + " on port: " + PORT + " (default interface)");
            }

            // Buffer to hold incoming data
            byte[] buffer = new byte[1500];

            while (true) { // Loop indefinitely to continuously listen
                // Create a DatagramPacket to receive the incoming data
                var packet = new DatagramPacket(buffer, buffer.length);
                
                // Receive the packet; this call blocks until a packet is received
                socket.receive(packet); 

                // Each datagram is handled on its own thread so a slow handler does not stall
                // receive; the handler gets its own copy, as the next receive overwrites the buffer.
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                new Thread(() -> {
                    onReceived(packet.getAddress(),data,data.length);
                }).start();
            }
        } catch (IOException e) {
            e.printStackTrace(); // Print any I/O errors that occur
        } finally {
            if (socket != null) {
                try {
                    // Leave the multicast group before closing the socket,
                    // using the first interface that is up, not loopback and not virtual
                    InetAddress group = InetAddress.getByName(MULTICAST_GROUP_ADDRESS);
                    InetSocketAddress groupAddress = new InetSocketAddress(group, PORT);
                    NetworkInterface nif = null;
                    try {
                        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                        while (interfaces.hasMoreElements()) {
                            NetworkInterface currentInterface = interfaces.nextElement();
                            if (currentInterface.isUp() && !currentInterface.isLoopback() && !currentInterface.isVirtual()) {
                                nif = currentInterface;
                                break;
                            }
                        }
                    } catch (SocketException e) {
                        System.err.println("Error getting network interfaces for leaving: " + e.getMessage());
                    }
                    
                    if (nif != null) {
                        socket.leaveGroup(groupAddress, nif);
                        System.out.println("Left multicast group using interface: " + nif.getDisplayName());
                    } else {
                        // Fallback if no specific interface found, might still throw IOException
                        socket.leaveGroup(group); 
                        System.out.println("Left multicast group (default interface fallback).");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    socket.close(); // Close the socket resources
                    System.out.println("Socket closed.");
                }
            }
        }
    }


    /**
     * Sends one datagram to the group from a throwaway socket; returns the group address, or null
     * if resolving the group failed.
     */
    public InetAddress send(byte[] data)
    {
        MulticastSocket socket = null;

        InetAddress address = null;

        try
        {
            // Create a MulticastSocket
            socket = new MulticastSocket();

            // Time-To-Live limits how many router hops the packet can traverse
            socket.setTimeToLive(TTL);

            // Get the multicast group address
            InetAddress group = InetAddress.getByName(MULTICAST_GROUP_ADDRESS);

            // Create a DatagramPacket to send
            DatagramPacket packet = new DatagramPacket(data, data.length, group, PORT);

            address = packet.getAddress();

            // Send the packet
            socket.send(packet);
            System.out.println("Message sent.");

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Always close the socket
            if (socket != null)
            {
                socket.close();
            }
        }
        // The address is set before sending, so it is returned even when the send itself fails.
        return address;
    }
}
